/*
 * Runs the OpenNLP English models stored under PATH over text to pull out person names, dates,
 * places and content words. identifyProperNamesFromTokens tags a stream that is already tokenized
 * and returns name, location and proper-noun phrases in one pass. analyze splits free text into
 * sentences on a background thread and files each finding in a word-keyed map of Tag objects. Each
 * call opens its own model files from the installed add-on directory. getTextForSpan turns model
 * spans back into strings for both methods, and geocode turns place names into cross references.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.Cursor;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import opennlp.tools.lemmatizer.DictionaryLemmatizer;
import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;
import opennlp.tools.util.Span;

import org.cymetix.api.event.RREvent;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.parse.geocoder.GeoCoderLocalDB;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.EventReference;
import org.cymetix.manager.resource.parse.tag.PartOfSpeech;
import org.cymetix.manager.resource.parse.tag.Tag;

public class OpenNLP {
    private static final Logger log = Logger.getLogger(OpenNLP.class.getSimpleName());

    /**
     * Relative install location shared by isInstalled and every model file below; each model is
     * resolved as PATH plus its file name.
     */
    public static final String PATH = "addons/machinelearning/opennlp/";

    public static boolean isInstalled(){
        return InstalledFile.check(PATH).get();
    }

    /**
     * Returns every person span, then every location span, then each PROPN token with up to two
     * following PROPN tokens appended, so the same word can come out more than once. The input
     * stream is fully consumed before anything is returned. Any failure while loading the models
     * or tagging is printed and yields an empty stream.
     */
    public static Stream<String> identifyProperNamesFromTokens(Stream<String> tokens){
        try (
            InputStream is_pos = new InstalledFile(PATH + "opennlp-en-ud-ewt-pos-1.0-1.9.3.bin").toInputStream();

            InputStream is_name = new InstalledFile(PATH + "en-ner-person.bin").toInputStream();
            InputStream is_location = new InstalledFile(PATH + "en-ner-location.bin").toInputStream();
        ){
            NameFinderME nameFinder = new NameFinderME(new TokenNameFinderModel(is_name));
            NameFinderME locationFinder = new NameFinderME(new TokenNameFinderModel(is_location));

            POSTaggerME posTagger = new POSTaggerME(new POSModel(is_pos));

            // The finders and the tagger need an array, and the lambdas below index it alongside
            // posTags, whose entries line up with it one for one.
            String[] nlp_tokens = tokens.toArray(String[]::new);
            String[] posTags = posTagger.tag(nlp_tokens);

            Span[] nameSpans = nameFinder.find(nlp_tokens);
            Span[] locationSpans = locationFinder.find(nlp_tokens);

            // Example: tokens Julius, Caesar, crossed tagged PROPN, PROPN, VERB give Julius Caesar
            // for index 0 and Caesar for index 1, so overlapping phrases are both emitted. The
            // bounds checks stop the lookahead at the end of the array, and tokens equal to BC or
            // containing a bracket are never emitted as a proper-noun start.
            return Stream.concat(
                    Stream.concat(
                        Arrays.stream(nameSpans).map(span -> getTextForSpan(nlp_tokens, span)),
                        Arrays.stream(locationSpans).map(span -> getTextForSpan(nlp_tokens, span))
                    ),
                    IntStream.range(0, nlp_tokens.length)
                            .filter(i -> posTags[i].equals("PROPN"))
                            .filter(i -> !nlp_tokens[i].equals("BC") && !nlp_tokens[i].contains("["))
                            .mapToObj(i ->
                                    nlp_tokens[i] +
                                            ((
                                                    i + 1 < posTags.length &&
                                                            posTags[i + 1].equals("PROPN")) ? " " + nlp_tokens[i + 1] +
                                                    ((i + 2 < posTags.length && posTags[i + 2].equals("PROPN")
                                                    ) ? " " + nlp_tokens[i + 2] : "") : ""
                                            )
                                    )
                            .peek(word -> log.info("Found " + word))
                    );
        } catch(Exception e1){
            e1.printStackTrace();
        }

        return Stream.of();
    }

    /**
     * Returns as soon as the task is submitted. runAsync without an executor runs the work on the
     * common fork-join pool, and the monitor only jumps from 0 to 1000 once that work ends,
     * whether it succeeded or not.
     */
    public static void analyze(String text){

        ProgressMonitor pm = new ProgressMonitor(null, "Processing text with AI / Machine learning",  "", 0, 1000);
        pm.setProgress(0);

        try{
            // Keyed by token or span text, so a later put with the same word replaces an earlier
            // tag. A one-token person name that is also tagged PROPN therefore ends up as a
            // PartOfSpeech or EventReference rather than a CrossReference.
            HashMap<String, Tag> tags = new HashMap<>();

            World w = Directory.getCurrentWorld();

            // Maps the lowercased simple class name of every event type of every object type to
            // that class, keeping the first class when two share a name. Tokens are looked up
            // unchanged, so only a lowercase token such as battle could match a class named
            // Battle.
            Map<String, ? extends Class<? extends RREvent>> events = StreamSupport.stream(Directory.ObjectTypes.getAll().spliterator(), false)
                    .flatMap(otype -> otype.events().stream()).collect(Collectors.toMap(etype -> etype.getSimpleName().toLowerCase(), etype -> etype, (etype1, etype2) -> etype1));

            CompletableFuture.runAsync(() -> {
                ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                System.out.println("Running AI/ML");
                // The seven streams are closed when this block ends; the model constructors below
                // read them into memory first.
                try (
                        InputStream is_sentence = new InstalledFile(PATH + "opennlp-en-ud-ewt-sentence-1.0-1.9.3.bin").toInputStream();
                        InputStream is_token = new InstalledFile(PATH + "opennlp-en-ud-ewt-tokens-1.0-1.9.3.bin").toInputStream();
                        InputStream is_pos = new InstalledFile(PATH + "opennlp-en-ud-ewt-pos-1.0-1.9.3.bin").toInputStream();

                        InputStream is_lemmatizer = new InstalledFile(PATH + "en-lemmatizer.dict.txt").toInputStream();

                        InputStream is_name = new InstalledFile(PATH + "en-ner-person.bin").toInputStream();
                        InputStream is_date = new InstalledFile(PATH + "en-ner-date.bin").toInputStream();
                        InputStream is_location = new InstalledFile(PATH + "en-ner-location.bin").toInputStream();

                ) {
                    SentenceDetectorME sentenceDetector = new SentenceDetectorME(new SentenceModel(is_sentence));
                    TokenizerME tokenizer = new TokenizerME(new TokenizerModel(is_token));

                    DictionaryLemmatizer lemmatizer = new DictionaryLemmatizer(is_lemmatizer);

                    NameFinderME nameFinder = new NameFinderME(new TokenNameFinderModel(is_name));
                    NameFinderME dateFinder = new NameFinderME(new TokenNameFinderModel(is_date));
                    NameFinderME locationFinder = new NameFinderME(new TokenNameFinderModel(is_location));

                    POSTaggerME posTagger = new POSTaggerME(new POSModel(is_pos));

                    String sentences[] = sentenceDetector.sentDetect(text);

                    for (String sentence : sentences) {
                        tokenizer.tokenizePos(sentence);
                        String tokens[] = tokenizer.tokenize(sentence);

                        String posTags[] = posTagger.tag(tokens);
                        lemmatizer.lemmatize(tokens, posTags);

                        Span[] nameSpans = nameFinder.find(tokens);
                        Span[] dateSpans = dateFinder.find(tokens);
                        Span[] locationSpans = locationFinder.find(tokens);

                        // Person spans whose first token is BC are skipped. A name equal to a
                        // world object gets that object attached; otherwise the cross reference
                        // holds only the text.
                        Arrays.stream(nameSpans)
                                .filter(s -> !tokens[s.getStart()].equals("BC"))
                                .map(s -> new CrossReference(getTextForSpan(tokens, s)))
                                .map(ref -> w.object(ref.word) == null ? ref : new CrossReference(ref.word, w.object(ref.word), null))
                                .forEach(tag -> tags.put(tag.word, tag));

                        // Dates become plain cross references, with no world lookup.
                        Arrays.stream(dateSpans)
                                .map(s -> new CrossReference(getTextForSpan(tokens, s)))
                                .forEach(tag -> tags.put(tag.word, tag));

                        // Each location goes through geocode. A place found neither in the world
                        // nor in the local geocoder adds no tag.
                        Arrays.stream(locationSpans)
                                .flatMap(s -> OpenNLP.geocode(getTextForSpan(tokens, s), w).stream())
                                .forEach(tag -> tags.put(tag.word, tag));

                        // Only verbs, nouns and proper nouns are kept, minus BC and bracketed
                        // tokens; a word matching an event type name becomes an EventReference.
                        IntStream.range(0, tokens.length)
                                .filter(i -> posTags[i].equals("VERB") || posTags[i].equals("NOUN") || posTags[i].equals("PROPN"))
                                .filter(i -> !(tokens[i].equals("BC") || tokens[i].contains("[")))
                                .mapToObj(i -> new PartOfSpeech(tokens[i], posTags[i]))
                                .map(tag -> events.containsKey(tag.word) ? new EventReference(tag.word, events.get(tag.word)) : tag)
                                .forEach(tag -> tags.put(tag.word, tag));

                        // The name finders keep adaptive data between calls. Clearing it after
                        // every sentence makes each sentence's detection independent of earlier
                        // ones.
                        nameFinder.clearAdaptiveData();
                        dateFinder.clearAdaptiveData();
                        locationFinder.clearAdaptiveData();

                    }

                    System.out.println("Completed AI/ML");

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Placed after the try block so the monitor closes and the wait cursor resets even
                // when loading or tagging fails.
                pm.setProgress(1000);
                ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                pm.close();
            }).thenRunAsync(() -> {
            });
        } catch (Exception ex){
            // Only failures while reading the world or collecting event types reach this dialog;
            // errors inside the background task are printed there instead.
            JOptionPane.showMessageDialog(null, "The data can not be parsed.\n" + ex.getMessage(), "Data Format Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    /**
     * Joins tokens from the span start up to its exclusive end with single spaces. For example,
     * tokens New, York at positions 2 to 4 give New York, and an empty span gives an empty string.
     */
    private static String getTextForSpan(String[] tokens, Span s){
        StringBuilder s1 = new StringBuilder();
        for (int i = s.getStart(); i < s.getEnd(); i++){
            s1.append(tokens[i]).append(" ");
        }
        return s1.toString().trim();
    }

    /**
     * Prefers a world object under exactly this text, then the first match from the local geocoder
     * database if that is installed, and otherwise returns empty.
     */
    private static Optional<CrossReference> geocode(String word, World w){
        if (w.object(word) != null){
            return Optional.of(new CrossReference(word, w.object(word), null));
        } else if (GeoCoderLocalDB.isInstalled()) {
            Optional<CrossReference> ref = GeoCoderLocalDB.find(word).findFirst();
            if (ref.isPresent()) {
                return ref;
            }
        }
        return Optional.empty();
    }
}
