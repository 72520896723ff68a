package org.cymetix.kernal.server;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.cymetix.api.data.Name;
import org.cymetix.api.world.Highlight;
import org.cymetix.api.world.Project;
import org.cymetix.api.world.SearchResult;
import org.cymetix.api.world.Submission;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.LocalCache;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.WorldLog;
import org.cymetix.kernal.io.file.SubmissionDraft;
import org.cymetix.kernal.util.BufferedImageWrapper;
import org.cymetix.kernal.util.LargeStringPersistent;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.util.tools.Tips;

/**
 * Communicates with the CymeTix web service.
 */
public class WebSite {

	private static final Logger log = Logger.getLogger(WebSite.class.getSimpleName());
	
	/**
	 * The deployed server address.
	 */
	public static final String deployedServer = "https://www.chronoglobe.example";
	
	/**
	 * The local server address. This is what is used for local deployment builds.
	 */
	public static final String localServer = "http://localhost:8080";
	
	/**
	 * <code>true</code> if a local development server should be used instead of the deployed
	 * server.
	 */
	public static final boolean useLocalServer = false;
	
	/**
	 * <code>true</code> if deployments should use a local server.
	 */
	public static final boolean deployToLocalServer = true;
	
	/**
	 * The preferred server that should be used.
	 */
	public static final String preferredServer = useLocalServer && deployToLocalServer ? localServer : deployedServer;

	/**
	 * System property that points the web service, the model server and the base-map tiles at
	 * another address, such as http://localhost:8090, for runs and tests on this machine.
	 */
	public static final String SERVER_PROPERTY = "cymetix.server";

	/**
	 * Gives the address set in {@link #SERVER_PROPERTY}, or the server given when it is not set.
	 */
	public static String at( String server ) {
		return System.getProperty( SERVER_PROPERTY, server );
	}

	/**
	 * The largest local file, in bytes, that may be uploaded as a draft asset.
	 */
	public static final long MAX_DRAFT_ASSET_BYTES = 16000000L;

	/**
	 * Preferences key under which the list of chat dialog names is cached.
	 */
	private static final String CHAT_DIALOG_NAMES_CACHE_KEY = "ChatDialogNames";
	
	
	/**
	 * Loads the specified position to the <em>public facing website</em> and opens it in the default web browser. This method
	 * differs subtly from the similarly named method in {@linkplain IOUtilities} by creating a Running Reality-specific URL
	 * query to the main website.
	 * @param 	dp					The position to load
	 * @throws 	IOException			If the URL is invalid or the browser can not be opened
	 */
	public static void openLocation( DisplayPosition dp ) throws IOException {
		// The position goes after "#", so it stays in the URL fragment, which the browser keeps to
		// itself and does not send to the server.
		IOUtilities.loadURLInExternalWebBrowser( new URL( at(deployedServer) + "/#" + dp.toURLQuery() ) );
	}
	
	/** Opens Docs in the System Web Browser */
	public static void openDocs() throws IOException {
		IOUtilities.loadURLInExternalWebBrowser( new URL( at(deployedServer) + "/docs" ) );
	}

	/** Opens Troubleshooting instructions in the System Web Browser */
	public static void openTroubleshooting() throws IOException {
		IOUtilities.loadURLInExternalWebBrowser( new URL( at(deployedServer) + "/app/troubleshooting.jsp#run" ) );
	}
	
	/** Opens Release Notes in the System Web Browser */
	public static void openReleaseNotes() throws IOException {
		IOUtilities.loadURLInExternalWebBrowser( new URL( at(deployedServer) + "/app/releasenotes.jsp" ) );
	}
	
	/** Opens a specific Docs page in the System Web Browser */
	public static void openDocs( String docs ) throws IOException {
		IOUtilities.loadURLInExternalWebBrowser( new URL( at(deployedServer) + "/docs/" + docs ) );
	}
	
	/**
	 * Opens the default web browser to the public highlights website.
	 */
	public static void openHighlights() throws IOException {
		
		IOUtilities.loadURLInExternalWebBrowser( new URL( at(deployedServer) + "/projects" ) );
		
	}
	
	/**
	 * Opens the default web browser to the public projects website.
	 */
	public static void openProjects() throws IOException {
		
		IOUtilities.loadURLInExternalWebBrowser( new URL( at(deployedServer) + "/projects" ) );
		
	}
	
	/**
	 * Opens the default web browser to the public project page for the specified project.
	 */
	public static void openProject( Project p ) throws IOException {
		
		IOUtilities.loadURLInExternalWebBrowser( new URL( at(deployedServer) + "/projects/" + p.getID() ) );
		
	}
	
	/**
	 * Opens the default web browser to the project page for the specified existing project
	 * with the proposed data source encoded in the URL.
	 */
	public static void openProjectWithProposal(Project p, JsonObject proposeddatasource) throws IOException {
		
		openProjectWithProposal(p, proposeddatasource, null);
		
	}

	/**
	 * Works like the two-argument form but also passes an asset code; a null or blank code adds no
	 * newasset parameter.
	 */
	public static void openProjectWithProposal(Project p, JsonObject proposeddatasource, String newasset) throws IOException {

		IOUtilities.loadURLInExternalWebBrowser(projectProposalURL(p.getID(), proposeddatasource, newasset));

	}

	static URL projectProposalURL(int projectid, JsonObject proposeddatasource, String newasset) throws IOException {

		String proposal = encodeProjectProposal(proposeddatasource);
		// A null or blank asset code is left out rather than sent as an empty parameter; anything
		// else is form-encoded, so "a b" becomes "a+b".
		String newAssetQuery = newasset == null || newasset.isBlank()
				? ""
				: "&newasset=" + URLEncoder.encode(newasset, StandardCharsets.UTF_8);
				
		return new URL( at(deployedServer) + "/projects/" + projectid + "?proposal=" + proposal + newAssetQuery );

	}
	
	public static void openProjectWithProposal(int projectid, int datasourceid, JsonObject proposedupdate) throws IOException {
		
		URL url = projectProposalURL(projectid, datasourceid, proposedupdate);
		log.fine(url.toString());
		IOUtilities.loadURLInExternalWebBrowser( url );
		
	}

	static URL projectProposalURL(int projectid, int datasourceid, JsonObject proposedupdate) throws IOException {

		String proposal = encodeProjectProposal(proposedupdate);
		return new URL( at(deployedServer) + "/projects/" + projectid + "/datasource/" + datasourceid + "?proposal=" + proposal );
	
	}

	/**
	 * Copies the data source, puts a nested citation object in as its JSON text, and
	 * Base64-encodes the UTF-8 bytes with the URL-safe alphabet, so "+" and "/" never appear in
	 * the query value. Padding is kept: a 4-byte JSON text gives 8 characters ending in "==".
	 */
	private static String encodeProjectProposal(JsonObject datasource) {

		JsonObjectBuilder proposal = Json.createObjectBuilder(datasource);

		// A citation object is sent as its JSON text
		if (datasource.get("citation") instanceof JsonObject citation) {
			proposal.add("citation", citation.toString());
		}

		return Base64.getUrlEncoder().encodeToString(proposal.build().toString().getBytes(StandardCharsets.UTF_8));

	}
	
	/**
	 * Opens the default web browser to the instructions for how to submit data.
	 */
	public static void openProjectsHowToSubmit() throws IOException {
		
		IOUtilities.loadURLInExternalWebBrowser( new URL( at(deployedServer) + "/docs/tutorial/editing.jsp#submit" ) );
		
	}
	
	/** 
	 * Checks if the local server allows deployment; throws if it can not be reached.
	 */
	public static boolean isDeploymentAllowed() throws IOException {
		
		// Returns true or throws; it never returns false, so an exception is the only "no" a
		// caller sees.
		RESTService server = new RESTService( at(localServer) + "/data/" + "worldmodel/" );
		server.getString( "deploy" );
		return true;
	
	}

	/** Checks if the site is available. */
	public static boolean isAvailable() throws IOException {
		
		// Returns true or throws; it never returns false.
		RESTService server = new RESTService( at(deployedServer) + "/data/" );
		server.getString( "status" );
		return true;
	
	}
	
	/**
	 * Does nothing.
	 * @param displayPositionAsURL
	 * @param screenshot
	 * @throws IOException 
	 * @deprecated No longer in use.
	 */
	@Deprecated
	public static void shareLocation( String displayPositionAsURL, BufferedImage screenshot ) throws IOException {
	}
	
	/**
	 * Opens the public identification page for the specified submission.
	 */
	public static void openSubmission( Submission s ) throws IOException {
		
		IOUtilities.loadURLInExternalWebBrowser( new URL( at(deployedServer) + "/projects/submission/" + s.getID() ) );
	
	}

	/**
	 * Submits the user's draft submission by POSTing it to the web site and then opens the
	 * web browser so the user can approve the draft.
	 * @param	draftSubmission				The draft to submit
	 * @throws 	IOException					If the submission fails for any reason
	 */
	public static void submit(SubmissionDraft draftSubmission) throws IOException {

		// The log file is fetched outside the try, so a failure here propagates as-is and is not
		// reported as a network problem.
		WorldLog logw = Directory.getCurrentWorld().persistence().getSubmissionLogFile();
		
		try {
			
			HttpClient client = HttpClient.newHttpClient();

			final HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(at(deployedServer) + "/data/submission"))
					.header("Accept", "text/plain")
					.header("Content-Type", "application/json; charset=UTF-8")
					.header("RR-Check", String.valueOf(43+23*draftSubmission.getFactoids().toString().length()))
					.POST(HttpRequest.BodyPublishers.ofString(draftSubmission.toJSON().toString(), StandardCharsets.UTF_8))
					.build();
        
        	final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        
		// A non-200 status is thrown here and then rewrapped by the catch below with the
		// network-problem message.
		if (response.statusCode() != 200)
			throw new IOException( response.statusCode() + " " + response.body() );
		
		/*
		The server may have issued a new ID for the draft, so we adopt the ID it
		sends back before asking the user to approve the submission.*/

		if (response.body() != null && !response.body().trim().equals(draftSubmission.getID().toString()))
			draftSubmission.setID(new Submission.ID(response.body().trim()));
		
		logw.logEvent( "Sent draft submission for ["+draftSubmission.getID()+"] to the Running Reality website. User now must approve the draft for submission." );
		
		/*The user finalizes the submission from their web browser. */

		IOUtilities.loadURLInExternalWebBrowser( new URL( at(deployedServer) + "/projects/submission/" + draftSubmission.getID() ) );

		logw.logEvent("User has been sent to their web browser to approve the draft submission for [" + draftSubmission.getID() + "].");
		

		
		}
		catch( Exception ex ) {
			
			// Every failure lands here, including a non-200 reply or a failed browser launch. It
			// is written to the submission log and rethrown carrying only the original message,
			// not the cause.
			logw.logEvent("CymeTix could not submit factoids for ["+draftSubmission.getID()+"] due to a network problem: " + ex.getMessage() );
			throw new IOException("CymeTix could not submit your factoids due to a network problem:\n\n"+ex.getMessage());
			
		}
	
	}

	/**
	 * Uploads to the deployed server with a new client and returns the access code the server
	 * sends back.
	 */
	public static String uploadDraftAsset(Source source) throws IOException {

		return uploadDraftAsset(source, URI.create(at(deployedServer)), HttpClient.newHttpClient());

	}

	/**
	 * Checks run in this order: null source, not a regular file, too large, then the read. The
	 * returned code is the trimmed response body and is never empty.
	 */
	static String uploadDraftAsset(Source source, URI server, HttpClient client) throws IOException {

		if (source == null)
			throw new IllegalArgumentException("There is no local file to upload.");

		Path file = source.toFile().toPath();
		if (!Files.isRegularFile(file))
			throw new IOException("The local data source file does not exist: " + file);

		// The size on disk is checked before reading, so an oversized file is never loaded into
		// memory.
		long fileSize = Files.size(file);
		if (fileSize > MAX_DRAFT_ASSET_BYTES)
			throw new DraftAssetTooLargeException(fileSize);

		byte[] fileData = Files.readAllBytes(file);
		// Checked again after reading because the file can grow between the two calls. A file of
		// exactly MAX_DRAFT_ASSET_BYTES is still accepted.
		if (fileData.length > MAX_DRAFT_ASSET_BYTES)
			throw new DraftAssetTooLargeException(fileData.length);

		String filename = file.getFileName().toString();
		// The content type comes from the platform's probe, then from a guess based on the file
		// name, then falls back to application/octet-stream.
		String contentType = Files.probeContentType(file);
		if (contentType == null)
			contentType = URLConnection.guessContentTypeFromName(filename);

		if (contentType == null)
			contentType = "application/octet-stream";

		// The boundary must match exactly in the header below and in every delimiter that
		// multipartBody writes.
		String boundary = "----CymeTix" + Long.toUnsignedString(System.nanoTime());

		HttpRequest request = HttpRequest.newBuilder(resolve(server, "/data/asset/draft"))
				.header("Accept", "text/plain")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.header("RR-Check", String.valueOf(43L + 23L * fileData.length))
				.POST(multipartBody(boundary, filename, contentType, fileData))
				.build();

		HttpResponse<String> response;

		try {
			response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (InterruptedException ex) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// here for callers further up to see.
			Thread.currentThread().interrupt();
			throw new IOException("The draft asset upload was interrupted.", ex);
		}

		// The trimmed body is added to the message only when it is not empty.
		if (response.statusCode() != 200) {
			String responseBody = response.body() == null ? "" : response.body().trim();
			throw new IOException("The server could not create the draft asset: HTTP " + response.statusCode()
					+ (responseBody.isEmpty() ? "" : " - " + responseBody));
		}

		String code = response.body() == null ? "" : response.body().trim();
		if (code.isEmpty())
			throw new IOException("The server did not return a draft asset access code.");

		return code;

	}

	/**
	 * Builds a single-part multipart/form-data body whose field is named "file". It is written as
	 * the part header, then the raw file bytes, then the closing delimiter, which starts with the
	 * CRLF that ends the data.
	 */
	private static HttpRequest.BodyPublisher multipartBody(String boundary, String filename, String contentType,
			byte[] fileData) {

		// Carriage returns and line feeds are dropped and double quotes become single quotes. This
		// way the name cannot end the quoted value early or start a new header line.
		String safeFilename = filename
				.replace("\r", "")
				.replace("\n", "")
				.replace("\"", "'");

		List<byte[]> parts = new ArrayList<>();

		parts.add(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + safeFilename + "\"\r\n"
				+ "Content-Type: " + contentType + "\r\n"
				+ "\r\n").getBytes(StandardCharsets.UTF_8));

		parts.add(fileData);
		parts.add(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

		return HttpRequest.BodyPublishers.ofByteArrays(parts);

	}

	private static URI resolve(URI server, String path) {

		return URI.create(server.toString().replaceFirst("/+$", "") + path);

	}

	/**
	 * Thrown before anything is sent when the file is larger than MAX_DRAFT_ASSET_BYTES;
	 * getFileSize gives the size that was measured.
	 */
	public static class DraftAssetTooLargeException extends IOException {

		private final long fileSize;

		DraftAssetTooLargeException(long fileSize) {

			super("The local data source is too large to upload as a server asset.");
			this.fileSize = fileSize;

		}

		public long getFileSize() {

			return fileSize;

		}

	}
	
	public interface DownloadedImageListener {
		
		/*
		 * @param id		The ID of this highlight
		 * @param image		A <code>BufferedImage</code>, probably a 
		 * 					{@linkplain BufferedImageWrapper}, that has been downloaded
		 */
		public void downloadCompleted( int id, BufferedImage image );
		
	}
	
	public interface DownloadedListListener {
		
		/*
		 * @param highlights	The downloaded list of highlights
		 */
		public void downloadCompleted( List<Highlight> highlights );
		
	}

	public static JsonObject getSubmissionSummary( Submission.ID id ) throws IOException {
		
		String response = getDataService().getString( "submission/" + id.toString() + "/" );
		
		// The service must answer with a JSON object; an array or any other value makes readObject
		// throw.
		return Json.createReader( new StringReader( response ) ).readObject();
		
	}
	
	public static Submission.Status getSubmissionStatus( Submission.ID id ) throws IOException {
		
		String response = getDataService().getString( "submission/" + id.toString() + "/status", "text/plain" );
		
		return Submission.Status.parse( response );
		
	}
	
	public static String getSubmissionData( Submission.ID id ) throws IOException {
		
		return getDataService().getString( "submission/" + id.toString() + "/data", "text/plain" );
		
	}

	public static RESTService getDataService() {
        
        return new RESTService(at(deployedServer) + "/data/");
        
    }

	/**
	 * The list and the set are filled together and cleared together, always under the class lock;
	 * the set mirrors the list for lookups.
	 */
	private static List<String> chatDialogNames_cached = null;

	private static Set<String> chatDialogNameSet_cached = null;

	public static synchronized List<String> getChatDialogNames() {

		if (chatDialogNames_cached == null) {
			chatDialogNames_cached = loadChatDialogNames();
			chatDialogNameSet_cached = new HashSet<String>(chatDialogNames_cached);
		}

		// Callers get a read-only view, so they cannot change the cached list.
		return Collections.unmodifiableList(chatDialogNames_cached);

	}

	/**
	 * Null or blank names return false without loading anything. Otherwise the first call loads
	 * the list, which can mean a network request made while the class lock is held.
	 */
	public static synchronized boolean hasChatDialog( String name ) {

		if (name == null || name.isBlank())
			return false;

		if (chatDialogNameSet_cached == null)
			getChatDialogNames();

		return chatDialogNameSet_cached.contains(name);

	}

	public static String getChatDialog( String referenceName ) throws IOException {

		if (referenceName == null || referenceName.isBlank())
			throw new IOException("A reference name is required to download a chat dialog.");

		return getDataService().getString(chatDialogPath(referenceName));

	}

	private static String chatDialogPath( String referenceName ) {

		// URLEncoder produces form encoding, where "+" stands for a space only in queries.
		// Replacing it with "%20" keeps spaces correct in a path segment, and a literal "+" has
		// already become "%2B". "Joan of Arc" gives "worldmodel/Joan%20of%20Arc/dialog".
		String encodedName = URLEncoder.encode(referenceName, StandardCharsets.UTF_8).replace("+", "%20");
		return "worldmodel/" + encodedName + "/dialog";

	}

	/**
	 * Fetches the names and stores their JSON as a fallback copy, and on any failure reads that
	 * copy back. When neither source is available it returns an empty list, so callers request no
	 * dialogs.
	 */
	private static List<String> loadChatDialogNames() {

		JsonArray json = null;

		try {

			json = getDataService().getJsonArray("worldmodel/dialog/names");
			new LargeStringPersistent(CHAT_DIALOG_NAMES_CACHE_KEY, IOUtilities.getPreferences(WebSite.class)).put(json.toString());

		} catch (Exception ex_failedToConnectToWebServer) {

			try {

				String cachedJson = new LargeStringPersistent(
						CHAT_DIALOG_NAMES_CACHE_KEY,
						IOUtilities.getPreferences(WebSite.class)
				).get();

				if (cachedJson == null || cachedJson.isBlank())
					return Collections.EMPTY_LIST;

				json = Json.createReader(new StringReader(cachedJson)).readArray();

			} catch (Exception ex_cacheProblem) {

				/*If the cache can't be read then we will treat the list of names as unavailable
				so the caller completely avoids requesting dialog files, which would be doomed
				to fail.*/
				return Collections.EMPTY_LIST;

			}

		}

		return toStringList(json);

	}

	/**
	 * Keeps the first occurrence of each non-blank string, in order; nulls, blanks, repeats and
	 * non-string entries are dropped. ["a", "", "a", 5, "b"] gives ["a", "b"].
	 */
	private static List<String> toStringList( JsonArray json ) {

		if (json == null)
			return Collections.EMPTY_LIST;

		ArrayList<String> names = new ArrayList<String>();
		HashSet<String> dedupe = new HashSet<String>();

		for (int i = 0; i < json.size(); i++) {

			try {

				String name = json.getString(i, null);
				if (name != null && !name.isBlank() && dedupe.add(name))
					names.add(name);

			} catch (Exception ex) { /* Skip malformed cache/service entries. */ }

		}

		return names;

	}

	/**
	 * Clears both in-memory copies so the next read reloads. It also removes the preference keys
	 * named CHAT_DIALOG_NAMES_CACHE_KEY followed by 1, 2, 3 and so on, stopping at the first
	 * number with no value.
	 */
	private static synchronized void invalidateChatDialogNamesCache() {

		chatDialogNames_cached = null;
		chatDialogNameSet_cached = null;

		Preferences prefs = IOUtilities.getPreferences(WebSite.class);
		for (int block_num = 1; prefs.get(CHAT_DIALOG_NAMES_CACHE_KEY + block_num, null) != null; block_num++) {
			prefs.remove(CHAT_DIALOG_NAMES_CACHE_KEY + block_num);
		}

	}

    public static void submitDialog(String dialog, String referencename, String gender) throws IOException {
		
		try {

			// Spaces become "%20" rather than "+" because the name is used as a path segment here.
			String encodedname = URLEncoder.encode( referencename, StandardCharsets.UTF_8 ).replace( "+", "%20" );
			
			HttpClient client = HttpClient.newHttpClient();

			final HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(at(deployedServer) + "/data/worldmodel/" + encodedname + "/dialog/draft"))
					.header("Accept", "text/plain")
					.header("Content-Type", "text/plain; charset=UTF-8")
					.header("RR-Check", String.valueOf(43+23*dialog.length()))
					.header("RR-Name", referencename)
					.POST(HttpRequest.BodyPublishers.ofString(dialog, StandardCharsets.UTF_8))
        			.build();
        
			final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			if (response.statusCode() != 200)
				throw new IOException(response.statusCode() + " " + response.body());

			if (response.body() == null)
				log.severe("CymeTix did not get a proper retreival ID from the server to complete your draft dialog submission.");

			// A null body does not stop the submission: the approval page is still opened with
			// draftid=no_id.
			String id = response.body() == null ? "no_id" : response.body().trim();
			/*Invalidate cached list so the next read refetches chat-dialog names from server.*/
			invalidateChatDialogNamesCache();
		log.info("Sent draft dialog for ["+referencename+"] to the Running Reality website. User now must approve the draft for submission.");
		
			String url =
			at(deployedServer) + "/projects/admin/dialog" +
				"?create" +
				"&name=" + URLEncoder.encode(referencename, StandardCharsets.UTF_8) +
				"&gender=" + gender +
				"&draftid=" + id;
		IOUtilities.loadURLInExternalWebBrowser( new URL( url ) );
		log.info("User has been sent to their web browser to approve the draft dialog for [" + referencename + "].");

		} catch( Exception ex ) {

			log.info("CymeTix could not submit draft dialog for ["+referencename+"] due to a network problem: " + ex.getMessage() );
			throw new IOException("CymeTix could not submit your draft dialog due to a network problem:\n\n"+ex.getMessage());

		}
	
	}

	private static List<Highlight> highlights_cached = null;
	
	private transient static HighlightSynchronizer listFetch = null;
	
	/**
	 * Returns the locally available highlights and requests the remote list, which replaces the
	 * cached list and is passed to the listener once downloaded.
	 */
	public static List<Highlight> getHighlights( World world, DownloadedListListener downloadlistener ) {

		// Only the first call builds the synchronizer and asks for the remote list. Later calls
		// return the cached list without refetching, and only the first caller's listener is ever
		// notified.
		if( highlights_cached == null ) {
			
			listFetch =
				new HighlightSynchronizer()
					.localusercache( "yes" )
					.developercache( "/org/cymetix/manager/palette/highlights/Highlights.json" );
				
			// The local list is returned at once; the remote callback replaces it later.
			highlights_cached = listFetch.getLocalList();
			
			listFetch.getRemoteList( (List<Highlight> list) -> {
				
				// This can run after getHighlights has returned, so a caller may see either the
				// local or the downloaded list.
				highlights_cached = list;
				
				if( downloadlistener != null )
					downloadlistener.downloadCompleted( list );
				
			} );
			
		}
		
		return highlights_cached;

	}
	
	private transient static HighlightSynchronizer thumbnailFetch = null;
	
	public static BufferedImage getHighlightThumbnailImage( World world, int id, DownloadedImageListener imageDownloadListener ) {
		
		BufferedImage thumbnailimage;
		
		/*The bundled thumbnail is returned right away; the downloaded one goes to the listener.*/
		thumbnailimage = Source.getIcon( "/org/cymetix/manager/palette/highlights/thumbnail" + id + ".png" );
		
		// The synchronizer is created and started once; each call then queues a request with its
		// own listener.
		if( thumbnailFetch == null ) {
			
			thumbnailFetch =
			new HighlightSynchronizer().url( at(deployedServer) + "/data/highlight/{id}/image/thumbnail" )
			                           .localusercache( LocalCache.getHighlightsDirectoryAsThumbnailPattern().orElse(null) )
			                           .developercache( "/org/cymetix/manager/palette/highlights/thumbnail{id}.png" );
			
			thumbnailFetch.start();
			
		}
		
		thumbnailFetch.addRequest( id, imageDownloadListener );
		
		return thumbnailimage;

	}
	
	private transient static HighlightSynchronizer detailedFetch = null;
	
	public static BufferedImage getHighlightDetailedImage( World world, int id, DownloadedImageListener imageDownloadListener ) {
		
		BufferedImage detailedimage;
		
		/*The bundled image is returned right away; the downloaded one goes to the listener.*/
		detailedimage = Source.getIcon( "/org/cymetix/manager/palette/highlights/detailed" + id + ".png" );
		
		// Created and started once, like the thumbnail synchronizer; each call queues its own
		// request.
		if( detailedFetch == null ) {
		
			detailedFetch =
			new HighlightSynchronizer()
			  .url( at(deployedServer) + "/data/highlight/{id}/image" )
			  .localusercache( LocalCache.getHighlightsDirectoryAsPattern().orElse(null) )
			  .developercache( "/org/cymetix/manager/palette/highlights/detailed{id}.png" );
			
			detailedFetch.start();
			
		}
		
		detailedFetch.addRequest( id, imageDownloadListener );
		
		return detailedimage;

	}
	
	/**
	 * Any service failure yields an empty list; tags are not stored locally.
	 */
	public static List<String> getHighlightTags( World world ) {
		
		ArrayList<String> list = new ArrayList<>();
		JsonArray json = null;
		
		try {
			
			json = getDataService().getJsonArray("highlight/tags");
			
		} catch( Exception ex ) {
			
			/*Without the service there are no tags; an empty list is returned.*/
			
		}
		
		if( json != null ) {
			
			for( int i = 0; i < json.size(); i++ )
				list.add( json.getString(i) );
			
		}
		
		return list;
		
	}

	public static void getAsset( String id, DownloadedImageListener imageDownloadListener ) {
		
		// The download runs on a virtual thread. The listener is called from that thread with id
		// 0, and only if the image loads.
		Thread.ofVirtual().start( () -> {
			
			try {
				
				/*Only using the last part of the ID*/
				String assetid = id.substring( id.lastIndexOf('/')+1 );
				
				// An ID of "a/b/42" requests asset "42"; an ID with no slash is used whole.
				URL url = URI.create("%s/data/asset/%s".formatted(at(deployedServer), assetid)).toURL();
				
				BufferedImageWrapper image = IOUtilities.loadURLAsImage( url );

				imageDownloadListener.downloadCompleted( 0, image );
				
			} catch( IOException ex ) {
				
				ex.printStackTrace();
			}
			
		} );
		
	}
	
	/**
	 * Each successful fetch overwrites the copy stored under "Projects" in the Project
	 * preferences, and that copy is used when the fetch fails. Entries that cannot be built into a
	 * Project are skipped one at a time.
	 */
	public static List<Project> getProjects( World world ) {
		
		ArrayList<Project> list = new ArrayList<>();
		JsonArray json = null;
		
		Preferences cache = IOUtilities.getPreferences(Project.class);
		
		try {
			
			json = getDataService().getJsonArray("project");
			new LargeStringPersistent( "Projects", cache ).put( json.toString() );
			
		} catch( Exception ex_failedToConnectToWebServer ) {
			
			try {
				
				String cachedJson = new LargeStringPersistent( "Projects", cache ).get( null );
				
				if( cachedJson == null ) {
					System.out.println("Error downloading the project list from the website and no projects are locally cached.");
					return Collections.EMPTY_LIST;
				}
				json = Json.createReader(new StringReader( cachedJson )).readArray();
				
			}
			catch( Exception ex_cacheProblem ) { ex_cacheProblem.printStackTrace(); }
			
		}
		
		if( json != null )
			for( int i = 0; i < json.size(); i++ ) {
				
				try {
					
					JsonObject p_json = json.getJsonObject(i);
					
					Project p = new Project( world, p_json );
					list.add(p);
					
				} catch( Exception e ) {
					
					System.out.println("Error processing project description: " + json);
					e.printStackTrace();
					
				}
				
			}
		
		return list;
		
	}

	public static Optional<Project> getProject(int projectid) {

		// IDs outside 0 to 10,000 return empty without a request. Any other ID downloads the whole
		// project list, or uses the stored copy if the download fails.
		if (projectid < 0 || projectid > 10_000)
			return Optional.empty();
		
		for (Project p: getProjects(Directory.getCurrentWorld()))
			if( p.getID() == projectid )
				return Optional.of(p);
		
		return Optional.empty();
		
	}
	
	/**
	 * Downloads the thumbnail image of a project on a separate thread and passes it to the
	 * listener once loaded.
	 * @param id
	 * @param imageDownloadListener
	 */
	public static void getProjectThumbnailImage( int id, DownloadedImageListener imageDownloadListener ) {

		// The listener is called from this virtual thread only on success; a failure just prints a
		// line.
		Thread.ofVirtual().name("Project Thumbnail").start( () -> {

			try {
				
				BufferedImage thumbnailimage = IOUtilities.loadURLAsImage( new URL(at("http://www.chronoglobe.example") + "/data/project/"+id+"/image/thumbnail") );
			
				imageDownloadListener.downloadCompleted( id, thumbnailimage );

			} catch( Exception ex ) {
				
				System.out.println("Can not get image for project " + id);

			}
			
		});
		
	}
	
	/**
	 * Returns a possibly partial list of exact text matches from the current service.
	 * @param query
	 * @return
	 */
	public static List<SearchResult.LocationResult> searchExact( String query, String geocoder ) {

		return search(query, true, geocoder);

	}

	public static List<SearchResult.LocationResult> search( String query ) {

		return search(query, false, "all");

	}

	/**
	 * Searches a list of locations in one request and returns the results in the order the
	 * service sends them.
	 * @param geocoder 
	 */
	public static List<SearchResult.LocationResult> search( List<String> queries, String geocoder ) {

		// A null or empty list returns an empty result without a request.
		if( queries == null || queries.isEmpty() )
			return Collections.EMPTY_LIST;

		List<SearchResult.LocationResult> list = new ArrayList<>();
		Preferences cache = LocalCache.getGeoCodingResultsCache();
		
		try {
				
			final HttpClient client = HttpClient.newHttpClient();

			// "pleiades" and "geonames" select their own endpoints and any other value uses the
			// default one. A null geocoder throws inside the try, which yields an empty list.
			String suffix = geocoder.equals("pleiades") ? "/pleiades"
				: geocoder.equals("geonames") ? "/geonames" : "";

			URI uri = new URI( at(deployedServer) + "/data/geocode" + suffix );
			System.out.println("Query: " + uri);

			HttpRequest request = HttpRequest.newBuilder( 
					new URI( at(deployedServer) + "/data/geocode" + suffix )
				)
					.header("Accept", "application/json")
					.header("ReferenceCount", "2435lines")
					.POST( HttpRequest.BodyPublishers.ofString(new JSONArray(queries).toString()) )
					.build();

			HttpResponse<String> response
					= client.send(request, HttpResponse.BodyHandlers.ofString());

			if (response.statusCode() == 200 && response.body() != null) {

				JSONArray json = new JSONArray(response.body());

				for (int i = 0; i < json.length(); i++) {

					JSONObject json_o = json.getJSONObject(i);
					list.add(new SearchResult.LocationResult(json_o));

				}

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return list;

	}
	
	/**
	 * Returns a possibly partial list of similar possible text matches from the local cache or
	 * the current service, optionally asking for exact matches only.
	 * @param query
	 * @param exactMatch
	 * @return
	 */
	public static List<SearchResult.LocationResult> search( String query, boolean exactMatch, String geocoder ) {
		
		if( query == null || query.isBlank() )
			return Collections.EMPTY_LIST;

		List<SearchResult.LocationResult> list = new ArrayList<>();
		Preferences cache = LocalCache.getGeoCodingResultsCache();
		// A loose search of all geocoders keeps the bare query as its key, as answers cached before did.
		String cacheKey = (exactMatch ? "exact:" : "") + ("all".equals(geocoder) ? "" : geocoder + ":") + query;
		
		try {

			// A cached answer is returned without contacting the service. If reading it fails, the
			// error is printed and the service is queried.
			String cacheResult = LocalCache.getCachedString(cache, cacheKey, null);

			if (cacheResult != null) {

				JSONArray json = new JSONArray(cacheResult);

				for (int i = 0; i < json.length(); i++) {

					JSONObject json_o = json.getJSONObject(i);
					list.add(new SearchResult.LocationResult(json_o));

				}

				return list;

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}
		
		try {

			String suffix = geocoder.equals("pleiades") ? "/pleiades"
				: geocoder.equals("geonames") ? "/geonames" : "";

			URI uri = new URI(
				at(deployedServer) + "/data/geocode" + suffix + "?"
					+ (exactMatch ? "exact=true&" : "")
					+ "q=" + URLEncoder.encode(query, "UTF-8")
			);

			log.fine("Query: " + uri);

			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder(
					new URI(at(deployedServer) + "/data/geocode" + suffix + "?"
					+ (exactMatch ? "exact=true&" : "")
					+ "q=" + URLEncoder.encode(query, "UTF-8") ))
					.header("Accept", "application/json")
					.header("ReferenceCount", "2435lines")
					.GET()
					.build();

			HttpResponse<String> response
				= client.send(request, HttpResponse.BodyHandlers.ofString());

			if (response.statusCode() == 200 && response.body() != null) {

				JSONArray json = new JSONArray(response.body());

				for (int i = 0; i < json.length(); i++) {

					JSONObject json_o = json.getJSONObject(i);
					
					list.add(new SearchResult.LocationResult(json_o));

				}

				// Only non-empty answers are stored, so a query with no matches is sent again next
				// time.
				if (list.size() > 0)
					LocalCache.putCachedString(cache, cacheKey, response.body());

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}
		
		return list;

	}
	
	/**
	 * Indicates to the server that a launch has occurred.
	 */
	public static void checkIn() {
		
		// Check-ins run on a virtual thread and never throw to the caller; failures are only
		// logged.
		Thread.ofVirtual().name("Check In").start( () -> {

			try {
				
				/*No check-in from the developer's machine*/
				if( IOUtilities.getUserPath().contains("pdeveloper") )
					return;
				
				String query = "?action=checkIn"
						+ "&appid=" + AppID.get()
						+ "&useraction=launch";
	
				RESTService server = new RESTService(at(deployedServer) + "/data/app/checkin" + query);
	    
				server.ping();
				
			} catch( Exception ex_failedToConnectToWebServer ) {
				
				/*No service issues are important to interrupt the user for in these calls*/
				log.warning("Can not check in with www.chronoglobe.example");
				
			}
			
		} );
		
	}

	public static void checkIn( Tips.Tip action ) {
			
		Thread.ofVirtual().name("Check In").start( () -> {
			
			try {
				
				if( IOUtilities.getUserPath().contains("pdeveloper") )
					return;
				
				String query = "?action=checkIn"
						+ "&appid=" + AppID.get()
						+ "&useraction=" + action.name().toLowerCase();
	
				RESTService server = new RESTService(at(deployedServer) + "/data/app/checkin" + query);
	    
				server.ping();
				
			} catch( Exception ex_failedToConnectToWebServer ) {
				
				/*No service issues are important to interrupt the user for in these calls*/
				log.warning("Can not check in with www.chronoglobe.example");
				
			}
			
		} );

	}

	public static void checkIn( Tips.Tip action, Name name ) {
		
		Thread.ofVirtual().start( () -> {
			
			try {
				
				if( IOUtilities.getUserPath().contains("pdeveloper") )
					return;
				
				// The reference spelling is form-encoded as UTF-8 so that spaces and symbols do
				// not break the query string.
				String name_encoded = URLEncoder.encode( name.getReferenceSpelling(), StandardCharsets.UTF_8.displayName() );
				
				String query = "?action=checkIn"
						+ "&appid=" + AppID.get()
						+ "&useraction=" + action.name().toLowerCase()
						+ "&rrobject=" + name_encoded;
	
				RESTService server = new RESTService(at(deployedServer) + "/data/app/checkin" + query);
	   
				server.ping();
				
			} catch( Exception ex_failedToConnectToWebServer ) {
				
				/*No service issues are important to interrupt the user for in these calls*/
				log.warning("Can not check in with www.chronoglobe.example");
				
			}
			
		} );
		
	}

}
