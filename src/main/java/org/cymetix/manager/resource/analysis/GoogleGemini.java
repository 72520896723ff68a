/*
 * Supplies the Gemini specifics to the inherited OpenAI client: an endpoint that a system property
 * can replace, a chat model and price taken from a stored preference, a fixed embedding model and
 * system-message prompts. Everything else, from sending requests to reporting failures, is
 * inherited, so these overrides are the whole of its behaviour.
 */
package org.cymetix.manager.resource.analysis;

import java.util.Optional;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.EnumPolicy;

/**
 * Google Gemini through its OpenAI-compatible endpoint. Requests, retries, failure reporting and
 * embeddings are those of {@link OpenAI}; only the endpoint, the models and their prices differ.
 * The credential is stored under this class's simple name, "GoogleGemini".
 */
public class GoogleGemini extends OpenAI {
	/**
	 * Named by the simple class name and returned by logger(), so inherited code logs under this
	 * provider.
	 */
	private static final Logger log = Logger.getLogger(GoogleGemini.class.getSimpleName());
	/**
	 * Holds this class's stored settings, including the two model preferences below.
	 */
	private static final Preferences prefs = IOUtilities.getPreferences(GoogleGemini.class);

	/**
	 * Shared instance that callers use instead of constructing their own.
	 */
	public static final GoogleGemini SERVICE = new GoogleGemini();
	/**
	 * Read once when the class loads, so changing the property later has no effect on this value.
	 */
	public static final String BASE_URL = System.getProperty("cymetix.gemini.baseUrl", "https://generativelanguage.googleapis.com/v1beta/openai/");

	/**
	 * HTML shown to the user when the API key is asked for.
	 */
	public static String DESCRIPTION_GOOGLEGEMINI =
	"""
    <html><body>
    To use Google Gemini services, you need to enter a Gemini API key. This key is associated with your Google account and the pricing plan for its services.
    <br><br>To learn more, see: <br>
    <a href="https://aistudio.google.com/apikey">https://aistudio.google.com/apikey</a>
""";

	/**
	 * pricePerToken is in USD per input token, as for {@link OpenAI.Model}.
	 */
	public static enum Model {
		/**
		 * Price example: 1.25/1_000_000 is 0.00000125 USD per token, so a 10,000-token input costs
		 * 0.0125 USD.
		 */
		GEMINI25PRO("gemini-2.5-pro", 1.25/1_000_000, 1_048_576),
		GEMINI25FLASH("gemini-2.5-flash", 0.30/1_000_000, 1_048_576),
		GEMINI25FLASHLITE("gemini-2.5-flash-lite", 0.10/1_000_000, 1_048_576);
		public final String modelname;
		public final double pricePerToken;
		public final int contextbuffer;
		private Model(String modelname, double pricePerToken, int contextbuffer) {
			this.modelname = modelname;
			this.pricePerToken = pricePerToken;
			this.contextbuffer = contextbuffer;
		}
		@Override
		public String toString() {
			// Returns the identifier sent to the API rather than the constant's name.
			return modelname;
		}
	}

	public static enum ImageModel {
		GEMINI25FLASHIMAGE("gemini-2.5-flash-image"),
		IMAGEN4("imagen-4.0-generate-001");
		public final String modelname;
		private ImageModel(String modelname) {
			this.modelname = modelname;
		}
		@Override
		public String toString() {
			return modelname;
		}
	}

	/**
	 * Defaults to GEMINI25FLASH when nothing has been stored under "PreferredModelVersion".
	 */
	public static final EnumPolicy<Model> PreferredModelVersion =
			new EnumPolicy<>("PreferredModelVersion", Model.class, Model.GEMINI25FLASH, prefs);
	public static final EnumPolicy<ImageModel> PreferredImageModelVersion =
			new EnumPolicy<>("PreferredImageModelVersion", ImageModel.class, ImageModel.GEMINI25FLASHIMAGE, prefs);

	@Override
	protected Logger logger() {
		return log;
	}

	@Override
	protected String providerName() {
		return "Google Gemini";
	}

	@Override
	protected Optional<String> baseUrl() {
		return Optional.of(BASE_URL);
	}

	@Override
	protected String modelName() {
		// The preference is read on every call, so a changed choice applies to the next request.
		return PreferredModelVersion.policy().modelname;
	}

	@Override
	protected double pricePerToken() {
		return PreferredModelVersion.policy().pricePerToken;
	}

	@Override
	protected String embeddingModelName() {
		// Unlike the chat model, the embedding model is fixed and has no preference.
		return "gemini-embedding-001";
	}

	@Override
	protected PromptSetMessageType preferredPromptSetMessageType() {
		// Prompt sets are sent as system messages for this provider.
		return PromptSetMessageType.SYSTEM;
	}
}
