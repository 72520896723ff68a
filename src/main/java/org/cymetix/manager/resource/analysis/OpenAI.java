/*
 * Answers questions about text, runs prompt sets with attachments (blocking or streamed) and
 * builds embedding vectors through the OpenAI Java client. Each request builds its own client with
 * a retry sleeper that logs every wait, then fills in the request from the preferences and from
 * protected hooks that subclasses can override. It calls beforeAnalysis before the request and
 * afterAnalysis after it, and closes the client in a finally block. Two static fields are shared
 * by every instance and subclass: rate, which a 429 failure raises and any success resets, and
 * tokenCount, a running token total used for cost logging.
 */
package org.cymetix.manager.resource.analysis;

import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;
import com.openai.core.DefaultSleeper;
import com.openai.core.Sleeper;
import com.openai.core.http.StreamResponse;
import com.openai.errors.OpenAIIoException;
import com.openai.errors.OpenAIRetryableException;
import com.openai.errors.OpenAIServiceException;
import com.openai.models.chat.completions.ChatCompletion;
import com.openai.models.chat.completions.ChatCompletionChunk;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.openai.models.completions.CompletionUsage;
import com.openai.models.embeddings.CreateEmbeddingResponse;
import com.openai.models.embeddings.Embedding;
import com.openai.models.embeddings.EmbeddingCreateParams;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.util.EnumPolicy;
import org.cymetix.kernal.util.NumberPolicy;
import org.cymetix.manager.resource.parse.llm.Answer;
import org.cymetix.manager.resource.parse.llm.Attachment;
import org.cymetix.manager.resource.parse.llm.PromptSet;
import org.cymetix.manager.resource.parse.llm.Question;

/**
 * Every request method reaches provider details through instance calls such as logger(),
 * providerName(), baseUrl() and modelName(), so a subclass can point the same flow at another
 * compatible endpoint by overriding only those hooks.
 */
public class OpenAI implements AIService.AITextService, AIService.AIImageService {
    
    /**
     * Default logger returned by logger(); subclasses can return their own, and LoggingSleeper is
     * given whichever one logger() returns.
     */
    private static final Logger log = Logger.getLogger(OpenAI.class.getSimpleName());
    
    /**
     * Preferences node behind the three policies below, so model, temperature and tier choices
     * persist between runs.
     */
    private static final Preferences prefs = IOUtilities.getPreferences(OpenAI.class);
    
    /**Publicly-usable instance of OpenAI service.*/
    public static final OpenAI SERVICE = new OpenAI();
    /**
     * HTML text for a user-facing explanation that an access key is needed.
     */
    public static String DESCRIPTION_OPENAI = """
    <html><body>
    To use OpenAI services, you need to enter an OpenAI access key. This access key is associated with your OpenAI account and pricing plan for their services.
    <br><br>To learn more, see: <br>
    <a href="https://platform.openai.com/api-keys">https://platform.openai.com/api-keys</a>
""";
    
    /**Installation path of the OpenAI add-on.*/
    public static final String PATH = "addons/machinelearning/openai/";
    /**
     * Resting value of rate; handleFailure sets rate to baseRate+1 after a 429, and each
     * successful request sets it back to baseRate.
     */
    private static final int baseRate = 0;
    /**
     * Static, so one rate-limited request marks every instance, including subclasses, as limited
     * until a later request succeeds or fails for another reason.
     */
    private static int rate = baseRate; // rate limiting
    /**
     * Running total of tokens from every logged completion since the class loaded; logUsage adds
     * to it and logs cost estimates from it.
     */
    private static int tokenCount = 0; // total token count
    
    /**
     * Each constant holds the API model id, a price per token in US dollars (written as price per
     * million divided by a million) and a context size in tokens; for GPT54N, 0.25/1_000_000 is
     * 2.5e-7, so one million tokens cost $0.25.
     */
    public static enum Model {
        GPT56S("gpt-5.6-sol", 5.00/1_000_000, 1_000_000),
        GPT56T("gpt-5.6-terra", 5.00/1_000_000, 1_000_000),
        GPT56L("gpt-5.6-luna", 5.00/1_000_000, 1_000_000),
        GPT55("gpt-5.5", 5.00/1_000_000, 1_000_000),
        GPT54("gpt-5.4", 2.50/1_000_000, 1_000_000),
        GPT54M("gpt-5.4-mini", 0.75/1_000_000, 272_000),
        GPT54N("gpt-5.4-nano", 0.25/1_000_000, 272_000),
        GPT53("gpt-5.3", 1.75/1_000_000, 272_000),
        GPT52("gpt-5.2", 1.75/1_000_000, 272_000),
        GPT41("gpt-4.1", 2.00/1_000_000, 200_000),
        GPT4OM("gpt-4o-mini", 1.10/1_000_000, 200_000),
        GPT4O("gpt-4o", 2.50/1_000_000, 128_000);
        public final String modelname;
        public final double pricePerToken;
        public final int contextbuffer;
        private Model(String modelname, double pricePerToken, int contextbuffer) {
            this.modelname = modelname;
            this.pricePerToken = pricePerToken;
            this.contextbuffer = contextbuffer;
        }
        /**
         * Returns the API id, so GPT54N prints as gpt-5.4-nano wherever the constant is shown as
         * text.
         */
        @Override
        public String toString() {
            return modelname;
        }
    }
    
    /**
     * User-facing tier choice; serviceTier() maps each value one-to-one onto the client library's
     * ServiceTier.
     */
    public static enum Tier {
        AUTO, DEFAULT, FLEX, PRIORITY
    }
    
    /**
     * Defaults to GPT54N; modelName() and pricePerToken() both read this policy, so changing it
     * affects the next request and the next cost line.
     */
    public static final EnumPolicy<Model> PreferredModelVersion = new EnumPolicy<>("PreferredModelVersion", Model.class, Model.GPT54N, prefs);
    /**
     * Temperature preference limited to 0 to 2 and defaulting to 0.8; it is only sent when
     * supportsCustomTemperature() is true.
     */
    public static final NumberPolicy PreferredModelTemperature = new NumberPolicy("PreferredModelTemperature", 0.8f,  0, 2f, prefs);
    /**
     * Defaults to FLEX; it is only sent when supportsServiceTier() is true.
     */
    public static final EnumPolicy<Tier> PreferredServiceTier = new EnumPolicy<>("PreferredServiceTier", Tier.class, Tier.FLEX, prefs);
    
    /**
     * Captures the major version and an optional minor version at the start of the name:
     * "gpt-5.4-nano" gives 5 and 4, and "gpt-4o" gives 4 with no minor, which is then read as 0.
     */
    private static final java.util.regex.Pattern GPT_MODEL_VERSION_PATTERN =
            java.util.regex.Pattern.compile("^gpt-(\\d+)(?:\\.(\\d+))?");
    
    protected Logger logger() {
        return log;
    }
    
    protected String providerName() {
        return "OpenAI";
    }
    
    /**
     * Returns the key unchanged here; createClientBuilder passes whatever this returns to the
     * client as its API key.
     */
    protected String accessKeyForClient(String accesskey) {
        return accesskey;
    }
    
    /**
     * Reads the cymetix.ai.baseUrl system property and treats a blank value as absent; when one is
     * present, every client is sent there and the service tier is left out of requests.
     */
    protected Optional<String> baseUrl() {
        return Optional.ofNullable(System.getProperty("cymetix.ai.baseUrl")).filter(url -> !url.isBlank());
    }
    
    protected String modelName() {
        return PreferredModelVersion.policy().modelname;
    }
    
    protected double modelTemperature() {
        return PreferredModelTemperature.policy();
    }
    
    protected boolean supportsCustomTemperature() {
        return supportsCustomTemperature(modelName());
    }
    
    /**
     * The tier is only sent to the default endpoint, and only for models at version 5.6 or later.
     */
    protected boolean supportsServiceTier() {
        return baseUrl().isEmpty() && supportsServiceTier(modelName());
    }
    
    /**
     * Used only by logUsage to turn the cumulative token count into a dollar estimate.
     */
    protected double pricePerToken() {
        return PreferredModelVersion.policy().pricePerToken;
    }
    
    protected String embeddingModelName() {
        return "text-embedding-3-small";
    }
    
    protected String emptyResponseStatus() {
        return providerName() + " returned an empty or unsupported response format.";
    }
    
    protected String emptyStreamResponseStatus() {
        return providerName() + " returned an empty or unsupported streamed response format.";
    }
    
    /**
     * Timeout for blocking prompt-set requests; question analysis and embeddings use createClient
     * without a timeout and so get the client library's default.
     */
    protected Duration promptTimeout() {
        return Duration.ofMinutes(5);
    }
    
    protected Duration streamingTimeout() {
        return promptTimeout();
    }
    
    /**
     * Returning false means any exception during streaming closes the publisher with an error,
     * even after text was delivered; a subclass can return true to end the stream normally
     * instead.
     */
    protected boolean toleratePartialStreamingFailure(Exception _ex, boolean _emittedContent) {
        return false;
    }
    
    /**
     * Chooses the role used for PromptSet.prompt() in buildPromptSetRequest: a developer message
     * here, or a system message in subclasses that return SYSTEM.
     */
    protected PromptSetMessageType preferredPromptSetMessageType() {
        return PromptSetMessageType.DEVELOPER;
    }
    
    /**
     * Runs before each request and may block; an InterruptedException from it is caught by the
     * request's own catch and reported through handleFailure, and afterAnalysis is then skipped.
     */
    protected void beforeAnalysis(java.util.function.Consumer<String> statusListener) throws InterruptedException {
        // optional subclass hook
    }
    
    protected void afterAnalysis() {
        // optional subclass hook
    }
    
    protected static enum PromptSetMessageType {
        DEVELOPER,
        SYSTEM
    }
    
    /**
     * True when the add-on files under PATH are present.
     */
    public static boolean isInstalled() {
        return InstalledFile.check(PATH).get();
    }
    
    /**
     * Questions are sent one at a time. A question whose request fails or returns an empty reply
     * adds nothing, so the returned list can be shorter than questions, and each Answer carries
     * its own Question for matching.
     */
    @Override
    public List<Answer> analyze(String text, Name name, List<? extends Question> questions,
            String accesskey, java.util.function.Consumer<String> statusListener) {
        ArrayList<Answer> answers = new ArrayList<>();
        // A no-op listener stands in for null, so the status calls below need no null checks.
        if (statusListener == null) {
            statusListener = s -> {};
        }
        for (Question question : questions) {
            // A new client for each question, closed in the finally block; it is built outside the
            // try, so an exception here leaves this method.
            OpenAIClient service = createClient(accesskey);
            // Makes sure afterAnalysis runs only when beforeAnalysis returned normally, so the two
            // hooks always come in pairs.
            boolean analysisStarted = false;
            try {
                beforeAnalysis(statusListener);
                analysisStarted = true;

                logger().info(() -> "QUESTION: " + question);
                // Five fixed system messages set the JSON-and-ISO-date rules; the text and the
                // question follow as two separate user messages, and a subject question with a
                // non-null name is worded through using(name) instead of toLLMQuery().
                ChatCompletionCreateParams completionRequest = applyModelParameters(ChatCompletionCreateParams.builder()
                        .addSystemMessage("You extract structured data.")
                        .addSystemMessage("You will answer based on the text supplied.")
                        .addSystemMessage("You will always reply in JSON format, using the template supplied.")
                        .addSystemMessage("You will format all dates in ISO8601 format, and for BC or BCE dates you will put a negative sign before the ISO8601 date.")
                        .addSystemMessage("You may add comments in plain text after the JSON.")
                        .addUserMessage(text)
                        .addUserMessage(question instanceof Question.QuestionAboutASubject questionAAS && name != null ?
                                questionAAS.using(name) : question.toLLMQuery())
                        .model(modelName()))
                        .build();

                // Blocking call; the client retries on its own, and each wait between attempts
                // goes through LoggingSleeper.
                ChatCompletion result = service.chat().completions().create(completionRequest);
                // Any success clears the rate-limit flag.
                rate = baseRate;
                
                Optional<String> answer = extractAnswer(result);
                if (answer.isEmpty()) {
                    String status = emptyResponseStatus();
                    statusListener.accept(status);
                    logger().warning(status);
                    logger().warning(() -> "RAW RESULT: " + result);
                    // continue still runs the finally block, so afterAnalysis and client closing
                    // happen for skipped questions too.
                    continue;
                }

                logger().info(() -> "ANSWER: " + preview(answer.get()));
                answers.add(new Answer(question, answer.get()));
                // Usage is only logged for answers that were kept, unlike the prompt-set path,
                // which logs it before checking the reply.
                logUsage(result);
            } catch (Exception ex) {
                // Catching each question separately lets one failure, including a 429, be reported
                // without stopping the remaining questions.
                handleFailure(ex, statusListener, "question " + question);
            } finally {
                if (analysisStarted) {
                    afterAnalysis();
                }
                service.close();
            }
        }
        return answers;
    }

    /**Checks to see if we are currently being rate-limited.
     *
     * @return True if ChatGPT requests are currently being throttled by our service provider.*/
    public static boolean isRateLimited() {
        // Shows the outcome of the most recent request from any instance, not just the caller's
        // own.
        return (rate > 0);
    }
    
    /**Provides an indication to the user if a requested LLM query appears to have failed because this account is being rate limited.
     *
     * @return About what to tell the user if LLM query appears to have failed due to rate limit being exceeded.*/
    public static String ratelimit() {
        // Returns "None" when no limit is in effect, so the result can be shown to the user
        // directly.
        return isRateLimited() ? "OpenAI is rate-limiting your ChatGPT account." : "None";
    }
    
    /**
     * Runs the list version with one question and takes its first answer. The catch covers what
     * can escape that method, such as an exception from createClient or List.of rejecting a null
     * question.
     */
    @Override
    public Optional<Answer> analyze(String text, Name name, Question question, String accesskey,
            java.util.function.Consumer<String> statusListener) {
        try {
            return analyze(text, name, List.of(question), accesskey, statusListener).stream().findFirst();
        } catch(Exception e) {
            e.printStackTrace();
            return Optional.empty();
        }
    }
    
    /**
     * Blocking prompt-set request that returns the trimmed reply, or empty on failure or on a
     * blank reply; status messages go to the listener.
     */
    @Override
    public Optional<String> analyze(String text, PromptSet promptset, List<? extends Attachment> attachments,
            String accesskey, java.util.function.Consumer<String> statusListener) {
        if (statusListener == null) {
            statusListener = s -> {};
        }
        logger().info(providerName() + " query of size " + text.length());

        // Uses promptTimeout(); like the question path, an exception while building the client is
        // thrown to the caller rather than reported.
        OpenAIClient service = createClient(accesskey, promptTimeout());
        boolean analysisStarted = false;
        try {
            beforeAnalysis(statusListener);
            analysisStarted = true;

            // The message order is the prompt-set guidance, then one user message for each
            // attachment, then the text as the last user message.
            ChatCompletion result = service.chat().completions().create(
                    applyModelParameters(buildPromptSetRequest(text, promptset, attachments)
                    .addUserMessage(text)
                    .model(modelName()))
                    .build());
            rate = baseRate;
            // Logged before the empty check, so tokens for an unusable reply still count toward
            // tokenCount.
            logUsage(result);
            
            Optional<String> answer = extractAnswer(result);
            if (answer.isEmpty()) {
                String status = emptyResponseStatus();
                statusListener.accept(status);
                logger().warning(status);
                logger().warning(() -> "RAW RESULT: " + result);
                return Optional.empty();
            }
        
            logger().info(() -> "ANSWER: " + preview(answer.get()));
            return answer;
        } catch (Exception ex) {
            handleFailure(ex, statusListener, "prompt query");
            return Optional.empty();
        } finally {
            if (analysisStarted) {
                afterAnalysis();
            }
            service.close();
        }
    }
    
    /**
     * Returns the publisher at once and runs the request on the publisher's own executor; each
     * non-empty content delta becomes one item, and the stream ends with close() on success or
     * closeExceptionally() on an error that is not tolerated.
     */
    @Override
    public Flow.Publisher<String> analyzeStreaming(String text, PromptSet promptset, List<? extends Attachment> attachments,
            String accesskey, java.util.function.Consumer<String> statusListener) {
        if (statusListener == null) {
            statusListener = s -> {};
        }
        SubmissionPublisher<String> publisher = new SubmissionPublisher<>();
        // An effectively final copy, so the executor lambda can capture the listener after the
        // null replacement above.
        java.util.function.Consumer<String> finalStatusListener = statusListener;
        
        publisher.getExecutor().execute(() -> {
            // Atomic because it is set from inside the forEach lambda; it records whether any
            // non-blank text was delivered, which the empty-stream warning and
            // toleratePartialStreamingFailure both use.
            AtomicBoolean emittedContent = new AtomicBoolean(false);
            // Built on the executor thread with streamingTimeout(), which by default is the same
            // five minutes as promptTimeout().
            OpenAIClient service = createClient(accesskey, streamingTimeout());
            boolean analysisStarted = false;
            try {
                beforeAnalysis(finalStatusListener);
                analysisStarted = true;

                // try-with-resources closes the stream and then the response before the code below
                // runs, whether reading ends normally or with an exception.
                try (StreamResponse<ChatCompletionChunk> response =
                        service.chat().completions().createStreaming(
                                applyModelParameters(buildPromptSetRequest(text, promptset, attachments)
                                    .addUserMessage(text)
                                    .model(modelName())
                                ).build());
                        Stream<ChatCompletionChunk> stream = response.stream()) {
                    stream.forEach(chunk -> {
                        // Chunks without choices are skipped and do not count as content.
                        if (chunk == null || chunk.choices() == null) {
                            return;
                        }
                        for (ChatCompletionChunk.Choice choice : chunk.choices()) {
                            if (choice == null || choice.delta() == null) {
                                continue;
                            }
                            // Deltas with no content, such as role-only or final chunks, become ""
                            // and are not submitted.
                            String content = choice.delta().content().orElse("");
                            // Whitespace-only deltas are forwarded but not counted as content.
                            if (!content.isEmpty()) {
                                if (!content.isBlank()) {
                                    emittedContent.set(true);
                                }
                                // SubmissionPublisher.submit blocks while a subscriber's buffer is
                                // full, so a slow subscriber slows down reading of the stream.
                                publisher.submit(content);
                            }
                        }
                    });
                }
                
                // Reached only after the whole stream has been read without an exception.
                rate = baseRate;
                // A stream with no non-blank text is only reported; the publisher still closes
                // normally, so subscribers see completion, possibly after whitespace-only items.
                if (!emittedContent.get()) {
                    String status = emptyStreamResponseStatus();
                    finalStatusListener.accept(status);
                    logger().warning(status);
                }
                publisher.close();
            } catch (Exception ex) {
                // Subclasses decide from the exception and whether content was already delivered;
                // the default false sends every failure to the error branch.
                if (toleratePartialStreamingFailure(ex, emittedContent.get())) {
                    String status = providerName() + " stream ended early after partial content was received.";
                    logger().warning(status);
                    logger().warning(safeMessage(ex));
                    if (finalStatusListener != null) {
                        finalStatusListener.accept(status);
                    }
                    publisher.close();
                } else {
                    handleFailure(ex, finalStatusListener, "streaming prompt query");
                    // Reports the status first, then passes the same exception to each
                    // subscriber's onError.
                    publisher.closeExceptionally(ex);
                }
            } finally {
                if (analysisStarted) {
                    afterAnalysis();
                }
                service.close();
            }
        });
        
        return publisher;
    }
    
    /**
     * Adds only the guidance and the attachments, and ignores text; each caller appends text as
     * the final user message, which keeps it after the reference material.
     */
    protected ChatCompletionCreateParams.Builder buildPromptSetRequest(String text, PromptSet promptset, List<? extends Attachment> attachments) {
        ChatCompletionCreateParams.Builder completionRequest = ChatCompletionCreateParams.builder();

        // LLM prompt guidance
        if (promptset != null && promptset.prompt() != null && !promptset.prompt().isBlank()) {
            switch (preferredPromptSetMessageType()) {
                case DEVELOPER-> completionRequest.addDeveloperMessage(promptset.prompt());
                case SYSTEM-> completionRequest.addSystemMessage(promptset.prompt());
            }
        }
        
        // LLM supporting information
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                // Null attachments and those with no usable text are skipped without a status
                // message.
                if (attachment == null) continue;
                String attachmenttext = attachment.preferredText();
                if (attachmenttext == null || attachmenttext.isBlank()) continue;

                completionRequest.addUserMessage(formatAttachmentReference(attachment, attachmenttext));
                logger().info(providerName() + " using attachment [" + attachment.url + "] of size " + attachmenttext.length());
            }
        }
        
        return completionRequest;
    }

    /**
     * Adds the optional fields the model accepts: with the default gpt-5.4-nano, 5.4 is below 5.5,
     * so the temperature (0.8 by default) is sent and no tier is; for gpt-5.6-sol on the default
     * endpoint, the tier is sent and the temperature is not.
     */
    private ChatCompletionCreateParams.Builder applyModelParameters(ChatCompletionCreateParams.Builder builder) {
        if (supportsCustomTemperature()) {
            builder.temperature(modelTemperature());
        }
        if (supportsServiceTier()) {
            builder.serviceTier(serviceTier());
        }
        return builder;
    }

    /**
     * False from version 5.5 up; names that don't match the pattern, and gpt-4o read as 4.0, keep
     * the custom temperature.
     */
    public static boolean supportsCustomTemperature(String modelName) {
        return !isGPTModelVersionAtLeast(modelName, 5, 5);
    }

    /**
     * True only from version 5.6 up; unmatched names and null give false.
     */
    public static boolean supportsServiceTier(String modelName) {
        return isGPTModelVersionAtLeast(modelName, 5, 6);
    }

    /**
     * A major version above the minimum passes at once, and an equal one is then checked on the
     * minor: for "gpt-5.4" against 5.5, 5 equals 5 but 4 is below 5, so the result is false.
     */
    private static boolean isGPTModelVersionAtLeast(String modelName, int minimumMajorVersion, int minimumMinorVersion) {
        if (modelName == null) {
            return false;
        }
        java.util.regex.Matcher matcher = GPT_MODEL_VERSION_PATTERN.matcher(modelName);
        if (!matcher.find()) {
            return false;
        }
        int majorVersion = Integer.parseInt(matcher.group(1));
        int minorVersion = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
        return majorVersion > minimumMajorVersion
                || (majorVersion == minimumMajorVersion && minorVersion >= minimumMinorVersion);
    }

    private static ChatCompletionCreateParams.ServiceTier serviceTier() {
        return switch (PreferredServiceTier.policy()) {
            case AUTO -> ChatCompletionCreateParams.ServiceTier.AUTO;
            case DEFAULT -> ChatCompletionCreateParams.ServiceTier.DEFAULT;
            case FLEX -> ChatCompletionCreateParams.ServiceTier.FLEX;
            case PRIORITY -> ChatCompletionCreateParams.ServiceTier.PRIORITY;
        };
    }
    
    /**
     * Builds a header, a Source line and a blank line, then the text; for an attachment with no
     * URL the source line reads "Source: attachment".
     */
    private static String formatAttachmentReference(Attachment attachment, String attachmenttext) {
        String source = attachment != null && attachment.url != null ? attachment.url.toString() : "attachment";
        return "Reference information for valid Factoid formatting and data extraction rules.\nSource: " + source + "\n\n" + attachmenttext;
    }
    
    /**
     * Reads only the first choice and trims it; a missing or whitespace-only reply gives empty,
     * which callers report as an empty response.
     */
    protected Optional<String> extractAnswer(ChatCompletion result) {
        if (result == null || result.choices() == null || result.choices().isEmpty()) {
            return Optional.empty();
        }
        ChatCompletion.Choice choice = result.choices().get(0);
        if (choice == null || choice.message() == null) {
            return Optional.empty();
        }
        return choice.message().content().map(String::trim).filter(s -> !s.isBlank());
    }
    
    /**
     * Adds the long totalTokens to the int total, then logs a cost equal to the cumulative tokens
     * times the current model's price; for example, 4,000 tokens at 2.5e-7 cost $0.001, which
     * %2.2f prints as $0.00.
     */
    protected void logUsage(ChatCompletion result) {
        if (result == null || result.usage().isEmpty()) {
            return;
        }
        CompletionUsage usage = result.usage().get();
        tokenCount = (int)(tokenCount + usage.totalTokens());
        logger().info(() -> "TOKENS: %d prompt and %d completion = %d total and %d cumulative @ $%2.2fUSD".formatted(
                usage.promptTokens(), usage.completionTokens(), usage.totalTokens(), tokenCount, tokenCount * pricePerToken()));
    }
    
    /**
     * Squeezes each run of whitespace to one space and cuts anything over 1,000 characters to its
     * first 1,000 plus " ...", so large answers fit on one log line.
     */
    private static String preview(String s) {
        if (s == null) {
            return "null";
        }
        String compact = s.replaceAll("\\s+", " ").trim();
        return compact.length() <= 1000 ? compact : compact.substring(0, 1000) + " ...";
    }
    
    /**
     * Returns "" when the exception or its message is null, so callers can run string checks
     * without testing for null.
     */
    protected static String safeMessage(Throwable ex) {
        return ex != null && ex.getMessage() != null ? ex.getMessage() : "";
    }
    
    /**
     * Lower-cases the message and looks for any of these substrings, so a message that contains
     * "504" anywhere counts as transient.
     */
    protected static boolean isTransientFailure(Throwable ex) {
        String message = safeMessage(ex).toLowerCase(java.util.Locale.ROOT);
        return message.contains("timeout") || message.contains("timed out")
                || message.contains("connection reset") || message.contains("connection refused")
                || message.contains("temporarily unavailable")
                || message.contains("503") || message.contains("502") || message.contains("504");
    }
    
    /**
     * Sets the shared rate from this failure alone, so a 429 sets rate to 1 and isRateLimited()
     * becomes true, while any other failure clears it; it then logs, prints the stack trace and
     * sends the user-facing status if a listener was given.
     */
    protected void handleFailure(Exception ex, java.util.function.Consumer<String> statusListener, String context) {
        if (isRateLimitFailure(ex)) {
            rate = baseRate+1;
        } else {
            rate = baseRate;
        }
        String status = statusForFailure(ex);
        logger().warning(providerName() + " request failed after automatic retries for " + context + ".");
        logger().warning(status);
        logger().warning(safeMessage(ex));
        ex.printStackTrace();
        if (statusListener != null) {
            statusListener.accept(status);
        }
    }
    
    /**
     * Service exceptions are judged by their HTTP status; for any other exception, a "429"
     * anywhere in the message counts.
     */
    protected boolean isRateLimitFailure(Throwable ex) {
        if (ex instanceof OpenAIServiceException serviceEx) {
            return serviceEx.statusCode() == 429;
        }
        return safeMessage(ex).contains("429");
    }
    
    /**
     * Checks in this order: known HTTP statuses, then retryable, I/O or transient-looking errors,
     * then a generic message; a 429 whose error code contains insufficient_quota gets the quota
     * message instead of the rate-limit message.
     */
    protected String statusForFailure(Throwable ex) {
        if (ex instanceof OpenAIServiceException serviceEx) {
            if (serviceEx.statusCode() == 401) {
                return providerName() + " reports you have an invalid or expired API key.";
            }
            if (serviceEx.statusCode() == 403) {
                return providerName() + " denied access to this request.";
            }
            if (serviceEx.statusCode() == 429) {
                if (serviceEx.code().orElse("").contains("insufficient_quota")) {
                    return providerName() + " reports you exceeded your current quota or exhausted your purchased credits.";
                }
                return providerName() + " rate limited this request after automatic retries were exhausted.";
            }
            if (serviceEx.statusCode() == 400) {
                return providerName() + " rejected this request (400). This is usually a request-format or model-compatibility issue.";
            }
            if (serviceEx.statusCode() >= 500) {
                return providerName() + " could not complete this request after automatic retries. Please try again.";
            }
        }
        if (ex instanceof OpenAIRetryableException || ex instanceof OpenAIIoException || isTransientFailure(ex)) {
            return providerName() + " could not complete this request after automatic retries. Please check your network connection or local service and try again.";
        }
        return providerName() + " could not complete this request.";
    }
    
    /**
     * Embeds a single string with embeddingModelName() and converts the first vector's floats to
     * doubles; any failure, including building the client, goes to handleFailure and returns an
     * empty list.
     */
    @Override
    public List<Double> embeddingvector(String s, String accesskey, java.util.function.Consumer<String> statusListener) {
        try {
            OpenAIClient service = createClient(accesskey);
            try {
                EmbeddingCreateParams request = EmbeddingCreateParams.builder()
                        .model(embeddingModelName())
                        .input(s) //String or List
                        .build();
                CreateEmbeddingResponse embeddings = service.embeddings().create(request);
                rate = baseRate;
                logger().info("Created embedding vector for [" + s + "]");
                return embeddings.data().get(0).embedding().stream().map(Float::doubleValue).toList();
            } finally {
                service.close();
            }
        } catch (Exception ex) {
            handleFailure(ex, statusListener, "embedding request");
            return List.of();
        }
    }
    
    protected OpenAIClient createClient(String accesskey) {
        return createClientBuilder(accesskey).build();
    }
    
    protected OpenAIClient createClient(String accesskey, Duration timeout) {
        return createClientBuilder(accesskey, timeout).build();
    }
    
    /**
     * Every client uses the access key from accessKeyForClient, logs its retry waits through
     * LoggingSleeper and uses the optional base URL; the timeout variant adds only the request
     * timeout.
     */
    protected OpenAIOkHttpClient.Builder createClientBuilder(String accesskey) {
        OpenAIOkHttpClient.Builder builder = OpenAIOkHttpClient.builder()
                .apiKey(accessKeyForClient(accesskey))
                .sleeper(new LoggingSleeper(logger(), providerName()));
        baseUrl().ifPresent(builder::baseUrl);
        return builder;
    }
    
    protected OpenAIOkHttpClient.Builder createClientBuilder(String accesskey, Duration timeout) {
        return createClientBuilder(accesskey).timeout(timeout);
    }
    
    /**
     * Wraps the client library's DefaultSleeper, logs each retry delay in milliseconds under the
     * provider's name, then waits through the delegate; close is passed on to the delegate.
     */
    private static final class LoggingSleeper implements Sleeper {
        private final Sleeper delegate = new DefaultSleeper();
        private final Logger logger;
        private final String providerName;
        
        private LoggingSleeper(Logger logger, String providerName) {
            this.logger = logger;
            this.providerName = providerName;
        }
        
        @Override
        public void sleep(Duration duration) {
            logger.info(() -> providerName + " automatic retry in " + duration.toMillis() + "ms.");
            delegate.sleep(duration);
        }

        @Override
        public java.util.concurrent.CompletableFuture<Void> sleepAsync(Duration duration) {
            logger.info(() -> providerName + " automatic async retry in " + duration.toMillis() + "ms.");
            return delegate.sleepAsync(duration);
        }

        @Override
        public void close() {
            delegate.close();
        }
    }
    
    @Override
    public BufferedImage image(String guidance, BufferedImage source, String aspectRatio,
            String accesskey, java.util.function.Consumer<String> statusListener) throws IOException {
        // TODO implement
        if (statusListener != null) {
            statusListener.accept("OpenAI image generation is not yet implemented.");
        }
        return null;
    }
}
