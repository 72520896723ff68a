/*
 * STAND-IN: this is not the maker's web service or model server, which can't be had here. It is a
 * small HTTP server, written from the program's callers (WebSite, HighlightSynchronizer, Project,
 * JSONExporter, the geocoders and the tile layers), that keeps its data in a folder of its own so
 * that runs and tests can use this machine. Point the program at it with the system property
 * cymetix.server, e.g. -Dcymetix.server=http://localhost:8090
 *
 * Start: mvn -q exec:java -Dexec.mainClass=stubs.webservice.WebServiceStandIn -Dexec.args="8090 /tmp/ws"
 *
 * The data folder:
 *   project/{id}.json                      a project; project/{id}/tutorial.json, item.json and
 *                                          datasource.json hold its arrays, project/{id}/thumbnail.png its image
 *   highlight/{id}.json                    a highlight; highlight/{id}.png and {id}.thumbnail.png its images
 *   geocode/{geocoder}.json                arrays of {name, altNames, sourceId, latitude, longitude};
 *                                          "pleiades" and "geonames" are searched alone, the rest together
 *   asset/{code}/{file name}               uploaded draft assets
 *   submission/{id}.json                   submitted drafts with their status
 *   worldmodel/...                         the objects PUT by a deployment
 *   dialog/{name}.txt, dialog/drafts/      chat dialogs and the drafts sent for them
 *   checkin.log                            one line a check-in
 */
package stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's web service (REST under /data/, the approval pages under /projects/)
 * and its model and tile servers (/data/worldmodel/, /lib/map/).
 */
public class WebServiceStandIn {

	private static final Pattern TILE = Pattern.compile("/lib/map/(tiles|historical/(\\d+)Mya)/(\\d+)/(\\d+)/(\\d+)\\.(webp|png)");

	private static final Pattern SUBMISSION_ID = Pattern.compile("ID\\.0\\.\\d{7}\\.\\d{7}");

	private static final List<String> STATUSES = List.of("draft", "pending", "accepted", "partially_accepted", "returned", "expired_draft");

	private final Path folder;

	private final HttpServer server;

	private final Random random = new Random();

	public WebServiceStandIn(int port, Path folder) throws IOException {
		this.folder = folder;
		Files.createDirectories(folder);
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		Path folder = Path.of(args.length > 1 ? args[1] : "webservice-data");
		// Image writers (WebP) are looked up on this thread's class path, which the request threads may not see
		ImageIO.scanForPlugins();
		WebServiceStandIn standIn = new WebServiceStandIn(port, folder).start();
		System.out.println("Web service stand-in on " + standIn.address() + " with data in " + folder.toAbsolutePath());
	}

	public WebServiceStandIn start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The address to give the program in cymetix.server. */
	public String address() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	private record Reply(int code, String type, byte[] body) {
		static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
		static Reply json(JsonValue v) { return new Reply(200, "application/json; charset=UTF-8", v.toString().getBytes(StandardCharsets.UTF_8)); }
		static Reply html(String s) { return new Reply(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
		static Reply notFound() { return text(404, "Not found"); }
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), ex.getRequestBody().readAllBytes(), ex);
		} catch (Exception e) {
			reply = Reply.text(500, String.valueOf(e.getMessage()));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply.body());
		}
	}

	private Reply route(String method, String path, String query, byte[] body, HttpExchange ex) throws IOException {
		Matcher tile = TILE.matcher(path);
		if (tile.matches())
			return tile(tile.group(2), Integer.parseInt(tile.group(3)), Integer.parseInt(tile.group(4)), Integer.parseInt(tile.group(5)), tile.group(6));
		if (path.startsWith("/projects/submission/"))
			return submissionPage(method, path.substring("/projects/submission/".length()), body);
		if (path.equals("/projects/admin/dialog"))
			return dialogPage(method, form(query), form(body));
		if (path.matches("/projects(/\\d+)?/?"))
			return projectsPage(path.replaceAll("\\D", ""));
		if (!path.startsWith("/data/"))
			return Reply.notFound();

		String[] p = path.substring("/data/".length()).split("/");
		boolean get = method.equals("GET"), post = method.equals("POST");
		switch (p[0]) {
			case "status":
				return Reply.text(200, "ok");
			case "app":
				if (get && p.length == 2 && p[1].equals("checkin"))
					return checkIn(form(query));
				break;
			case "highlight":
				if (get) return highlight(p);
				break;
			case "project":
				if (get) return project(p);
				break;
			case "geocode":
				if (p.length <= 2 && (get || post))
					return geocode(p.length == 2 ? p[1] : "", form(query), post ? body : null);
				break;
			case "asset":
				if (post && p.length == 2 && p[1].equals("draft"))
					return uploadAsset(ex.getRequestHeaders().getFirst("Content-Type"), body);
				if (get && p.length == 2)
					return asset(p[1]);
				break;
			case "submission":
				if (post && p.length == 1)
					return submit(body);
				if (get && p.length >= 2)
					return submission(p[1], p.length > 2 ? p[2] : "");
				break;
			case "worldmodel":
				return worldModel(method, p, body);
			default:
		}
		return Reply.notFound();
	}

	// ---- projects and highlights: stored JSON files and images -------------------------------

	private Reply project(String[] p) throws IOException {
		if (p.length == 1)
			return Reply.json(list(folder.resolve("project")));
		int id = Integer.parseInt(p[1]);
		if (!Files.exists(folder.resolve("project/" + id + ".json")))
			return Reply.notFound();
		if (p.length == 3 && List.of("tutorial", "item", "datasource").contains(p[2])) {
			Path f = folder.resolve("project/" + id + "/" + p[2] + ".json");
			return Reply.json(Files.exists(f) ? readJson(f) : JsonValue.EMPTY_JSON_ARRAY);
		}
		if (p.length == 4 && p[2].equals("image") && p[3].equals("thumbnail"))
			return file(folder.resolve("project/" + id + "/thumbnail.png"));
		return Reply.notFound();
	}

	/** The browser page of all projects, or of one. */
	private Reply projectsPage(String id) throws IOException {
		StringBuilder page = new StringBuilder("<html><body><h1>Projects</h1>");
		for (JsonValue v : list(folder.resolve("project"))) {
			JsonObject p = (JsonObject) v;
			if (id.isEmpty() || id.equals(String.valueOf(p.getInt("id", -1))))
				page.append("<h2><a href=\"/projects/").append(p.getInt("id", -1)).append("\">").append(escape(p.getString("title", "")))
					.append("</a></h2><p>").append(escape(p.getString("description", ""))).append("</p>");
		}
		return Reply.html(page.append("</body></html>").toString());
	}

	private Reply highlight(String[] p) throws IOException {
		Path dir = folder.resolve("highlight");
		if (p.length == 1)
			return Reply.json(list(dir));
		if (p.length == 2 && p[1].equals("tags")) {
			TreeSet<String> tags = new TreeSet<>();
			for (JsonValue h : list(dir))
				for (String t : ((JsonObject) h).getString("tags", "").split("[\\s,]+"))
					if (!t.isBlank()) tags.add(t);
			return Reply.json(Json.createArrayBuilder(tags).build());
		}
		int id = Integer.parseInt(p[1]);
		if (p.length == 3 && p[2].equals("image"))
			return file(dir.resolve(id + ".png"));
		if (p.length == 4 && p[2].equals("image") && p[3].equals("thumbnail"))
			return file(dir.resolve(id + ".thumbnail.png"));
		return Reply.notFound();
	}

	/** The JSON objects of a folder's *.json files, in the order of their "id". */
	private JsonArray list(Path dir) throws IOException {
		List<JsonObject> items = new ArrayList<>();
		if (Files.isDirectory(dir))
			try (Stream<Path> files = Files.list(dir)) {
				for (Path f : files.filter(f -> f.toString().endsWith(".json")).toList())
					items.add((JsonObject) readJson(f));
			}
		items.sort((a, b) -> Integer.compare(a.getInt("id", 0), b.getInt("id", 0)));
		return Json.createArrayBuilder(items).build();
	}

	// ---- geocoding: searches the names held under geocode/ ------------------------------------

	private Reply geocode(String geocoder, Map<String, String> query, byte[] body) throws IOException {
		List<JsonObject> places = new ArrayList<>();
		Path dir = folder.resolve("geocode");
		if (Files.isDirectory(dir))
			try (Stream<Path> files = Files.list(dir)) {
				for (Path f : files.sorted().toList()) {
					String name = f.getFileName().toString().replaceFirst("\\.json$", "");
					boolean own = name.equals("pleiades") || name.equals("geonames");
					if (geocoder.isEmpty() ? !own : name.equals(geocoder))
						for (JsonValue v : (JsonArray) readJson(f))
							places.add((JsonObject) v);
				}
			}
		JsonArrayBuilder found = Json.createArrayBuilder();
		if (body != null) {
			// A list of words, each looked up by its exact name
			for (JsonValue q : Json.createReader(new StringReader(new String(body, StandardCharsets.UTF_8))).readArray())
				places.stream().filter(pl -> matches(pl, ((jakarta.json.JsonString) q).getString(), true)).forEach(found::add);
		} else {
			String q = query.getOrDefault("q", "");
			boolean exact = "true".equals(query.get("exact"));
			places.stream().filter(pl -> !q.isBlank() && matches(pl, q, exact)).forEach(found::add);
		}
		return Reply.json(found.build());
	}

	private static boolean matches(JsonObject place, String q, boolean exact) {
		List<String> names = new ArrayList<>(List.of(place.getString("name", "")));
		for (String alt : place.getString("altNames", "").split(","))
			names.add(alt.trim());
		String lq = q.trim().toLowerCase();
		return names.stream().map(String::toLowerCase).anyMatch(n -> !n.isEmpty() && (exact ? n.equals(lq) : n.contains(lq)));
	}

	// ---- assets ------------------------------------------------------------------------------

	private Reply uploadAsset(String contentType, byte[] body) throws IOException {
		Matcher b = Pattern.compile("boundary=(.+)").matcher(contentType == null ? "" : contentType);
		if (!b.find())
			return Reply.text(400, "A multipart body is required.");
		byte[] delimiter = ("--" + b.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int end = indexOf(body, ("\r\n--" + b.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
		if (start < 0 || headersEnd < 0 || end < 0)
			return Reply.text(400, "The multipart body has no file part.");
		String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
		Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
		String filename = fn.find() ? Path.of(fn.group(1)).getFileName().toString() : "upload";
		String code = "draft" + Math.abs(random.nextLong() % 1_000_000_000L);
		Path dir = Files.createDirectories(folder.resolve("asset/" + code));
		Files.write(dir.resolve(filename.isBlank() ? "upload" : filename), java.util.Arrays.copyOfRange(body, headersEnd + 4, end));
		return Reply.text(200, code);
	}

	private Reply asset(String code) throws IOException {
		Path dir = folder.resolve("asset").resolve(safe(code));
		if (!Files.isDirectory(dir))
			return Reply.notFound();
		try (Stream<Path> files = Files.list(dir)) {
			return file(files.findFirst().orElse(dir.resolve("none")));
		}
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		if (from < 0) return -1;
		outer:
		for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- submissions -------------------------------------------------------------------------

	private synchronized Reply submit(byte[] body) throws IOException {
		JsonObject draft = Json.createReader(new StringReader(new String(body, StandardCharsets.UTF_8))).readObject();
		String id = draft.getString("submissionid", "");
		// The service issues its own ID when the draft's is missing, malformed or taken
		while (!SUBMISSION_ID.matcher(id).matches() || Files.exists(submissionFile(id)))
			id = "ID.0." + (1000000 + random.nextInt(8999999)) + "." + (1000000 + random.nextInt(8999999));
		Files.createDirectories(folder.resolve("submission"));
		Files.writeString(submissionFile(id), Json.createObjectBuilder(draft)
				.add("submissionid", id)
				.add("status", "draft")
				.add("submissionDate", LocalDate.now().toString())
				.build().toString());
		return Reply.text(200, id);
	}

	private Reply submission(String id, String part) throws IOException {
		if (!SUBMISSION_ID.matcher(id).matches() || !Files.exists(submissionFile(id)))
			return Reply.notFound();
		JsonObject s = (JsonObject) readJson(submissionFile(id));
		return switch (part) {
			case "" -> Reply.json(Json.createObjectBuilder()
					.add("submissionid", id)
					.add("status", s.getString("status"))
					.add("username", s.getString("user", "unknown"))
					.add("world", s.getString("world", ""))
					.add("submissionDate", s.getString("submissionDate", "unknown"))
					.build());
			case "status" -> Reply.text(200, s.getString("status"));
			case "data" -> Reply.text(200, s.getString("factoids", ""));
			default -> Reply.notFound();
		};
	}

	/** The browser page where a user approves a draft and a reviewer sets its status. */
	private synchronized Reply submissionPage(String method, String id, byte[] body) throws IOException {
		if (!SUBMISSION_ID.matcher(id).matches() || !Files.exists(submissionFile(id)))
			return Reply.notFound();
		JsonObject s = (JsonObject) readJson(submissionFile(id));
		if (method.equals("POST")) {
			String status = form(body).getOrDefault("status", "");
			if (!STATUSES.contains(status))
				return Reply.text(400, "Unknown status: " + status);
			s = Json.createObjectBuilder(s).add("status", status).build();
			Files.writeString(submissionFile(id), s.toString());
		}
		StringBuilder page = new StringBuilder("<html><body><h1>Submission " + id + "</h1><p>Status: " + s.getString("status") + "</p>");
		for (String status : STATUSES)
			page.append("<form method=\"post\"><input type=\"hidden\" name=\"status\" value=\"").append(status)
				.append("\"><button>").append(status.equals("pending") ? "Approve (pending)" : status).append("</button></form>");
		page.append("<pre>").append(escape(s.getString("factoids", ""))).append("</pre></body></html>");
		return Reply.html(page.toString());
	}

	private Path submissionFile(String id) {
		return folder.resolve("submission/" + id + ".json");
	}

	// ---- the world model: deployment and chat dialogs ----------------------------------------

	private Reply worldModel(String method, String[] p, byte[] body) throws IOException {
		Path dialogs = folder.resolve("dialog");
		if (method.equals("GET") && p.length == 2 && p[1].equals("deploy")) {
			try (Stream<Path> files = Files.exists(folder.resolve("worldmodel")) ? Files.walk(folder.resolve("worldmodel")) : Stream.empty()) {
				return Reply.text(200, "Deployment allowed; " + files.filter(Files::isRegularFile).count() + " documents stored.");
			}
		}
		if (method.equals("GET") && p.length == 3 && p[1].equals("dialog") && p[2].equals("names")) {
			TreeSet<String> names = new TreeSet<>();
			if (Files.isDirectory(dialogs))
				try (Stream<Path> files = Files.list(dialogs)) {
					files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".txt"))
						.forEach(n -> names.add(URLDecoder.decode(n.substring(0, n.length() - 4), StandardCharsets.UTF_8)));
				}
			return Reply.json(Json.createArrayBuilder(names).build());
		}
		if (p.length == 3 && p[2].equals("dialog") && method.equals("GET"))
			return file(dialogs.resolve(fileName(p[1]) + ".txt"));
		if (p.length == 4 && p[2].equals("dialog") && p[3].equals("draft") && method.equals("POST")) {
			String draftid = "draft" + Math.abs(random.nextLong() % 1_000_000_000L);
			Path drafts = Files.createDirectories(dialogs.resolve("drafts"));
			Files.write(drafts.resolve(draftid + ".txt"), body);
			Files.writeString(drafts.resolve(draftid + ".name"), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
			return Reply.text(200, draftid);
		}
		if (method.equals("PUT") && p.length >= 2) {
			// A deployed object, its factoid list or one of its data views
			Path f = folder.resolve("worldmodel");
			for (int i = 1; i < p.length; i++)
				f = f.resolve(safe(p[i]));
			Files.createDirectories(f.getParent());
			Files.write(f.resolveSibling(f.getFileName() + ".json"), body);
			return Reply.text(204, "");
		}
		return Reply.notFound();
	}

	/** The browser page where a user approves a draft dialog, which then becomes the name's dialog. */
	private synchronized Reply dialogPage(String method, Map<String, String> query, Map<String, String> form) throws IOException {
		String draftid = form.getOrDefault("draftid", query.getOrDefault("draftid", ""));
		Path drafts = folder.resolve("dialog/drafts");
		Path draft = drafts.resolve(safe(draftid) + ".txt");
		if (draftid.isBlank() || !Files.exists(draft))
			return Reply.notFound();
		String name = Files.readString(drafts.resolve(safe(draftid) + ".name"));
		if (method.equals("POST")) {
			Files.move(draft, folder.resolve("dialog/" + fileName(URLEncoder.encode(name, StandardCharsets.UTF_8)) + ".txt"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			Files.delete(drafts.resolve(safe(draftid) + ".name"));
			return Reply.html("<html><body><p>The dialog for " + escape(name) + " is approved.</p></body></html>");
		}
		return Reply.html("<html><body><h1>Dialog for " + escape(name) + " (" + escape(query.getOrDefault("gender", "")) + ")</h1><pre>"
				+ escape(Files.readString(draft)) + "</pre><form method=\"post\"><input type=\"hidden\" name=\"draftid\" value=\""
				+ escape(draftid) + "\"><button>Approve</button></form></body></html>");
	}

	/** One file name a reference name, from its URL-encoded form, whatever way it was encoded. */
	private static String fileName(String encoded) {
		return safe(URLEncoder.encode(URLDecoder.decode(encoded, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
	}

	// ---- check-in and tiles ------------------------------------------------------------------

	private synchronized Reply checkIn(Map<String, String> query) throws IOException {
		Path log = folder.resolve("checkin.log");
		String line = LocalDateTime.now() + " " + query.getOrDefault("appid", "-") + " " + query.getOrDefault("useraction", "-")
				+ (query.containsKey("rrobject") ? " " + query.get("rrobject") : "") + "\n";
		Files.writeString(log, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		try (Stream<String> lines = Files.lines(log)) {
			return Reply.text(200, "Checked in (" + lines.count() + " check-ins).");
		}
	}

	/** A plain generated tile: land or, for a historical map, sea colour, with its border drawn. */
	private static Reply tile(String mya, int z, int x, int y, String format) throws IOException {
		if (z > 20 || x >= (1 << z) || y >= (1 << z))
			return Reply.notFound();
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(mya == null ? new Color(222, 214, 190) : new Color(114, 174, 213));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, 255, 255);
		g.drawString(z + "/" + x + "/" + y, 8, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, out))
			return Reply.text(500, "No image writer for " + format);
		return new Reply(200, "image/" + format, out.toByteArray());
	}

	// ---- helpers -----------------------------------------------------------------------------

	private Reply file(Path f) throws IOException {
		if (!Files.isRegularFile(f))
			return Reply.notFound();
		String type = Files.probeContentType(f);
		return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
	}

	private static JsonValue readJson(Path f) throws IOException {
		try (InputStream in = Files.newInputStream(f)) {
			return Json.createReader(in).readValue();
		}
	}

	private static Map<String, String> form(byte[] body) {
		return form(body == null ? null : new String(body, StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null)
			for (String pair : s.split("&"))
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
		return m;
	}

	/** A path segment that stays inside its folder. */
	private static String safe(String segment) {
		String s = segment.replace("/", "%2F").replace("\\", "%5C");
		return s.equals(".") || s.equals("..") || s.isEmpty() ? "%2E" + s : s;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
