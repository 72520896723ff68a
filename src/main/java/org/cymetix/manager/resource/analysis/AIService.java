package org.cymetix.manager.resource.analysis;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.EnumPolicy;
import org.cymetix.manager.resource.parse.llm.Answer;
import org.cymetix.manager.resource.parse.llm.Attachment;
import org.cymetix.manager.resource.parse.llm.PromptSet;
import org.cymetix.manager.resource.parse.llm.Question;
import org.cymetix.manager.util.Authentication;

/**
 * Interfaces and {@link #DefaultTextService default service} settings for various AI (Artificial Intelligence) services.
 */
public final class AIService
{
    /**
     * Backing store for DefaultTextService, so the chosen provider persists between runs.
     */
    private static final Preferences prefs = IOUtilities.getPreferences(AIService.class);

    /**
     * Never instantiated; this class only holds the nested service types and the default-provider
     * policy.
     */
    private AIService() { }

    /**
     * Valid default text based service providers / types.
     */
    public static enum DefaultTextServiceProvider
    {
        OPENAI("OpenAI"),
        OLLAMA("Ollama"),
        GOOGLEGEMINI("Google Gemini"),
        ANTHROPICCLAUDE("Anthropic Claude"),
        LLAMA("Llama");

        public final String displayName;

        private DefaultTextServiceProvider(String displayName) {
            this.displayName = displayName;
        }

        /**
         * UI lists and combo boxes that render the enum show the display name instead of the
         * constant name.
         */
        @Override
        public String toString() {
            return displayName;
        }

        /**
         * Returns the shared SERVICE instance for each provider. A constant added without a case
         * here reaches the default branch and throws MatchException at runtime.
         */
        public AITextService service() {
            final AITextService service;
            switch(this) {
                case OPENAI: service = OpenAI.SERVICE; break;
                case OLLAMA: service = Ollama.SERVICE; break;
                case GOOGLEGEMINI: service = GoogleGemini.SERVICE; break;
                case ANTHROPICCLAUDE: service = AnthropicClaude.SERVICE; break;
                case LLAMA: service = Llama.SERVICE; break;
                default: throw new MatchException(null, null);
            }
            return service;
        }

        /**
         * For OPENAI, GOOGLEGEMINI and ANTHROPICCLAUDE, orElseThrow throws NoSuchElementException
         * when no key is stored, so check isConfigured first. OLLAMA and LLAMA need no stored
         * credential and return fixed values.
         */
        public String accessKey() {
            final String key;
            switch(this) {
                // The credential identifiers ("OpenAI", "GoogleGemini", "AnthropicClaude") have no
                // spaces and differ from displayName. They must stay identical to those in
                // isConfigured.
                case OPENAI: key = Authentication.getAccessKey("OpenAI").orElseThrow(); break;
                case OLLAMA: key = "ollama"; break;
                case GOOGLEGEMINI: key = Authentication.getAccessKey("GoogleGemini").orElseThrow(); break;
                case ANTHROPICCLAUDE: key = Authentication.getAccessKey("AnthropicClaude").orElseThrow(); break;
                case LLAMA: key = ""; break;
                default: throw new MatchException(null, null);
            }
            return key;
        }

        public boolean isConfigured() {
            return isConfigured(Authentication::isSignedIn);
        }

        /**
         * Package-private so callers in this package can supply the sign-in check. OLLAMA and
         * LLAMA always count as configured because they need no sign-in.
         */
        boolean isConfigured(Predicate<String> isSignedIn) {
            final boolean test;
            switch(this) {
                case OPENAI: test = isSignedIn.test("OpenAI"); break;
                case OLLAMA: test = true; break;
                case GOOGLEGEMINI: test = isSignedIn.test("GoogleGemini"); break;
                case ANTHROPICCLAUDE: test = isSignedIn.test("AnthropicClaude"); break;
                case LLAMA: test = true; break;
                default: throw new MatchException(null, null);
            }
            return test;
        }

        /**
         * Most providers read a stored model policy. Ollama computes its name through a method
         * instead.
         */
        public String preferredModelLabel() {
            final String modelname;
            switch(this) {
                case OPENAI: modelname = OpenAI.PreferredModelVersion.policy().modelname; break;
                case OLLAMA: modelname = Ollama.preferredModelName(); break;
                case GOOGLEGEMINI: modelname = GoogleGemini.PreferredModelVersion.policy().modelname; break;
                case ANTHROPICCLAUDE: modelname = AnthropicClaude.PreferredModelVersion.policy().modelname; break;
                case LLAMA: modelname = Llama.PreferredModelVersion.policy().modelname; break;
                default: throw new MatchException(null, null);
            }
            return modelname;
        }

        /**
         * For example, OPENAI with preferred model name m gives "OpenAI m".
         */
        public String serviceLabel() {
            return displayName + " " + preferredModelLabel();
        }

        public int preferredContextBuffer() {
            final int contextbuffer;
            switch(this) {
                case OPENAI: contextbuffer = OpenAI.PreferredModelVersion.policy().contextbuffer; break;
                // Ollama is the only provider whose context buffer is computed rather than read
                // from a model policy.
                case OLLAMA: contextbuffer = Ollama.preferredContextBuffer(); break;
                case GOOGLEGEMINI: contextbuffer = GoogleGemini.PreferredModelVersion.policy().contextbuffer; break;
                case ANTHROPICCLAUDE: contextbuffer = AnthropicClaude.PreferredModelVersion.policy().contextbuffer; break;
                case LLAMA: contextbuffer = Llama.PreferredModelVersion.policy().contextbuffer; break;
                default: throw new MatchException(null, null);
            }
            return contextbuffer;
        }

    }

    /**
     * Stored in prefs under the key "DefaultTextService". Falls back to OPENAI when nothing is
     * saved.
     */
    public static final EnumPolicy<DefaultTextServiceProvider> DefaultTextService =
            new EnumPolicy<DefaultTextServiceProvider>("DefaultTextService",
            DefaultTextServiceProvider.class, DefaultTextServiceProvider.OPENAI, prefs);

    /**
     * The policy is read on every call, so a changed default takes effect on the next call.
     */
    public static AITextService getDefaultTextService() {
        return DefaultTextService.policy().service();
    }

    /**
     * Generic methods for communicating with various text based AI services.
     */
    public static interface AITextService
    {
        /**
         * Analyze the given {@code content} answering the given {@code questions} about the
         * entire {@code content} as a whole. If a given {@code question} may have different answers for
         * each section of the provided {@code content}, consider using
         * {@link #analyze(String, Name, Question, String, Consumer) }.
         * @param content The content to analyze. This may be text or representational language.
         * @param model The name of the model to use to perform the analysis.
         * @param questions The questions about the {@code content} that need to be answered.
         * @param accesskey The access key or secret for the service request to perform the analysis.
         * @param statusListener An optional listener for changes to the status of performing the analysis.
         * @return The answers corresponding to the given {@code questions}. This list may have the
         *         same size or fewer elements than #questions, and each element {@code i} may be
         *         equal to null if no answer was available.
         */
        public abstract List<Answer> analyze(String content, Name model, List<? extends Question> questions, String accesskey,
                Consumer<String> statusListener);

        /**
         * @see #analyze(String, Name, List, String, Consumer)
         * @param question A single question to ask.
         * @return The answer corresponding to the one provided {@code question}.
         *         This value may be an empty {@code Optional} if no answer was available.
         */
        public abstract Optional<Answer> analyze(String content, Name model, Question question, String accesskey,
                Consumer<String> statusListener);

        /**
         * Perform an analysis of the provided {@code userPrompt} in the context of the given {@code systemPrompt}
         * with any attached context items. The returned value should be a response to the {@code userPrompt} as defined in
         * the context of the {@code systemPrompt} and the {@code attachments}.
         *
         * @param userPrompt A prompt that should be answered in the context of the provided {@code systemPrompt}.
         * @param systemPrompt A prompt that defines the context for {@code userPrompt}.
         * @param attachments Files that append to the given {@code systemPrompt}.
         * @param status A listener for changes to the status of the analysis.
         * @return The result of the analysis, or an empty {@code Optional} if no
         *         results were available.
         */
        public abstract Optional<String> analyze(String userPrompt, PromptSet systemPrompt, List<? extends Attachment> attachments,
                String accesskey, Consumer<String> status);

        /**
         * If the AI service supports streaming text results (for example, returning results that are read and
         * processed as the content is provided instead of waiting for the entire set of content), override this method
         * to provide a {@link Flow.Publisher} to submit the response to the user prompt in the context of the system
         * prompt.
         *
         * @see Flow.Publisher
         * @param request The 'user prompt' request to respond to.
         * @param systemPrompt The 'system prompt', which includes any instructions for an AI system to respond in
         *        a specific manner. The system prompt may also include required requests that a response should
         *        or should not include depending on the type of request.
         * @param attachments Files that append to the given {@code systemPrompt}.
         * @param status A listener for changes to the status of the analysis.
         * @return A publisher to which the AI service can submit results. If the service can't return a 'streaming'
         *         result, this default method will provide a publisher that submits the entire analysis response
         *         at once.
         */
        public default Flow.Publisher<String> analyzeStreaming(String request, PromptSet systemPrompt,
                List<? extends Attachment> attachments, String accesskey, Consumer<String> status)
        {
            // The work starts once a subscriber has subscribed and runs on the publisher's
            // executor, so this method returns before any result is submitted.
            return subscriber -> {
                final SubmissionPublisher<String> publisher = new SubmissionPublisher<String>();
                publisher.subscribe(subscriber);
                publisher.getExecutor().execute(() -> {
                    try {
                        // An empty result submits nothing, and subscribers then see only completion.
                        this.analyze(request, systemPrompt, attachments, accesskey, status)
                            .ifPresent(publisher::submit);

                         // Must follow submit, because submitting to a closed SubmissionPublisher
                         // throws IllegalStateException.
                         publisher.close();
                    } catch (final Throwable t) {
                        // If any throwable occurs, we've been unable to provide results to the subscriber(s)
                        // and should call 'closeExceptionally' to notify those listeners.
                        publisher.closeExceptionally(t);
                    }
                });
            };
        }

        /**
         * Obtain the embedding result vector for the given representation of {@code text}, meaning
         * the result should be a vector (list) of values that represent this text
         * @param text The text to embed.
         * @param accesskey The access key or secret for the service request to perform the analysis.
         * @param statusListener An optional listener for changes to the status of performing the analysis.
         * @return The embedded result.
         */
        public abstract List<Double> embeddingvector(String text, String accesskey, Consumer<String> statusListener);
    }

    /**
     * Generic methods for communicating with various image based AI services.
     */
    public static interface AIImageService
    {
        /**
         * Analyze the given {@code image} and respond to the given {@code guidance} with a new or updated
         * image.
         * @param guidance The instructions describing the content to include in the result image.
         * @param image The source image to provide to the AI service for analysis.
         * @param accesskey The access key or secret for the service request to perform the analysis.
         * @param statusListener An optional listener for changes to the status of performing the analysis.
         * @return The new or updated image.
         */
        public default BufferedImage image(String guidance, BufferedImage image, String accesskey,
                Consumer<String> statusListener) throws IOException
        {
            // Passes a null model, so implementations of the five-argument overload must accept
            // null there.
            return image(guidance, image, null, accesskey, statusListener);
        }

        public abstract BufferedImage image(String guidance, BufferedImage image, String model, String accesskey,
                Consumer<String> statusListener) throws IOException;
    }

    public static interface AI3DService
    {
        public abstract Optional<String> model3d(String guidance, BufferedImage image, String accesskey,
                Consumer<String> statusListener);
    }
}
