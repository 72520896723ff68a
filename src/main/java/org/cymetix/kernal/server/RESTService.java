/*
 * Sends HTTP requests to paths under one base URL through HttpURLConnection, holding no state
 * besides that URL. Every public call goes through connect(), which opens a new connection with
 * the method and optional Accept and Content-type headers. GET results are read as text and parsed
 * as a JSON object or array, or decoded as a PNG image. put() and create() send a JSON body and
 * then accept only status 200 or 204, throwing IOException for any other status.
 */
package org.cymetix.kernal.server;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.cymetix.kernal.util.JsonUtilities;

/**
 * RESTService is a bare-bones interface to a REST-ish web service. A base URL is set, 
 * and its methods are then available on that server space, using a typical HTTP RESTful 
 * set of methods:
 *     RESTService r = new RESTService("http://data.history-portal.example/address/to/database");
 *    
 * <PRE>    
 *     'create'     <=> POST a new object
 *     'delete'     <=> not implemented, returns null
 *     'get...'     <=> GET an object
 *     'put'        <=> PUT a set of attribute/values in an object
 * </PRE>
 *     
 **/
@Deprecated(since="Use HttpClient since Java 11")
public class RESTService {
    private static final Logger log = Logger.getLogger(RESTService.class.getSimpleName());
	final String baseURL;
	
	public RESTService(String baseURL) {
		if (!baseURL.endsWith("/") && !baseURL.contains("?") && !baseURL.contains("#")) baseURL+="/";
		this.baseURL=baseURL;
	}

	/**
	 * A null downloadType or uploadType leaves out that header. setDoOutput(true) is what allows
	 * put() and create() to call getOutputStream() later.
	 */
	private HttpURLConnection connect(String path, String method, String uploadType, String downloadType) throws IOException {
        URL url = new URL(baseURL + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		if (downloadType != null) {
			connection.addRequestProperty("Accept", downloadType);
			connection.setDoInput(true);
		}
		if (uploadType != null) {
			connection.addRequestProperty("Content-type", uploadType);
			connection.setDoOutput(true);
		}
		// Headers and the doInput/doOutput flags must be set before this call, so callers only
		// write the body or read the response afterwards.
		connection.connect();
		return connection;
	}

	public JsonObject getJsonObject(String path) throws IOException {
		// The whole body is read into a String first; readObject() fails if that text is a JSON
		// array rather than an object, and getJsonArray() has the opposite rule.
		return Json.createReader(new StringReader(getString(path))).readObject();
	}

	public JsonArray getJsonArray(String path) throws IOException {
		return Json.createReader(new StringReader(getString(path))).readArray();
	}

	public BufferedImage getImage(String path) throws IOException {
		HttpURLConnection connection = connect(path,"GET",null,"image/png");
		try (InputStream is = connection.getInputStream()) {
			return ImageIO.read(is);
		}
	}

	public String getString(String path) throws IOException {
		return getString(path,"application/json");
	}

	public String getString(String path, String accept_mimetype) throws IOException {
		// For HttpURLConnection, getInputStream() throws an IOException on an HTTP error status,
		// so a failed GET never reaches the logging below.
		HttpURLConnection connection = connect(path,"GET",null,accept_mimetype);
		String response;
		try (InputStream is = connection.getInputStream()) {
			response = getString(is);
		}
		log.fine("Server results for: " + path);
		log.fine("-----------------");
		log.fine(response);
		log.fine("-----------------");
		return response;
	}

	private String getString(InputStream is) throws IOException {
		StringBuilder response = new StringBuilder();
		String line;
		// Closing the readers also closes the caller's stream. Each line gets "\n" appended, so a
		// body "a\nb" comes back as "a\nb\n".
		try (InputStreamReader isr = new InputStreamReader(is)) {
			try (BufferedReader in = new BufferedReader(isr)) {
				while ((line = in.readLine()) != null) {
					response.append(line).append("\n");
				}
			}
		}
		return response.toString();
	}

	public void put(String path, JsonObject json) throws IOException {
		put(path,JsonUtilities.jsonToMinifiedString(json));
	}

	public void put(String path, JsonObjectBuilder json) throws IOException {
		put(path,json.build());
	}

	public void put(String path, JsonArray json) throws IOException {
		put(path,JsonUtilities.jsonToMinifiedString(json));
	}

	public void put(String path, JsonArrayBuilder json) throws IOException {
		put(path,json.build());
	}

	public void put(String path, String s) throws IOException {
		log.fine("PUT bytes=" + s.getBytes(StandardCharsets.UTF_8).length);
		log.fine(s);
		// The body is encoded once, and those bytes are what is sent.
		byte[] payload = s.getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = connect(path,"PUT","application/json",null);
		try (OutputStream os = connection.getOutputStream()) {
			os.write(payload);
		}
		// Reading the status code completes the request. A status such as 201 is still rejected,
		// and the server's error body is added to the exception message.
		int code = connection.getResponseCode();
		if (code != 200 && code != 204) {
			InputStream es = connection.getErrorStream();
			String msg = (es != null) ? new String(es.readAllBytes(), StandardCharsets.UTF_8) : "";
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " from " + connection.getURL() + " body=" + msg);
		}
	}

	public String delete(String path) throws IOException {
		return null;
	}

	public String create(String path, JSONObject json) throws IOException {
		return create(path,json.toString());
	}

	public String create(String path, String json) throws IOException {
		HttpURLConnection connection = connect(path,"POST","application/json","text/plain");
		try (OutputStream os = connection.getOutputStream()) {
			// The body is written in UTF-8, as in put().
			try (OutputStreamWriter out = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
				out.write(json);
				out.flush();
				os.flush();
			}
		}
		int code = connection.getResponseCode();
		if (code != 200 && code != 204) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " from " + connection.getURL());
		// The success body is returned, and getString(InputStream) closes this stream.
		return getString(connection.getInputStream());
	}
	
	public void ping() throws IOException {
		// Sends a GET to the base URL itself and discards the body, so the method returns only if
		// the request succeeds.
		HttpURLConnection connection = connect("","GET",null,"text/plain");
		try (InputStream is = connection.getInputStream()) {
			getString(is);
		}
	}

}
