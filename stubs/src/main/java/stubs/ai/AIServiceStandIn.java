/*
 * STAND-IN for the chat-completion, model-list and embedding services that the program calls
 * (the OpenAI-compatible routes used by OpenAI, Google Gemini and Ollama, Ollama's /api/show and
 * /api/tags, and the Anthropic messages route). It is not a language model: every answer is built
 * from the request it got, in the format that the program's callers parse. Start it with a port
 * (default 8091) and point the program's settings at it:
 *   -Dcymetix.ai.baseUrl=http://localhost:PORT/v1
 *   -Dcymetix.ollama.url=http://localhost:PORT
 *   -Dcymetix.gemini.baseUrl=http://localhost:PORT/v1beta/openai/
 *   -Dcymetix.anthropic.baseUrl=http://localhost:PORT
 * Start (after mvn -q compile):
 *   mvn -q exec:exec -Dexec.executable="$JAVA_HOME/bin/java" -Dexec.args="-cp %classpath stubs.ai.AIServiceStandIn 8091"
 */
package stubs.ai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AIServiceStandIn {

	/** The model name listed when no request has named one yet. */
	public static final String MODEL = "stand-in";
	private static final int CONTEXT_LENGTH = 131072;
	private static final int EMBEDDING_DIMENSIONS = 256;

	private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+");
	private static final Pattern PROPER_NAME = Pattern.compile(
			"\\b[A-Z][\\p{L}'-]+(?:\\s+(?:of|de|da|von|van|the|[A-Z][\\p{L}'-]+))*\\s+[A-Z][\\p{L}'-]+\\b");
	private static final Pattern PHRASE = Pattern.compile(
			"\\b[A-Z][\\p{L}'-]+(?:\\s+(?:(?:of|de|da|von|van|the)\\s+)?[A-Z][\\p{L}'-]+)*");
	private static final Set<String> PRONOUNS = Set.of("I", "He", "She", "It", "They", "We", "You");
	private static final Pattern ISO_DATE = Pattern.compile("-?\\d{3,4}-\\d{2}-\\d{2}");
	private static final Pattern YEAR = Pattern.compile("\\b(\\d{3,4})\\b(\\s*BCE?\\b)?");
	private static final Set<String> SENTENCE_STARTS = Set.of("The", "A", "An", "In", "On", "At", "After",
			"Before", "During", "When", "His", "Her", "Their", "This", "That", "Then", "Source", "Scene");
	private static final Pattern LOCATION_CLAIM = Pattern.compile(
			"\\b(born|died|lived|resided|moved|studied|stationed|imprisoned|arrived|departed|visited|travell?ed|went)\\b"
			+ "[^.]*?\\b(?:in|at|to|from|for)\\s+(?:\\[\\[)?([A-Z][\\p{L}'-]+(?:\\s+[A-Z][\\p{L}'-]+)*)");
	private static final String[][] EVENT_ACTIONS = {
			{"signed", "write"}, {"wrote", "write"}, {"spoke", "speak"}, {"delivered", "speak"},
			{"addressed", "speak"}, {"read", "speak"}, {"announced", "speak"}, {"marched", "walk"},
			{"walked", "walk"}, {"entered", "walk"}, {"fired", "fire"}, {"defended", "defend"},
			{"attacked", "attack"}, {"sat", "sit"}, {"stood", "stand"}};

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Set<String> models = new LinkedHashSet<>(List.of(MODEL));
	private final AtomicLong ids = new AtomicLong();

	private AIServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/**
	 * Starts the stand-in on the loopback address; port 0 picks a free port.
	 */
	public static AIServiceStandIn start(int port) throws IOException {
		return new AIServiceStandIn(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		AIServiceStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		String root = "http://localhost:" + standIn.port();
		System.out.println("AI service stand-in listening at " + root + ". Start the program with:");
		System.out.println("  -Dcymetix.ai.baseUrl=" + root + "/v1 -Dcymetix.ollama.url=" + root
				+ " -Dcymetix.gemini.baseUrl=" + root + "/v1beta/openai/ -Dcymetix.anthropic.baseUrl=" + root);
	}

	//******************************************************************************************************************
	// Routes
	//******************************************************************************************************************

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
			String method = exchange.getRequestMethod();
			JsonObject body = method.equals("POST") ? readBody(exchange) : JsonValue.EMPTY_JSON_OBJECT;
			// The model lists and Ollama's show and tags routes answer before the key check;
			// OpenAI's own model list, unlike these, refuses a request without a key.
			if (path.equals("/api/tags")) {
				sendJson(exchange, 200, tags());
			} else if (path.equals("/api/show")) {
				sendJson(exchange, 200, show(body));
			} else if (path.endsWith("/models") && method.equals("GET")) {
				sendJson(exchange, 200, modelList());
			} else if (!authorized(exchange)) {
				sendJson(exchange, 401, error("No API key was supplied.", "invalid_api_key"));
			} else if (path.endsWith("/chat/completions") && method.equals("POST")) {
				chatCompletion(exchange, body);
			} else if (path.endsWith("/embeddings") && method.equals("POST")) {
				sendJson(exchange, 200, embeddings(body));
			} else if (path.endsWith("/messages") && method.equals("POST")) {
				anthropicMessage(exchange, body);
			} else {
				sendJson(exchange, 404, error("No route " + method + " " + path + ".", "not_found"));
			}
		} catch (RuntimeException ex) {
			sendJson(exchange, 400, error("Could not read the request: " + ex.getMessage(), "invalid_request"));
		}
	}

	/**
	 * Any non-blank bearer token or x-api-key is accepted unchecked, and Anthropic's required
	 * anthropic-version header is not asked for; the real services reject keys they did not issue.
	 */
	private static boolean authorized(HttpExchange exchange) {
		String bearer = exchange.getRequestHeaders().getFirst("Authorization");
		String apiKey = exchange.getRequestHeaders().getFirst("x-api-key");
		return (bearer != null && bearer.startsWith("Bearer ") && !bearer.substring(7).isBlank())
				|| (apiKey != null && !apiKey.isBlank());
	}

	/**
	 * Entries carry only name and model, while Ollama's tags also give size, digest, modification
	 * time and details.
	 */
	private JsonObject tags() {
		JsonArrayBuilder list = Json.createArrayBuilder();
		for (String model : modelNames()) {
			list.add(Json.createObjectBuilder().add("name", model).add("model", model));
		}
		return Json.createObjectBuilder().add("models", list).build();
	}

	/**
	 * Any model name, even one never listed, gets the same fixed context length of 131072, where
	 * Ollama answers an unknown model with an error and reports much more, such as its template
	 * and details.
	 */
	private JsonObject show(JsonObject body) {
		String model = body.getString("model", MODEL);
		return Json.createObjectBuilder()
				.add("parameters", "num_ctx " + CONTEXT_LENGTH)
				.add("model_info", Json.createObjectBuilder().add(model + ".context_length", CONTEXT_LENGTH))
				.build();
	}

	private JsonObject modelList() {
		JsonArrayBuilder list = Json.createArrayBuilder();
		for (String model : modelNames()) {
			list.add(Json.createObjectBuilder().add("id", model).add("object", "model").add("created", 0)
					.add("owned_by", MODEL));
		}
		return Json.createObjectBuilder().add("object", "list").add("data", list).build();
	}

	private void chatCompletion(HttpExchange exchange, JsonObject body) throws IOException {
		// Any model name is accepted and remembered for the lists, where the real services reject
		// a model they do not serve; sampling options, max_tokens and response_format are never
		// read, so an answer is never cut short and finish_reason is always stop.
		String model = remember(body.getString("model", MODEL));
		List<String> system = new ArrayList<>();
		List<String> user = new ArrayList<>();
		readMessages(body.getJsonArray("messages"), system, user);
		String answer = answer(String.join("\n", system), user);
		String id = "chatcmpl-" + ids.incrementAndGet();
		long created = System.currentTimeMillis() / 1000;
		if (body.getBoolean("stream", false)) {
			startEventStream(exchange);
			// Every chunk repeats the assistant role and carries one word with its trailing
			// spaces; stream_options is ignored, so no usage chunk is sent as OpenAI does when
			// include_usage is set.
			for (String piece : pieces(answer)) {
				sendEvent(exchange, null, chunk(id, created, model,
						Json.createObjectBuilder().add("role", "assistant").add("content", piece), JsonValue.NULL));
			}
			sendEvent(exchange, null, chunk(id, created, model, Json.createObjectBuilder(), Json.createValue("stop")));
			sendEvent(exchange, null, "[DONE]");
			return;
		}
		JsonObject message = Json.createObjectBuilder().add("role", "assistant").add("content", answer)
				.addNull("refusal").build();
		sendJson(exchange, 200, Json.createObjectBuilder()
				.add("id", id).add("object", "chat.completion").add("created", created).add("model", model)
				.add("choices", Json.createArrayBuilder().add(Json.createObjectBuilder().add("index", 0)
						.add("message", message).add("finish_reason", "stop").addNull("logprobs")))
				.add("usage", usage(String.join("\n", system) + String.join("\n", user), answer))
				.build());
	}

	private static String chunk(String id, long created, String model, JsonObjectBuilder delta, JsonValue finish) {
		return Json.createObjectBuilder()
				.add("id", id).add("object", "chat.completion.chunk").add("created", created).add("model", model)
				.add("choices", Json.createArrayBuilder().add(Json.createObjectBuilder().add("index", 0)
						.add("delta", delta).add("finish_reason", finish).addNull("logprobs")))
				.build().toString();
	}

	/**
	 * Tokens are counted as words, runs of letters and digits split at everything else, so the
	 * real tokenizers' counts differ; for example "Don't stop." counts as three.
	 */
	private static JsonObject usage(String prompt, String answer) {
		int promptTokens = words(prompt).size();
		int completionTokens = words(answer).size();
		return Json.createObjectBuilder().add("prompt_tokens", promptTokens).add("completion_tokens", completionTokens)
				.add("total_tokens", promptTokens + completionTokens).build();
	}

	/**
	 * The vectors come from embed's hashing, always 256 long whatever the model; the dimensions
	 * and encoding_format options are not read, so a request for base64 still gets plain numbers.
	 */
	private JsonObject embeddings(JsonObject body) {
		String model = remember(body.getString("model", MODEL));
		List<String> inputs = new ArrayList<>();
		JsonValue input = body.get("input");
		if (input instanceof JsonString text) {
			inputs.add(text.getString());
		} else if (input instanceof JsonArray array) {
			array.forEach(value -> inputs.add(value instanceof JsonString text ? text.getString() : value.toString()));
		}
		JsonArrayBuilder data = Json.createArrayBuilder();
		int tokens = 0;
		for (int i = 0; i < inputs.size(); i++) {
			JsonArrayBuilder vector = Json.createArrayBuilder();
			for (double value : embed(inputs.get(i))) {
				vector.add(value);
			}
			data.add(Json.createObjectBuilder().add("object", "embedding").add("index", i).add("embedding", vector));
			tokens += words(inputs.get(i)).size();
		}
		return Json.createObjectBuilder().add("object", "list").add("data", data).add("model", model)
				.add("usage", Json.createObjectBuilder().add("prompt_tokens", tokens).add("total_tokens", tokens))
				.build();
	}

	private void anthropicMessage(HttpExchange exchange, JsonObject body) throws IOException {
		String model = remember(body.getString("model", MODEL));
		List<String> system = new ArrayList<>();
		List<String> user = new ArrayList<>();
		JsonValue systemValue = body.get("system");
		if (systemValue != null) {
			system.add(text(systemValue));
		}
		readMessages(body.getJsonArray("messages"), system, user);
		String answer = answer(String.join("\n", system), user);
		int inputTokens = words(String.join("\n", system) + String.join("\n", user)).size();
		int outputTokens = words(answer).size();
		String id = "msg_" + ids.incrementAndGet();
		if (body.getBoolean("stream", false)) {
			startEventStream(exchange);
			sendEvent(exchange, "message_start", Json.createObjectBuilder().add("type", "message_start")
					.add("message", anthropicMessage(id, model, Json.createArrayBuilder(), JsonValue.NULL, inputTokens, 0))
					.build().toString());
			sendEvent(exchange, "content_block_start", Json.createObjectBuilder().add("type", "content_block_start")
					.add("index", 0).add("content_block", textBlock("")).build().toString());
			for (String piece : pieces(answer)) {
				sendEvent(exchange, "content_block_delta", Json.createObjectBuilder().add("type", "content_block_delta")
						.add("index", 0).add("delta", Json.createObjectBuilder().add("type", "text_delta").add("text", piece))
						.build().toString());
			}
			sendEvent(exchange, "content_block_stop", Json.createObjectBuilder().add("type", "content_block_stop")
					.add("index", 0).build().toString());
			sendEvent(exchange, "message_delta", Json.createObjectBuilder().add("type", "message_delta")
					.add("delta", Json.createObjectBuilder().add("stop_reason", "end_turn").addNull("stop_sequence"))
					.add("usage", anthropicUsage(inputTokens, outputTokens)).build().toString());
			sendEvent(exchange, "message_stop", Json.createObjectBuilder().add("type", "message_stop").build().toString());
			return;
		}
		sendJson(exchange, 200, anthropicMessage(id, model, Json.createArrayBuilder().add(textBlock(answer)),
				Json.createValue("end_turn"), inputTokens, outputTokens));
	}

	private static JsonObject anthropicMessage(String id, String model, JsonArrayBuilder content, JsonValue stopReason,
			int inputTokens, int outputTokens) {
		return Json.createObjectBuilder().add("id", id).add("type", "message").add("role", "assistant")
				.add("model", model).add("content", content).add("stop_reason", stopReason).addNull("stop_sequence")
				.addNull("container").add("usage", anthropicUsage(inputTokens, outputTokens)).build();
	}

	private static JsonObjectBuilder textBlock(String text) {
		return Json.createObjectBuilder().add("type", "text").add("text", text).addNull("citations");
	}

	private static JsonObjectBuilder anthropicUsage(int inputTokens, int outputTokens) {
		return Json.createObjectBuilder().add("input_tokens", inputTokens).add("output_tokens", outputTokens)
				.addNull("cache_creation_input_tokens").addNull("cache_read_input_tokens").addNull("cache_creation")
				.addNull("server_tool_use").addNull("service_tier");
	}

	//******************************************************************************************************************
	// Answers derived from the request
	//******************************************************************************************************************

	/**
	 * Chooses the shape the instructions ask for and fills it from the supplied text: scene
	 * attendees, location records, chat dialog, a question's JSON template, or plain text.
	 */
	static String answer(String instructions, List<String> user) {
		// The branch is picked from keywords, not from response_format: instructions holding
		// "aboutEvent" in quotes always get scene attendees, and a last user message holding "JSON
		// structure:" gets that template filled, where a real model would follow the instructions.
		String last = user.isEmpty() ? "" : user.getLast();
		String supplied = String.join("\n\n", user);
		if (instructions.contains("\"aboutEvent\"")) {
			return sceneAttendees(last);
		}
		if (instructions.contains("targetType")) {
			return locationRecords(last, supplied);
		}
		if (instructions.contains("followups") && instructions.contains("question")) {
			return dialog(last, supplied);
		}
		int template = last.indexOf("JSON structure:");
		if (template >= 0) {
			return fillTemplate(last.substring(template + "JSON structure:".length()),
					String.join("\n\n", user.subList(0, user.size() - 1)));
		}
		if (instructions.contains("JSON")) {
			List<String> data = sentences(String.join("\n\n", user.subList(0, Math.max(0, user.size() - 1))));
			return Json.createObjectBuilder().add("answer", data.isEmpty() ? last : data.getFirst()).build().toString();
		}
		List<String> asked = sentences(last);
		return "You asked: " + (asked.isEmpty() ? "nothing" : asked.getLast());
	}

	private static String sceneAttendees(String request) {
		String scene = lineValue(request, "Scene name:");
		int start = request.indexOf("Source passage:");
		String passage = start < 0 ? request : request.substring(start + "Source passage:".length());
		Set<String> sceneWords = new LinkedHashSet<>(words(scene));
		boolean about = !sceneWords.isEmpty() && words(passage).containsAll(sceneWords);
		JsonArrayBuilder people = Json.createArrayBuilder();
		Set<String> seen = new LinkedHashSet<>();
		if (about) {
			for (String sentence : sentences(passage)) {
				for (String name : names(sentence)) {
					if (!scene.contains(name) && seen.add(name)) {
						people.add(Json.createObjectBuilder().add("name", name).add("eventAction", action(sentence, name))
								.add("evidence", sentence));
					}
				}
			}
		}
		return Json.createObjectBuilder().add("aboutEvent", about)
				.add("reason", about ? "The passage names every word of \"" + scene + "\"."
						: "The passage does not name \"" + scene + "\".")
				.add("people", people).build().toString();
	}

	private static String action(String sentence, String name) {
		String after = sentence.substring(sentence.indexOf(name) + name.length()).toLowerCase(Locale.ROOT);
		List<String> following = words(after);
		for (String word : following.subList(0, Math.min(3, following.size()))) {
			for (String[] action : EVENT_ACTIONS) {
				if (word.equals(action[0])) {
					return action[1];
				}
			}
		}
		return "unknown";
	}

	private static String locationRecords(String request, String supplied) {
		String subject = subjectAfterFor(request);
		JsonArrayBuilder records = Json.createArrayBuilder();
		for (String sentence : sentences(supplied)) {
			Matcher claim = LOCATION_CLAIM.matcher(sentence);
			if (!claim.find()) {
				continue;
			}
			String relation = switch (claim.group(1)) {
				case "born" -> "bornAt";
				case "died" -> "diedAt";
				case "lived", "resided", "moved" -> "residedAt";
				case "studied" -> "studiedAt";
				case "stationed" -> "stationedAt";
				case "imprisoned" -> "imprisonedAt";
				case "arrived" -> "arrivedAt";
				case "departed" -> "departedFrom";
				default -> "presentAt";
			};
			JsonObjectBuilder record = Json.createObjectBuilder().add("subject", subject).add("relation", relation)
					.add("target", claim.group(2)).add("targetType", "place");
			Matcher year = YEAR.matcher(sentence);
			if (year.find()) {
				record.add("date", year.group(1)).add("datePrecision", "year");
			}
			records.add(record.add("evidence", sentence));
		}
		return records.build().toString();
	}

	/**
	 * One primary question per supplied sentence (at most ten), each with the next sentence as
	 * its follow-up, answered by quoting the sentence as the evidence.
	 */
	private static String dialog(String request, String supplied) {
		String subject = subjectAfterFor(request);
		Matcher date = ISO_DATE.matcher(request);
		JsonValue askFrom = date.find() ? Json.createValue(date.group()) : JsonValue.NULL;
		String citation = lineValue(supplied, "Source:");
		// The request's own first paragraph asks; the rest of it and the attachments inform.
		int context = request.indexOf("\n\n");
		String informing = supplied.substring(0, supplied.length() - request.length())
				+ (context < 0 ? "" : request.substring(context));
		List<String> evidence = new ArrayList<>();
		for (String sentence : sentences(informing)) {
			if (sentence.length() >= 20 && !sentence.endsWith(":") && !sentence.contains("{") && !sentence.contains("\"")
					&& !sentence.startsWith("Source:") && !sentence.startsWith("Reference information")) {
				evidence.add(sentence);
			}
		}
		JsonArrayBuilder dialog = Json.createArrayBuilder();
		if (evidence.isEmpty()) {
			dialog.add(entry("Who are you?", "I am " + subject + ".", askFrom, "", "", Json.createArrayBuilder()));
		}
		for (int i = 0; i < Math.min(10, evidence.size()); i++) {
			String sentence = evidence.get(i);
			JsonArrayBuilder followups = Json.createArrayBuilder();
			if (i + 1 < evidence.size()) {
				String next = evidence.get(i + 1);
				followups.add(entry("And what about " + topic(next, subject) + "?", next, askFrom, next, citation, null));
			}
			dialog.add(entry("What can you tell me about " + topic(sentence, subject) + "?", sentence, askFrom, sentence,
					citation, followups));
		}
		return dialog.build().toString();
	}

	private static JsonObjectBuilder entry(String question, String response, JsonValue askFrom, String evidence,
			String citation, JsonArrayBuilder followups) {
		JsonObjectBuilder entry = Json.createObjectBuilder().add("question", question).add("response", response)
				.add("ask_from", askFrom).addNull("ask_until").addNull("event_action").addNull("artifact")
				.add("evidence", evidence)
				.add("confidence", evidence.isEmpty() ? "inferred" : "directly supported by source")
				.add("citations", citation.isEmpty() ? Json.createArrayBuilder() : Json.createArrayBuilder().add(citation))
				.add("source_objects", Json.createArrayBuilder());
		return followups == null ? entry : entry.add("followups", followups);
	}

	/** The first capitalized phrase of the sentence that is not the subject nor a pronoun or article. */
	private static String topic(String sentence, String subject) {
		Matcher phrase = PHRASE.matcher(sentence);
		while (phrase.find()) {
			String found = phrase.group();
			if (!subject.contains(found) && !found.contains(subject) && !SENTENCE_STARTS.contains(found)
					&& !PRONOUNS.contains(found)) {
				return found;
			}
		}
		List<String> words = List.of(sentence.replaceAll("[.!?]+$", "").split("\\s+"));
		return String.join(" ", words.subList(0, Math.min(4, words.size())));
	}

	/**
	 * Each string member of the template is answered from the supplied text: a date for a member
	 * about dates, a proper name for one about names or subjects, else the first sentence. Other
	 * members are returned as given.
	 */
	private static String fillTemplate(String templateText, String supplied) {
		JsonObject template;
		int start = templateText.indexOf('{');
		try (JsonReader reader = Json.createReader(new StringReader(start < 0 ? "{}" : templateText.substring(start)))) {
			template = reader.readObject();
		}
		List<String> sentences = sentences(supplied);
		List<String> names = names(supplied);
		Matcher iso = ISO_DATE.matcher(supplied);
		Matcher year = YEAR.matcher(supplied);
		String date = iso.find() ? iso.group() : year.find() ? (year.group(2) == null ? "" : "-") + year.group(1) : "";
		JsonObjectBuilder answer = Json.createObjectBuilder();
		template.forEach((key, value) -> {
			if (!(value instanceof JsonString description)) {
				answer.add(key, value);
				return;
			}
			String about = (key + " " + description.getString()).toLowerCase(Locale.ROOT);
			if (about.contains("date") || about.contains("year")) {
				answer.add(key, date);
			} else if ((about.contains("name") || about.contains("subject")) && !names.isEmpty()) {
				answer.add(key, names.getFirst());
			} else {
				answer.add(key, sentences.isEmpty() ? "" : sentences.getFirst());
			}
		});
		return answer.build().toString();
	}

	//******************************************************************************************************************
	// Text helpers
	//******************************************************************************************************************

	private static List<String> sentences(String text) {
		List<String> sentences = new ArrayList<>();
		for (String paragraph : text.split("\\n\\s*\\n|\\n")) {
			for (String sentence : SENTENCE_END.split(paragraph.trim())) {
				if (!sentence.isBlank()) {
					sentences.add(sentence.trim());
				}
			}
		}
		return sentences;
	}

	private static List<String> names(String text) {
		List<String> names = new ArrayList<>();
		Matcher matcher = PROPER_NAME.matcher(text);
		while (matcher.find()) {
			String name = matcher.group();
			String first = name.substring(0, name.indexOf(' '));
			if (SENTENCE_STARTS.contains(first)) {
				name = name.substring(first.length()).trim();
			}
			if (name.contains(" ") && !names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	/** The words after the first " for " of the request's first line, up to "?", "." or " on ". */
	private static String subjectAfterFor(String request) {
		String first = request.strip().split("\\R", 2)[0];
		int start = first.indexOf(" for ");
		String subject = start < 0 ? first : first.substring(start + 5);
		return subject.replaceAll("(\\s+on\\s.*)?[?.]\\s*$", "").trim();
	}

	private static String lineValue(String text, String label) {
		for (String line : text.split("\\R")) {
			if (line.trim().startsWith(label)) {
				return line.trim().substring(label.length()).trim();
			}
		}
		return "";
	}

	/** Words with the spaces that follow them, so that the pieces join back to the answer. */
	private static List<String> pieces(String answer) {
		List<String> pieces = new ArrayList<>();
		Matcher matcher = Pattern.compile("\\S+\\s*").matcher(answer);
		while (matcher.find()) {
			pieces.add(matcher.group());
		}
		return pieces;
	}

	/**
	 * A unit vector of hashed features: each lower-case word and each of its letter trigrams adds
	 * +1 or -1 at a hashed position, so texts that share words or word stems lie closer together.
	 */
	static double[] embed(String text) {
		double[] vector = new double[EMBEDDING_DIMENSIONS];
		for (String word : words(text)) {
			List<String> features = new ArrayList<>(List.of("w:" + word));
			String padded = "^" + word + "$";
			for (int i = 0; i + 3 <= padded.length(); i++) {
				features.add("t:" + padded.substring(i, i + 3));
			}
			for (String feature : features) {
				// Features come from hashing, so unlike a trained embedding model, similar meaning
				// in different words scores low; a word of n letters gives one word feature and n
				// trigrams, for example "cat" gives ^ca, cat and at$.
				int hash = feature.hashCode() * 0x9E3779B1;
				vector[Math.floorMod(hash, EMBEDDING_DIMENSIONS)] += (hash >>> 31) == 0 ? 1 : -1;
			}
		}
		double length = 0;
		for (double value : vector) {
			length += value * value;
		}
		length = Math.sqrt(length);
		for (int i = 0; i < vector.length && length > 0; i++) {
			vector[i] /= length;
		}
		return vector;
	}

	//******************************************************************************************************************
	// Request and response plumbing
	//******************************************************************************************************************

	private static void readMessages(JsonArray messages, List<String> system, List<String> user) {
		if (messages == null) {
			return;
		}
		for (JsonValue value : messages) {
			JsonObject message = value.asJsonObject();
			String role = message.getString("role", "user");
			String text = text(message.get("content"));
			// A message without a role counts as the user's; assistant and tool turns are dropped,
			// so earlier replies never shape the next answer as they would for a real model.
			if (role.equals("system") || role.equals("developer")) {
				system.add(text);
			} else if (role.equals("user")) {
				user.add(text);
			}
		}
	}

	/** Message content as text: a string, or the text parts of an array of content blocks. */
	private static String text(JsonValue content) {
		if (content instanceof JsonString text) {
			return text.getString();
		}
		StringBuilder text = new StringBuilder();
		if (content instanceof JsonArray parts) {
			for (JsonValue part : parts) {
				// Image, tool-use and other non-text blocks add nothing.
				if (part instanceof JsonObject block && block.get("text") instanceof JsonString partText) {
					text.append(text.isEmpty() ? "" : "\n").append(partText.getString());
				}
			}
		}
		return text.toString();
	}

	private synchronized String remember(String model) {
		models.add(model);
		return model;
	}

	private synchronized List<String> modelNames() {
		return List.copyOf(models);
	}

	private static JsonObject readBody(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (body.isBlank()) {
			return JsonValue.EMPTY_JSON_OBJECT;
		}
		try (JsonReader reader = Json.createReader(new StringReader(body))) {
			return reader.readObject();
		}
	}

	/**
	 * Every error uses OpenAI's shape, also on Anthropic's messages route, where Anthropic itself
	 * wraps errors as type error with an inner error type such as authentication_error.
	 */
	private static JsonObject error(String message, String code) {
		return Json.createObjectBuilder().add("error", Json.createObjectBuilder().add("message", message)
				.add("type", "invalid_request_error").add("code", code)).build();
	}

	private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void startEventStream(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
		exchange.sendResponseHeaders(200, 0);
	}

	private static void sendEvent(HttpExchange exchange, String event, String data) throws IOException {
		OutputStream out = exchange.getResponseBody();
		out.write(((event == null ? "" : "event: " + event + "\n") + "data: " + data + "\n\n")
				.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
