/*
 * Answers questions and free-form prompts with a causal language model that DJL loads locally onto
 * the CPU, and separately checks whether a local Ollama service is present. Each analyze call
 * builds a plain-text prompt and hands it to generate. generate waits on
 * LocalModelCoolingThrottle, reuses or loads the model and tokenizer, runs greedy decoding and
 * strips an echoed prompt from the output. The model and tokenizer sit in static fields that every
 * caller shares, and they are replaced only when the preferred Model changes.
 * getOllamaConfiguration is independent of generation: it looks for an ollama executable and asks
 * the tags endpoint for the installed model names.
 */
package org.cymetix.manager.resource.analysis;

import ai.djl.Device;
import ai.djl.MalformedModelException;
import ai.djl.huggingface.tokenizers.Encoding;
import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer;
import ai.djl.inference.Predictor;
import ai.djl.modality.nlp.generate.CausalLMOutput;
import ai.djl.modality.nlp.generate.SearchConfig;
import ai.djl.modality.nlp.generate.TextGenerator;
import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.NDManager;
import ai.djl.pytorch.zoo.nlp.textgeneration.PtGptTranslatorFactory;
import ai.djl.repository.zoo.Criteria;
import ai.djl.repository.zoo.ModelNotFoundException;
import ai.djl.repository.zoo.ZooModel;
import ai.djl.training.util.ProgressBar;
import ai.djl.translate.TranslateException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.util.EnumPolicy;
import org.cymetix.manager.resource.parse.llm.Answer;
import org.cymetix.manager.resource.parse.llm.Attachment;
import org.cymetix.manager.resource.parse.llm.PromptSet;
import org.cymetix.manager.resource.parse.llm.Question;

/**
 * SERVICE is the shared instance; all loaded state lives in static fields, so separate instances
 * would still share one model and one tokenizer.
 */
public class Llama implements AIService.AITextService {
    private static final Logger log = Logger.getLogger(Llama.class.getSimpleName());
    private static final Preferences prefs = IOUtilities.getPreferences(Llama.class);

    public static final Llama SERVICE = new Llama();
    public static final String PATH = "addons/machinelearning/llama/";
    /**
     * The base URL is read from the system property cymetix.ollama.url once, when the class
     * initialises, and defaults to port 11434 on localhost; the /api/tags path is then appended to
     * it.
     */
    public static final String OLLAMA_TAGS_ENDPOINT = System.getProperty("cymetix.ollama.url", "http://localhost:11434") + "/api/tags";

    /**
     * Holds the cached model together with the Model constant it was built for (loadedModel);
     * loadModel replaces both together and closes the previous model.
     */
    private static ZooModel<NDList, CausalLMOutput> model = null;
    /**
     * Holds the cached tokenizer together with tokenizerModel, its matching Model constant;
     * loadTokenizer replaces the pair and closes the old tokenizer.
     */
    private static HuggingFaceTokenizer tokenizer = null;
    private static Model loadedModel = null;
    private static Model tokenizerModel = null;

    /**
     * Each constant gives the folder and display name, a price that is 0.0 for every constant, the
     * context limit, the Hugging Face tokenizer id used when no local bundle exists, and the
     * kvDim, attention-head and layer counts passed to the PyTorch GPT translator.
     */
    public enum Model {

        LLAMA33_70B("llama-3.3-70b-instruct",   0.0, 131072, "meta-llama/Llama-3.3-70B-Instruct", 128, 64, 80),
        LLAMA31_8B("llama-3.1-8b-instruct",     0.0, 131072, "meta-llama/Llama-3.1-8B-Instruct", 128, 32, 32),
        LLAMA32_3B("llama-3.2-3b-instruct",    0.0, 131072, "meta-llama/Llama-3.2-3B-Instruct", 128, 24, 28);

        public final String modelname;
        public final double pricePerToken;
        /**
         * This is the upper bound on sequence length; generate takes the smaller of this value and
         * the prompt length plus 1024.
         */
        public final int contextbuffer;
        public final String tokenizerId;
        public final long kvDim;
        public final int numAttentionHeads;
        public final int numLayers;

        Model(String modelname, double pricePerToken, int contextbuffer, String tokenizerId, long kvDim, int numAttentionHeads, int numLayers) {
            this.modelname = modelname;
            this.pricePerToken = pricePerToken;
            this.contextbuffer = contextbuffer;
            this.tokenizerId = tokenizerId;
            this.kvDim = kvDim;
            this.numAttentionHeads = numAttentionHeads;
            this.numLayers = numLayers;
        }

        @Override
        public String toString() {
            return modelname;
        }
    };

    /**
     * The choice of Model is persisted in preferences and defaults to LLAMA31_8B; generate reads
     * it on every call, so a change takes effect on the next generation by loading the other
     * model.
     */
    public static final EnumPolicy<Model> PreferredModelVersion = new EnumPolicy<>("PreferredModelVersion", Model.class, Model.LLAMA31_8B, prefs);

    public enum OllamaStatus {
        NOT_INSTALLED("Not installed"),
        INSTALLED("Installed"),
        INSTALLED_AND_CONNECTED("Installed and connected");

        private final String label;

        OllamaStatus(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The models list is empty in every case where the tags endpoint did not answer.
     */
    public record OllamaConfiguration(OllamaStatus status, List<String> models) {
    }

    /**
     * Each question gets its own prompt and its own generate call, so each one passes through the
     * cooling throttle separately. A question that fails or yields blank output is left out, so
     * the list can be shorter than questions; it keeps their order.
     */
    @Override
    public List<Answer> analyze(String text, Name name, List<? extends Question> questions, String accesskey, Consumer<String> statusListener) {
        ArrayList<Answer> answers = new ArrayList<>();
        // A null listener is replaced by a no-op, so generate and the catch block can call accept
        // without checking.
        if (statusListener == null) statusListener = s -> {};

        for (Question question : questions) {
            try {
                String prompt = buildStructuredQuestionPrompt(text, name, question);
                Optional<String> answer = generate(prompt, statusListener);
                if (answer.isPresent()) answers.add(new Answer(question, answer.get()));
            } catch (Exception ex) {
                log.warning(ex.getMessage());
                statusListener.accept("Local Llama could not answer one of the questions.");
            }
        }

        return answers;
    }

    @Override
    public Optional<Answer> analyze(String text, Name name, Question question, String accesskey, Consumer<String> statusListener) {
        // The result is empty when generation failed or produced blank text.
        return analyze(text, name, List.of(question), accesskey, statusListener).stream().findFirst();
    }

    @Override
    public Optional<String> analyze(String text, PromptSet promptset, List<? extends Attachment> attachments, String accesskey, Consumer<String> statusListener) {
        if (statusListener == null) statusListener = s -> {};

        try {
            return generate(buildPromptSetPrompt(text, promptset, attachments), statusListener);
        } catch (Exception ex) {
            log.warning(ex.getMessage());
            statusListener.accept("Local Llama could not complete this prompt.");
            return Optional.empty();
        }
    }

    @Override
    public List<Double> embeddingvector(String s, String accesskey, Consumer<String> statusListener) {
        if (statusListener != null) statusListener.accept("Local Llama embeddings are not yet implemented.");
        log.info("Llama embedding skeleton invoked.");
        return List.of();
    }

    /**
     * An empty string means that no Ollama model has been chosen.
     */
    public static String preferredOllamaModel() {
        return prefs.get("PreferredOllamaModel", "").trim();
    }

    public static void preferredOllamaModel(String modelName) {
        // A null or blank name removes the key, so the getter returns an empty string again.
        if (modelName == null || modelName.isBlank()) prefs.remove("PreferredOllamaModel");
        else prefs.put("PreferredOllamaModel", modelName.trim());
    }

    /**
     * Any 2xx answer from the tags endpoint reports INSTALLED_AND_CONNECTED, even when no
     * executable was found. Otherwise the status reflects only the executable search, and the
     * model list is empty.
     */
    public static OllamaConfiguration getOllamaConfiguration() {
        boolean installed = isOllamaInstalled();

        try {
            List<String> models = fetchOllamaModels();
            return new OllamaConfiguration(OllamaStatus.INSTALLED_AND_CONNECTED, models);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that the HTTP client cleared, so callers can still see
            // the interruption.
            Thread.currentThread().interrupt();
            log.fine(() -> "Ollama API query interrupted: " + ex.getMessage());
            return new OllamaConfiguration(installed ? OllamaStatus.INSTALLED : OllamaStatus.NOT_INSTALLED, List.of());
        } catch (Exception ex) {
            log.fine(() -> "Ollama API is unavailable: " + ex.getMessage());
            return new OllamaConfiguration(installed ? OllamaStatus.INSTALLED : OllamaStatus.NOT_INSTALLED, List.of());
        }
    }

    /**
     * A null or blank prompt returns empty before the throttle is entered. The Model is read once
     * here, so the model and the tokenizer loaded below always belong to the same constant.
     */
    private Optional<String> generate(String prompt, Consumer<String> statusListener) throws IOException, ModelNotFoundException, MalformedModelException, TranslateException {
        if (prompt == null || prompt.isBlank()) return Optional.empty();

        // This flag becomes true only after beforeAnalysis returns. The finally block therefore
        // releases the throttle only when this call holds it; an interrupted wait does not call
        // afterAnalysis.
        boolean analysisStarted = false;
        Model selectedModel = PreferredModelVersion.policy();
        try {
            LocalModelCoolingThrottle.beforeAnalysis("Local Llama", statusListener);
            analysisStarted = true;
            statusListener.accept("Loading local Llama model...");
            // Loading can take a long time or download files, and the throttle stays held for the
            // whole load.
            ZooModel<NDList, CausalLMOutput> zooModel = loadModel(selectedModel);

            try (Predictor<NDList, CausalLMOutput> predictor = zooModel.newPredictor();
                 NDManager manager = zooModel.getNDManager().newSubManager()) {
                HuggingFaceTokenizer localTokenizer = loadTokenizer(selectedModel);
                Encoding encoding = localTokenizer.encode(prompt);
                // expandDims(0) adds the batch dimension, so n prompt ids become an array of shape
                // (1, n).
                NDArray inputIds = manager.create(encoding.getIds()).expandDims(0);

                SearchConfig config = new SearchConfig();
                // Caps the sequence at the prompt length plus 1024 without passing contextbuffer.
                // For example, a 500-token prompt gives min(131072, 1524) = 1524.
                config.setMaxSeqLength(Math.min(selectedModel.contextbuffer, encoding.getIds().length + 1024));
                // The same id is used both for padding and as the end-of-sequence id below.
                long eosTokenId = resolveEosTokenId(localTokenizer, encoding);
                config.setPadTokenId(eosTokenId);
                config.setSuffixPadding(true);
                setEosTokenId(config, eosTokenId);

                statusListener.accept("Generating with local Llama...");
                // Greedy decoding picks the most likely token at each step, so the same prompt
                // gives the same output.
                TextGenerator generator = new TextGenerator(predictor, "greedy", config);
                NDArray outputIds = generator.generate(inputIds);
                // Passing true to decode drops special tokens, such as the end marker, from the
                // returned text.
                String output = localTokenizer.decode(outputIds.toLongArray(), true).trim();
                // The decoded sequence may echo the prompt before the generated text
                if (output.startsWith(prompt)) output = output.substring(prompt.length()).trim();
                return output.isBlank() ? Optional.empty() : Optional.of(output);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Local Llama was interrupted while waiting for the cooling pause.", ex);
        } finally {
            if (analysisStarted) LocalModelCoolingThrottle.afterAnalysis();
        }
    }

    /**
     * The class-level lock makes concurrent callers wait while a model loads. The cached model is
     * returned only when it was built for the same Model constant.
     */
    private static synchronized ZooModel<NDList, CausalLMOutput> loadModel(Model desiredModel)
            throws IOException, ModelNotFoundException, MalformedModelException {
        if (model != null && loadedModel == desiredModel) return model;

        Path localBundlePath = resolveLocalBundlePath(desiredModel);
        // The key is built from the constant name, for example Llama.LLAMA31_8B.modelUrl.
        String configuredUrl = prefs.get("Llama." + desiredModel.name() + ".modelUrl", "").trim();
        Criteria.Builder<NDList, CausalLMOutput> builder = Criteria.builder()
                .setTypes(NDList.class, CausalLMOutput.class)
                .optEngine("PyTorch")
                .optDevice(Device.cpu())
                .optTranslatorFactory(new PtGptTranslatorFactory())
                .optArgument("kvDim", desiredModel.kvDim)
                .optArgument("numAttentionHeads", desiredModel.numAttentionHeads)
                .optArgument("numLayers", desiredModel.numLayers)
                .optProgress(new ProgressBar());

        // An installed local bundle takes precedence over a configured URL; when there is neither,
        // an IOException is thrown that names the missing key.
        if (localBundlePath != null) {
            builder.optModelPath(localBundlePath);
        } else if (!configuredUrl.isBlank()) {
            builder.optModelUrls(configuredUrl);
        } else {
            throw new IOException("No local Llama model bundle was found for " + desiredModel.modelname
                    + " and no download URL is configured in preferences key Llama."
                    + desiredModel.name() + ".modelUrl");
        }

        // The new model is built before the old one is closed, so a failed load leaves the
        // previous cached model in place and still usable.
        ZooModel<NDList, CausalLMOutput> newModel = builder.build().loadModel();
        if (model != null) model.close();
        model = newModel;
        loadedModel = desiredModel;
        return model;
    }

    /**
     * A bundle path that points to a .pt file is replaced by its parent folder, so the tokenizer
     * files are read from beside the model file. Without a bundle, the tokenizer is loaded by
     * tokenizerId at revision main.
     */
    private static synchronized HuggingFaceTokenizer loadTokenizer(Model desiredModel) throws IOException {
        if (tokenizer != null && tokenizerModel == desiredModel) return tokenizer;
        HuggingFaceTokenizer oldTokenizer = tokenizer;

        Path localBundlePath = resolveLocalBundlePath(desiredModel);
        if (localBundlePath != null) {
            tokenizer = HuggingFaceTokenizer.newInstance(Files.isDirectory(localBundlePath)
                    ? localBundlePath : localBundlePath.getParent());
        } else {
            tokenizer = HuggingFaceTokenizer.newInstance(desiredModel.tokenizerId, Map.of("revision", "main"));
        }
        tokenizerModel = desiredModel;
        // The old tokenizer is closed only after its replacement exists, so a failing newInstance
        // leaves the previous pair untouched.
        if (oldTokenizer != null) oldTokenizer.close();

        return tokenizer;
    }

    /**
     * Returns the model file of the installed bundle, the bundle folder if it holds no .pt file,
     * or null if the bundle folder is missing.
     */
    private static Path resolveLocalBundlePath(Model desiredModel) throws IOException {
        // The folder is PATH plus the model name, for example
        // addons/machinelearning/llama/llama-3.1-8b-instruct/.
        Path modelDirectory = new InstalledFile(PATH + desiredModel.modelname + "/").toFile().toPath();
        if (!Files.isDirectory(modelDirectory)) return null;
        // The search order is model.pt, then traced_model.pt, then the first .pt file that the
        // directory listing happens to return.
        if (Files.isRegularFile(modelDirectory.resolve("model.pt"))) return modelDirectory.resolve("model.pt");
        if (Files.isRegularFile(modelDirectory.resolve("traced_model.pt"))) return modelDirectory.resolve("traced_model.pt");

        try (Stream<Path> files = Files.list(modelDirectory)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".pt"))
                    .findFirst()
                    .orElse(modelDirectory);
        }
    }

    /**
     * Tries the known end markers in order and takes the first one that encodes to exactly one id
     * with no special tokens added. If none does, it falls back to the prompt's last id, or to 0
     * for an empty prompt.
     */
    private static long resolveEosTokenId(HuggingFaceTokenizer tokenizer, Encoding promptEncoding) {
        for (String candidate : List.of("<|eot_id|>", "<|end_of_text|>", "</s>")) {
            Encoding encoding = tokenizer.encode(candidate, false, false);
            if (encoding.getIds().length == 1) return encoding.getIds()[0];
        }

        long[] promptIds = promptEncoding.getIds();
        return promptIds.length == 0 ? 0L : promptIds[promptIds.length - 1];
    }

    // The EOS token id is set through reflection on the private SearchConfig field
    private static void setEosTokenId(SearchConfig config, long eosTokenId) throws IOException {
        try {
            // Both a missing field and refused access arrive here as ReflectiveOperationException
            // and are rethrown as IOException.
            Field field = SearchConfig.class.getDeclaredField("eosTokenId");
            field.setAccessible(true);
            field.setLong(config, eosTokenId);
        } catch (ReflectiveOperationException ex) {
            throw new IOException("Could not configure the Llama EOS token id.", ex);
        }
    }

    /**
     * A subject question with a non-null name is phrased through using(name); every other question
     * is phrased through toLLMQuery. Null text becomes an empty TEXT section.
     */
    private static String buildStructuredQuestionPrompt(String text, Name name, Question question) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("You extract structured data.\n");
        prompt.append("You will answer based on the text supplied.\n");
        prompt.append("You will always reply in JSON format, using the template supplied.\n");
        prompt.append("You will format all dates in ISO8601 format, and for BC or BCE dates you will put a negative sign before the ISO8601 date.\n");
        prompt.append("You may add comments in plain text after the JSON.\n\n");
        prompt.append("TEXT:\n").append(text == null ? "" : text).append("\n\n");
        if (question instanceof Question.QuestionAboutASubject questionAAS && name != null) {
            prompt.append("QUESTION:\n").append(questionAAS.using(name));
        } else {
            prompt.append("QUESTION:\n").append(question.toLLMQuery());
        }
        return prompt.toString();
    }

    /**
     * Builds the prompt in this order: the prompt-set text, then each attachment's preferred text,
     * then the main text. Parts are separated by blank lines, and null or blank parts are skipped.
     */
    private static String buildPromptSetPrompt(String text, PromptSet promptset, List<? extends Attachment> attachments) {
        StringBuilder prompt = new StringBuilder();
        if (promptset != null && promptset.prompt() != null && !promptset.prompt().isBlank()) {
            prompt.append(promptset.prompt()).append("\n\n");
        }

        if (attachments != null) {
            for (Attachment attachment : attachments) {
                if (attachment == null) continue;
                String attachmentText = attachment.preferredText();
                if (attachmentText != null && !attachmentText.isBlank()) {
                    prompt.append(attachmentText).append("\n\n");
                }
            }
        }

        prompt.append(text == null ? "" : text);
        return prompt.toString();
    }

    private static boolean isOllamaInstalled() {
        return findOllamaExecutable().isPresent();
    }

    /**
     * Directories on PATH are searched first and the per-OS install locations second; the first
     * executable match wins.
     */
    private static Optional<Path> findOllamaExecutable() {
        String executableName = isWindows() ? "ollama.exe" : "ollama";
        String path = System.getenv("PATH");

        if (path != null && !path.isBlank()) {
            // Empty PATH entries are skipped so that Path.of is never given a blank directory.
            for (String directory : path.split(File.pathSeparator)) {
                if (directory == null || directory.isBlank()) continue;
                Path candidate = Path.of(directory).resolve(executableName);
                if (isExecutableFile(candidate)) return Optional.of(candidate);
            }
        }

        for (Path candidate : getLikelyOllamaInstallLocations(executableName)) {
            if (isExecutableFile(candidate)) return Optional.of(candidate);
        }

        return Optional.empty();
    }

    /**
     * Builds the candidate locations from os.name. Entries that depend on the home folder or
     * LOCALAPPDATA are added only when those values are non-blank.
     */
    private static List<Path> getLikelyOllamaInstallLocations(String executableName) {
        ArrayList<Path> locations = new ArrayList<>();
        String userHome = System.getProperty("user.home", "");

        if (isMac()) {
            locations.add(Path.of("/Applications/Ollama.app/Contents/Resources/ollama"));
            if (!userHome.isBlank()) {
                locations.add(Path.of(userHome, ".ollama", "bin", "ollama"));
            }
        } else if (isWindows()) {
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null && !localAppData.isBlank()) {
                locations.add(Path.of(localAppData, "Programs", "Ollama", executableName));
            }
        } else {
            locations.add(Path.of("/usr/local/bin/ollama"));
            locations.add(Path.of("/usr/bin/ollama"));
            if (!userHome.isBlank()) {
                locations.add(Path.of(userHome, ".local", "bin", "ollama"));
            }
        }

        return locations;
    }

    private static boolean isExecutableFile(Path path) {
        try {
            // A name ending in .exe counts even when isExecutable is false; any exception, such as
            // a malformed path, simply means the file is not found.
            return Files.isRegularFile(path) && (Files.isExecutable(path) || path.getFileName().toString().toLowerCase().endsWith(".exe"));
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().contains("mac");
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * A new client is built on each call; the 750 ms connect limit and 1500 ms request limit make
     * an absent service fail quickly.
     */
    private static List<String> fetchOllamaModels() throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(750))
                .build();

        HttpRequest request = HttpRequest.newBuilder(URI.create(OLLAMA_TAGS_ENDPOINT))
                .timeout(Duration.ofMillis(1500))
                .GET()
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // A non-2xx status becomes an IOException, which getOllamaConfiguration turns into a
        // not-connected status.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Ollama returned HTTP " + response.statusCode());
        }

        return parseOllamaModels(response.body());
    }

    /**
     * A body that is not a JSON object makes readObject throw; getOllamaConfiguration catches
     * that. Each object's name field is used, or its model field when name is missing. Blank names
     * and duplicates are dropped, first-seen order is kept, and the returned list is unmodifiable.
     */
    private static List<String> parseOllamaModels(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) return List.of();

        ArrayList<String> models = new ArrayList<>();
        try (JsonReader reader = Json.createReader(new StringReader(responseBody))) {
            JsonObject payload = reader.readObject();
            JsonArray payloadModels = payload.getJsonArray("models");
            if (payloadModels == null) return List.of();

            for (JsonValue modelValue : payloadModels) {
                if (modelValue.getValueType() != JsonValue.ValueType.OBJECT) continue;
                JsonObject modelObject = modelValue.asJsonObject();
                String modelName = modelObject.getString("name", modelObject.getString("model", "")).trim();
                if (!modelName.isBlank() && !models.contains(modelName)) models.add(modelName);
            }
        }

        return List.copyOf(models);
    }

    /**
     * This is HTML help text that describes the two local options: a DJL model bundle or a running
     * Ollama service.
     */
    public static String DESCRIPTION_LLAMA = """
    <html><body>
    To use the local Llama service, install a DJL-compatible local Llama bundle or configure a download URL for one.
    <br><br>The bundle should include a traced PyTorch model file and tokenizer files in the selected Llama model folder.
    <br><br>Running Reality can also connect to a local Ollama service when it is installed and running.
""";

}
