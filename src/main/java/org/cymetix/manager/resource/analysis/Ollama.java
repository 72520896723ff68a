/*
 * Adapts the OpenAI-compatible provider base to a local Ollama server: the client targets the
 * server's /v1 path with a fixed key, zero price, 30-minute timeouts and no client retries, and
 * each analysis is wrapped in the cooling throttle. The model comes from the Llama preferences,
 * else the first configured model, else "llama3.2". A model's context size is fetched from
 * /api/show once per trimmed name and cached. It is read from num_ctx in the parameters text, then
 * from any context_length key under model_info, else 128000.
 */
package org.cymetix.manager.resource.analysis;

import com.openai.client.okhttp.OpenAIOkHttpClient;
import com.openai.errors.OpenAIIoException;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.NumberPolicy;

public class Ollama extends OpenAI {
	private static final Logger log = Logger.getLogger(Ollama.class.getSimpleName());

	public static final Ollama SERVICE = new Ollama();
	public static final String BASE_URL = System.getProperty("cymetix.ollama.url", "http://localhost:11434") + "/v1";
	public static final String SHOW_ENDPOINT = System.getProperty("cymetix.ollama.url", "http://localhost:11434") + "/api/show";
	private static final int DEFAULT_CONTEXT_BUFFER = 128000;
	/**
	 * Failed lookups also land here as 128000, because queryContextBufferForModel returns the
	 * default instead of throwing, so a model stays at the default until the process restarts.
	 */
	private static final Map<String, Integer> contextBufferCache = new ConcurrentHashMap<>();

	public static String DESCRIPTION_OLLAMA=
	"""
    <html><body>
    Ollama runs locally and exposes an OpenAI-compatible API on your machine.
    <br><br>Running Reality uses the local Ollama endpoint and the model selected in the Llama preferences panel.
""";

	public static final NumberPolicy PreferredModelTemperature =
			new NumberPolicy("PreferredModelTemperature", 0.8f, 0.0f, 2.0f, IOUtilities.getPreferences(Ollama.class));

	public static String preferredModelName() {
		String preferredModel = Llama.preferredOllamaModel();
		// A null or blank preference falls through to the configured model list.
		if (preferredModel != null && !preferredModel.isBlank())
			return preferredModel;

		Llama.OllamaConfiguration config = Llama.getOllamaConfiguration();
		return config.models().isEmpty() ? "llama3.2" : config.models().getFirst();
	}

	public static int preferredContextBuffer() {
		return contextBufferForModel(preferredModelName());
	}

	public static int contextBufferForModel(String modelName) {
		if (modelName == null || modelName.isBlank())
			return DEFAULT_CONTEXT_BUFFER;
		// Trimming makes " llama3 " and "llama3" share one cache entry; null or blank names never
		// reach the network.
		return contextBufferCache.computeIfAbsent(modelName.trim(), Ollama::queryContextBufferForModel);
	}

	@Override
	protected Logger logger() {
		return log;
	}

	@Override
	protected String providerName() {
		return "Ollama";
	}

	@Override
	protected String accessKeyForClient(String key) {
		return "ollama";
	}

	@Override
	protected Optional<String> baseUrl() {
		return Optional.of(BASE_URL);
	}

	@Override
	protected String modelName() {
		return preferredModelName();
	}

	@Override
	protected double modelTemperature() {
		return PreferredModelTemperature.policy();
	}

	@Override
	protected double pricePerToken() {
		return 0.0;
	}

	@Override
	protected Duration promptTimeout() {
		return Duration.ofMinutes(30);
	}

	@Override
	protected Duration streamingTimeout() {
		return Duration.ofMinutes(30);
	}

	@Override
	protected boolean toleratePartialStreamingFailure(Exception ex, boolean emittedContent) {
		// A mid-stream failure is tolerated only after some content has been emitted, and only for
		// an OpenAI IO failure or an error isTransientFailure accepts.
		return emittedContent && (ex instanceof OpenAIIoException || isTransientFailure(ex));
	}

	@Override
	protected PromptSetMessageType preferredPromptSetMessageType() {
		return PromptSetMessageType.SYSTEM;
	}

	@Override
	protected void beforeAnalysis(Consumer<String> statusListener) throws InterruptedException {
		// The throttle may block here and throw InterruptedException, which propagates to the
		// caller.
		LocalModelCoolingThrottle.beforeAnalysis(providerName(), statusListener);
	}

	@Override
	protected void afterAnalysis() {
		LocalModelCoolingThrottle.afterAnalysis();
	}

	@Override
	protected OpenAIOkHttpClient.Builder createClientBuilder(String key) {
		// Retries are set to zero on top of whatever the base builder configures.
		return super.createClientBuilder(key).maxRetries(0);
	}

	@Override
	protected String embeddingModelName() {
		return preferredModelName();
	}

	private static int queryContextBufferForModel(String modelName) {
		try {
			// A 1-second connect limit and a 3-second request limit make an unreachable server
			// fall back to the default quickly.
			HttpClient client =
					HttpClient.newBuilder()
						.connectTimeout(Duration.ofMillis(1000))
						.build();

			String body = Json.createObjectBuilder().add("model", modelName).build().toString();
			HttpRequest request =
					HttpRequest.newBuilder(URI.create(SHOW_ENDPOINT))
						.timeout(Duration.ofSeconds(3))
						.header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString(body))
						.build();

			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			// A non-2xx status is turned into an exception so the single catch below handles it
			// like any network or parse error.
			if (response.statusCode() < 200 || response.statusCode() >= 300)
				throw new IOException("Ollama returned HTTP " + response.statusCode() + " for /api/show");

			return parseContextBuffer(response.body()).orElse(DEFAULT_CONTEXT_BUFFER);
		} catch (Exception ex) {
			log.fine(() -> "Could not determine Ollama context buffer for [" + modelName + "]: " + ex.getMessage());
			return DEFAULT_CONTEXT_BUFFER;
		}
	}

	private static Optional<Integer> parseContextBuffer(String json) {
		if (json == null || json.isBlank())
			return Optional.empty();

		try (JsonReader reader = Json.createReader(new StringReader(json))) {
			JsonObject root = reader.readObject();

			// The num_ctx value from the parameters text wins over model_info, and a missing
			// parameters field is treated as empty text.
			Optional<Integer> fromParameters = parseNumCtx(root.getString("parameters", ""));
			if (fromParameters.isPresent())
				return fromParameters;

			JsonObject modelInfo = root.getJsonObject("model_info");
			if (modelInfo == null)
				return Optional.empty();

			return findContextLength(modelInfo);
		}
	}

	private static Optional<Integer> parseNumCtx(String parameters) {
		if (parameters == null || parameters.isBlank())
			return Optional.empty();

		// For parameters "stop x\nnum_ctx 8192" the second line splits into ["num_ctx", "8192"]
		// and 8192 is returned. Only the first such line with a value is used, and an unparsable
		// value ends the search empty so model_info is tried instead.
		for (String line : parameters.split("\\R")) {
			String trimmed = line.trim();
			if (!trimmed.startsWith("num_ctx"))
				continue;

			String[] parts = trimmed.split("\\s+");
			if (parts.length < 2)
				continue;

			try {
				return Optional.of(Integer.parseInt(parts[1]));
			} catch (NumberFormatException ex) {
				return Optional.empty();
			}
		}

		return Optional.empty();
	}

	private static Optional<Integer> findContextLength(JsonObject obj) {
		// Depth-first search in key order. A key matches if its lower-cased form contains
		// "context_length", so "llama.context_length": 131072 yields 131072. A matching key with
		// an unusable value does not stop the search.
		for (String key : obj.keySet()) {
			JsonValue value = obj.get(key);

			if (key.toLowerCase().contains("context_length")) {
				Optional<Integer> parsed = toInteger(value);
				if (parsed.isPresent())
					return parsed;
			}

			if (value instanceof JsonObject nested) {
				Optional<Integer> nestedValue = findContextLength(nested);
				if (nestedValue.isPresent())
					return nestedValue;
			}
		}

		return Optional.empty();
	}

	private static Optional<Integer> toInteger(JsonValue value) {
		if (value == null)
			return Optional.empty();

		return switch (value.getValueType()) {
		// JsonNumber.intValue drops any fractional part, so 4096.7 becomes 4096.
		case NUMBER -> Optional.of(((JsonNumber)value).intValue());
		case STRING -> {
			try {
				// Numeric strings such as " 8192 " are trimmed and parsed; other text yields
				// empty.
				yield Optional.of(Integer.parseInt(((JsonString)value).getString().trim()));
			} catch (NumberFormatException ex) {
				yield Optional.empty();
			}
		}
		// Booleans, null, objects and arrays never give a size.
		case TRUE -> Optional.empty();
		case FALSE -> Optional.empty();
		case NULL -> Optional.empty();
		case OBJECT -> Optional.empty();
		case ARRAY -> Optional.empty();
			};
	}
}
