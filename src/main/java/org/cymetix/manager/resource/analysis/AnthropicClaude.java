/*
 * Sends text, questions and prompt sets to the Anthropic Messages API through its Java SDK and
 * returns the reply text as answers, a single string, or streamed text chunks. Each call builds a
 * fresh client with createClient and request parameters with buildQuestionRequest or
 * buildPromptSetRequest, using the model held by PreferredModelVersion. It then pulls text out
 * with extractAnswer and adds token usage to a static running total in logUsage. Failures are
 * caught, turned into a user-facing message by statusForFailure and passed to the status listener
 * by handleFailure instead of being thrown. The client is closed in a finally block after every
 * request.
 */
package org.cymetix.manager.resource.analysis;

import com.anthropic.client.AnthropicClient;
import com.anthropic.client.okhttp.AnthropicOkHttpClient;
import com.anthropic.core.http.StreamResponse;
import com.anthropic.errors.AnthropicException;
import com.anthropic.errors.AnthropicIoException;
import com.anthropic.errors.AnthropicRetryableException;
import com.anthropic.errors.AnthropicServiceException;
import com.anthropic.helpers.MessageAccumulator;
import com.anthropic.models.messages.ContentBlock;
import com.anthropic.models.messages.Message;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.RawContentBlockDelta;
import com.anthropic.models.messages.RawMessageStreamEvent;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.EnumPolicy;
import org.cymetix.manager.resource.parse.llm.Answer;
import org.cymetix.manager.resource.parse.llm.Attachment;
import org.cymetix.manager.resource.parse.llm.PromptSet;
import org.cymetix.manager.resource.parse.llm.Question;

public class AnthropicClaude implements AIService.AITextService, AIService.AIImageService
    {
    private static final Logger log = Logger.getLogger(AnthropicClaude.class.getSimpleName());
    /**
     * Declared before PreferredModelVersion because static fields initialize in source order, and
     * the policy is handed this node when it is built.
     */
    private static final Preferences prefs = IOUtilities.getPreferences(AnthropicClaude.class);

    public static final AnthropicClaude SERVICE = new AnthropicClaude();

    /**
     * Reply length cap passed as maxTokens by both request builders.
     */
    private static final long MAX_OUTPUT_TOKENS = 8192L;
    /**
     * Running total of prompt plus completion tokens, shared by every caller in the JVM; only
     * logUsage changes it.
     */
    private static int tokenCount = 0;

    public static String DESCRIPTION_ANTHROPICCLAUDE = """
    <html><body>
    To use Anthropic Claude services, you need to enter an Anthropic access key. This access key is associated with your Anthropic account and pricing plan for their services.
    <br><br>To learn more, see: <br>
    <a href="https://console.anthropic.com/settings/keys">https://console.anthropic.com/settings/keys</a>
""";

    /**
     * Each constant carries the model identifier sent in requests and a per-token price that
     * logUsage multiplies by the cumulative token count.
     */
    public enum Model
        {
        CLAUDE37S("claude-3-7-sonnet-latest", 0.000003d, 200000),
        CLAUDE35S("claude-3-5-sonnet-latest", 0.000003d, 200000),
        CLAUDE35H("claude-3-5-haiku-latest", 8.000000000000001e-07, 200000),
        ;

        public final String modelname;
        public final double pricePerToken;
        public final int contextbuffer;

        Model(String modelname, double pricePerToken, int contextbuffer)
            {
            this.modelname = modelname;
            this.pricePerToken = pricePerToken;
            this.contextbuffer = contextbuffer;
            }

        /**
         * Converting a constant to a string yields the API identifier, not the constant name.
         */
        @Override
        public String toString()
            {
            return modelname;
            }
        }

    /**
     * Read afresh by each request builder and by logUsage, so a changed preference applies from
     * the next call on; CLAUDE35S is the default.
     */
    public static final EnumPolicy<Model> PreferredModelVersion = new EnumPolicy<>("PreferredModelVersion", Model.class, Model.CLAUDE35S, prefs);



    /**
     * Sends one request per question, each with its own client, and collects answers in question
     * order. A question whose call fails or whose reply has no text is skipped, so with three
     * questions where the second fails, two answers come back for the first and third.
     */
    @Override
    public List<Answer> analyze(String text, Name name, List<? extends Question> questions, String accesskey, Consumer<String> statusListener)
        {
        ArrayList<Answer> answers = new ArrayList<>();
        // A null listener becomes a no-op so later accept calls need no null checks.
        if (statusListener == null) statusListener = __ ->
            {
            };
        for (var question : questions)
            {
            AnthropicClient client = createClient(accesskey);
            try
                {
                log.info(() -> "QUESTION: " + question);
                Message result = client.messages().create(buildQuestionRequest(text, name, question));
                Optional<String> answer = extractAnswer(result);
                if (answer.isEmpty())
                    {
                    String status = "Anthropic Claude returned an empty or unsupported response format.";
                    statusListener.accept(status);
                    log.warning(status);
                    log.warning(() -> "RAW RESULT: " + result);
                    // Skipping here also skips logUsage, so tokens spent on an empty reply are not
                    // added to the total; the finally block still closes the client.
                    continue;
                    }
                log.info(() -> "ANSWER: " + preview(answer.get()));
                answers.add(new Answer(question, answer.get()));
                logUsage(result);
                }
            catch (Exception ex)
                {
                // A failure on one question is reported and the loop moves on to the next.
                handleFailure(ex, statusListener, "question " + question);
                }
            finally
                {
                client.close();
                }
            }
        return answers;
        }

    @Override
    public Optional<Answer> analyze(String text, Name name, Question question, String accesskey, Consumer<String> statusListener)
        {
        try
            {
            // List.of throws on a null question, and the catch below turns that into an empty
            // result.
            return analyze(text, name, List.of(question), accesskey, statusListener).stream().findFirst();
            }
        catch (Exception e)
            {
            e.printStackTrace();
            return Optional.empty();
            }
        }

    @Override
    public Optional<String> analyze(String text, PromptSet promptset, List<? extends Attachment> attachments, String accesskey, Consumer<String> statusListener)
        {
        if (statusListener == null) statusListener = __ ->
            {
            };
        log.info("Anthropic Claude query of size " + text.length());
        AnthropicClient client = createClient(accesskey);
        try
            {
            Message result = client.messages().create(buildPromptSetRequest(text, promptset, attachments));
            Optional<String> answer = extractAnswer(result);
            if (answer.isEmpty())
                {
                String status = "Anthropic Claude returned an empty or unsupported response format.";
                statusListener.accept(status);
                log.warning(status);
                log.warning(() -> "RAW RESULT: " + result);
                return Optional.empty();
                }
            log.info(() -> "ANSWER: " + preview(answer.get()));
            logUsage(result);
            return answer;
            }
        catch (Exception ex)
            {
            handleFailure(ex, statusListener, "prompt query");
            return Optional.empty();
            }
        finally
            {
            client.close();
            }
        }

    @Override
    public Flow.Publisher<String> analyzeStreaming(String text, PromptSet promptset, List<? extends Attachment> attachments, String accesskey, Consumer<String> statusListener)
        {
        if (statusListener == null) statusListener = __ ->
            {
            };
        SubmissionPublisher<String> publisher = new SubmissionPublisher<>();
        // An effectively final copy is needed because statusListener is reassigned above and the
        // lambda must capture it.
        Consumer<String> finalStatusListener = statusListener;
        publisher.getExecutor().execute(() ->
            {
            AnthropicClient client = createClient(accesskey);
            try (
                    StreamResponse<RawMessageStreamEvent> response = client.messages().createStreaming(buildPromptSetRequest(text, promptset, attachments));
                    Stream<RawMessageStreamEvent> stream = response.stream())
                {
                // An AtomicBoolean is used because the forEach lambda cannot assign a local
                // variable.
                AtomicBoolean emittedContent = new AtomicBoolean(false);
                // Rebuilds the full Message from the events so token usage can be logged once the
                // stream ends.
                MessageAccumulator accumulator = MessageAccumulator.create();
                stream.forEach(event ->
                    {
                    accumulator.accumulate(event);
                    if (event.isContentBlockDelta())
                        {
                        RawContentBlockDelta delta = event.asContentBlockDelta().delta();
                        if (delta.isText())
                            {
                            String content = delta.asText().text();
                            // Whitespace-only deltas are forwarded, but they do not count as
                            // content for the empty-response check.
                            if (!content.isEmpty())
                                {
                                if (!content.isBlank()) emittedContent.set(true);
                                publisher.submit(content);
                                }
                            }
                        }
                    });
                Message message = accumulator.message();
                logUsage(message);
                // An empty stream still closes normally after this warning, so subscribers get
                // completion with no items rather than an error.
                if (!emittedContent.get())
                    {
                    String status = "Anthropic Claude returned an empty or unsupported streamed response format.";
                    finalStatusListener.accept(status);
                    log.warning(status);
                    }
                publisher.close();
                }
            catch (Exception ex)
                {
                handleFailure(ex, finalStatusListener, "streaming prompt query");
                // Signals subscribers with onError after the failure has been reported to the
                // listener.
                publisher.closeExceptionally(ex);
                }
            finally
                {
                // The try-with-resources closes the stream and response before this finally block
                // closes the client.
                client.close();
                }
            });
        return publisher;
        }

    @Override
    public List<Double> embeddingvector(String text, String accesskey, Consumer<String> statusListener)
        {
        if (statusListener != null) statusListener.accept("Anthropic Claude embeddings are not yet implemented.");
        log.info("Anthropic Claude embedding skeleton invoked.");
        return List.of();
        }

    @Override
    public BufferedImage image(String guidance, BufferedImage source, String aspectRatio, String accesskey, Consumer<String> statusListener) throws IOException
        {
        if (statusListener != null) statusListener.accept("Anthropic Claude image generation is not yet implemented.");
        log.info("Anthropic Claude image skeleton invoked.");
        return null;
        }

    /**
     * The base URL can be overridden with the cymetix.anthropic.baseUrl system property. Each
     * request may take up to five minutes, and the SDK retries up to twice before an exception
     * reaches the callers.
     */
    private AnthropicClient createClient(String accesskey)
        {
        return AnthropicOkHttpClient.builder()
                .baseUrl(System.getProperty("cymetix.anthropic.baseUrl", "https://api.anthropic.com"))
                .apiKey(accesskey)
                .timeout(Duration.ofMinutes(5))
                .maxRetries(2)
                .build();
        }

    /**
     * The system prompt asks for JSON that follows the question's template, with ISO 8601 dates.
     * The user message joins the source text and the question. A QuestionAboutASubject with a
     * non-null name is worded through using(name); any other question uses toLLMQuery.
     */
    private MessageCreateParams buildQuestionRequest(String text, Name name, Question question)
        {
        return MessageCreateParams.builder()
                .model(PreferredModelVersion.policy().modelname)
                .maxTokens(MAX_OUTPUT_TOKENS)
                .temperature(0.8)
                .system("""
                You extract structured data.
                You will answer based on the text supplied.
                You will always reply in JSON format, using the template supplied.
                You will format all dates in ISO8601 format, and for BC or BCE dates you will put a negative sign before the ISO8601 date.
                You may add comments in plain text after the JSON.
                """.trim())
                .addUserMessage("Source text:\n" + text + "\n\nQuestion:\n" +
                        ((question instanceof Question.QuestionAboutASubject questionAAS && name != null) ? questionAAS.using(name) : question.toLLMQuery()))
                .build();
        }

    /**
     * A system prompt is set only when the prompt set has non-blank prompt text. Each non-null
     * attachment with non-blank preferredText becomes its own user message, in list order, ahead
     * of the main text, so the text is always the last user message.
     */
    private MessageCreateParams buildPromptSetRequest(String text, PromptSet promptset, List<? extends Attachment> attachments)
        {
        MessageCreateParams.Builder builder = MessageCreateParams.builder()
                .model(PreferredModelVersion.policy().modelname)
                .maxTokens(MAX_OUTPUT_TOKENS)
                .temperature(0.8);
        if (promptset != null && promptset.prompt() != null && !promptset.prompt().isBlank())
            builder.system(promptset.prompt());
        if (attachments != null)
            {
            for (Attachment attachment : attachments)
                {
                if (attachment == null) continue;
                String attachmenttext = attachment.preferredText();
                if (attachmenttext == null || attachmenttext.isBlank()) continue;
                builder.addUserMessage(formatAttachmentReference(attachment, attachmenttext));
                log.info("Anthropic Claude using attachment [" + attachment.url + "] of size " + attachmenttext.length());
                }
            }
        builder.addUserMessage(text);
        return builder.build();
        }

    private static String formatAttachmentReference(Attachment attachment, String attachmenttext)
        {
        // Falls back to the word "attachment" when no URL is known.
        String source = attachment != null && attachment.url != null ? attachment.url.toString() : "attachment";
        return "Reference information for valid Factoid formatting and data extraction rules.\nSource: " + source + "\n\n" + attachmenttext;
        }

    /**
     * Joins the non-blank text blocks in order with no separator, skipping non-text blocks, then
     * trims only the ends: blocks "A", "  ", "B" give "AB". An all-blank reply or a null message
     * gives empty.
     */
    private static Optional<String> extractAnswer(Message result)
        {
        if (result == null) return Optional.empty();
        StringBuilder text = new StringBuilder();
        for (ContentBlock block : result.content())
            {
            if (block == null || !block.isText()) continue;
            String blocktext = block.asText().text();
            if (blocktext != null && !blocktext.isBlank()) text.append(blocktext);
            }
        String answer = text.toString().trim();
        return answer.isBlank() ? Optional.empty() : Optional.of(answer);
        }

    private static void logUsage(Message result)
        {
        if (result == null || result.usage() == null) return;
        logUsage(result.usage().inputTokens(), result.usage().outputTokens());
        }

    private static void logUsage(long promptTokens, long completionTokens)
        {
        // Adds this call's tokens to the total and logs an estimated cost at the current model's
        // price. For example, 1000 prompt plus 500 completion tokens from a zero start at 0.000003
        // per token is 1500 × 0.000003 = 0.0045, which %2.2f prints as 0.00. Zero or negative sums
        // are ignored.
        long totalTokens = Math.max(promptTokens + completionTokens, 0);
        if (totalTokens <= 0) return;
        tokenCount += (int) totalTokens;
        log.info(() -> "TOKENS: %d prompt and %d completion = %d total and %d cumulative @ $%2.2fUSD".formatted(
                promptTokens,
                completionTokens,
                totalTokens,
                tokenCount,
                tokenCount * PreferredModelVersion.policy().pricePerToken));
        }

    private static String preview(String s)
        {
        if (s == null) return "null";
        // Collapses whitespace runs to single spaces and keeps at most 1000 characters, appending
        // " ..." when cut.
        String compact = s.replaceAll("\\s+", " ").trim();
        return compact.length() <= 1000 ? compact : compact.substring(0, 1000) + " ...";
        }

    private static String safeMessage(Throwable ex)
        {
        if (ex == null || ex.getMessage() == null) return "";
        return ex.getMessage();
        }

    /**
     * True for SDK retryable exceptions and for HTTP 429, 500, 502, 503 or 504. Any other service
     * status is false. Other exceptions are matched by message substrings, lowercased with
     * Locale.ROOT so the default locale cannot change the comparison.
     */
    private static boolean isTransientFailure(Throwable ex)
        {
        if (ex instanceof AnthropicRetryableException) return true;
        if (ex instanceof AnthropicServiceException serviceEx)
            {
            return serviceEx.statusCode() == 429
                    || serviceEx.statusCode() == 500
                    || serviceEx.statusCode() == 502
                    || serviceEx.statusCode() == 503
                    || serviceEx.statusCode() == 504;
            }
        String message = safeMessage(ex).toLowerCase(Locale.ROOT);
        return message.contains("timeout")
                || message.contains("timed out")
                || message.contains("connection reset")
                || message.contains("connection refused")
                || message.contains("temporarily unavailable");
        }

    /**
     * Maps a service exception's HTTP status to a fixed message: 401 gives the invalid-key text,
     * and an unlisted code such as 418 gives "request failed: HTTP 418.". I/O and transient
     * failures get the temporary-failure text.
     */
    private static String statusForFailure(Exception ex)
        {
        if (ex instanceof AnthropicServiceException serviceEx)
            {
            return switch (serviceEx.statusCode())
                {
                case 400 -> "Anthropic Claude rejected this request (400).";
                case 401 -> "Anthropic Claude reports you have an invalid API key.";
                case 403 -> "Anthropic Claude reports you are not authorized for this request.";
                case 404 -> "Anthropic Claude endpoint or model was not found.";
                case 429 -> "Anthropic Claude rate limit or quota has been triggered.";
                case 500, 502, 503, 504 -> "Anthropic Claude temporarily could not handle this request.";
                default -> "Anthropic Claude request failed: HTTP " + serviceEx.statusCode() + ".";
                };
            }
        if (ex instanceof AnthropicIoException || isTransientFailure(ex))
            return "Anthropic Claude temporarily could not handle this request.";
        if (ex instanceof AnthropicException)
            return "Anthropic Claude request failed.";
        return "Anthropic Claude request failed.";
        }

    /**
     * Logs the context, the status and the raw exception message and prints the stack trace. Only
     * the user-facing status reaches the listener.
     */
    private static void handleFailure(Exception ex, Consumer<String> statusListener, String context)
        {
        String status = statusForFailure(ex);
        log.warning("Anthropic Claude request failed for " + context + ".");
        log.warning(status);
        log.warning(safeMessage(ex));
        ex.printStackTrace();
        if (statusListener != null) statusListener.accept(status);
        }
    }
