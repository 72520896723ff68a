/*
 * Offers a Swing action that runs a text source through a local OpenNLP pipeline and a
 * language-model query, then attaches the resulting name, date and location references as tags.
 * actionPerformed first checks that the OpenNLP add-on is installed, shows an options dialog, and
 * reads the service access key and the source text before starting a background task. That task
 * splits the text into sentences, tokenizes and tags each one, and collects entity spans into a
 * shared word-to-tag map through getTextForSpan and geocode. It then asks the service for the
 * text's subject, and a follow-on stage applies the map to the source and saves the editor's
 * metadata.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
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

import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.parse.geocoder.GeoCoderLocalDB;
import org.cymetix.manager.resource.parse.llm.Question;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.util.Authentication;

public class IdentifySentenceStructure extends AbstractAction {

	private final Supplier<DataSource> dataSource;
	private final Supplier<DataSourceEditor> editor;
	private final ImageIcon icon = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/185.png"));

    /**
     * Only the internal geocoder starts ticked, and the other two are disabled in actionPerformed
     * so they cannot be turned on.
     */
    JCheckBox jRRGeocoder = new JCheckBox("Running Reality internal (fast)", true);
    JCheckBox jGNGeocoder = new JCheckBox("Geonames (slow)", false);
    JCheckBox jPLGeocoder = new JCheckBox("Pleiades (fast)", false);

    // RADIO BUTTONS TO CHOOSE THE NLP MODELS TO DO THE PROCESSING
    JRadioButton jOpenNLP = new JRadioButton("Open Natural Language Parser (OpenNLP)", true);
    JRadioButton jOpenAIGPT2 = new JRadioButton("OpenAI GPT-2", false);
    /**
     * Starts selected along with jOpenNLP; because only the two language-model buttons share a
     * group, the local parser button is not exclusive with this one.
     */
    JRadioButton jOpenAIGPT4 = new JRadioButton("OpenAI GPT-3.5 (requires OpenAI access token)", true);
    JRadioButton jOtherNP = new JRadioButton("Other NLP model in ONNX format", false);

	// CHECK BOXES, FOR WHAT OUTPUT TO GENERATE
    JCheckBox jOutputHyperlinks = new JCheckBox("Generate hyperlinks (Does not modify your file)", true);
    JCheckBox jOutputNDL = new JCheckBox("Generate name, date, and location annotations (Does not modify your file)", true);
    JCheckBox jOutputPOS = new JCheckBox("Generate part-of-speech annotations (Does not modify your file)", true);

    /**
     * NAME and SMALL_ICON set the label and icon that menus or buttons built from this action
     * display; the suppliers are read later by actionPerformed.
     */
    public IdentifySentenceStructure(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor) {
		putValue(Action.NAME, "AI/MACHINE LEARNING");
		putValue(Action.SMALL_ICON, icon);
		this.dataSource = dataSource;
		this.editor = editor;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		//  REQUIRE MACHINE LEARNING REQUIREMENTS
        InstalledFile.check("addons/machinelearning/opennlp/").ifNotInstalled()
            .then(() ->JOptionPane.showMessageDialog(null, "The optional machine learning components \n" +
                    "have not yet been installed. The installer \n" +
                    "will now restart so you can do that. Try this \n" +
                    "analysis again once the installation is completed.", "Install Optional Components", JOptionPane.INFORMATION_MESSAGE))
            .thenInstall();

        // The add-on check above runs before the source type is tested, so the install prompt can
        // appear even for a source that is then rejected here.
        if (! (dataSource.get() instanceof DataSource.ThatCanBeTagged)) {
			JOptionPane.showMessageDialog(null, "The data can not be parsed.", "Data Format Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		DataSource.ThatCanBeTagged ds = (DataSource.ThatCanBeTagged)dataSource.get();

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(new JLabel("<html><body><b>AI / Machine Learning models:</b>"));
		panel.add(jOpenNLP);
        panel.add(jOpenAIGPT2);
        panel.add(jOpenAIGPT4);
		panel.add(jOtherNP);
		panel.add(Box.createVerticalStrut(6));
        panel.add(new JLabel("<html><body><b>Geocoders to locate place names:</b>"));
        panel.add(jRRGeocoder);
        panel.add(jGNGeocoder);
        panel.add(jPLGeocoder);
		panel.add(Box.createVerticalStrut(6));
		panel.add(new JLabel("<html><body><b>Output:</b>"));
        panel.add(jOutputHyperlinks);
        panel.add(jOutputNDL);
        panel.add(jOutputPOS);
		panel.add(Box.createVerticalStrut(6));

		// Only the two language-model buttons are grouped, making them exclusive with each other
		// but not with jOpenNLP or jOtherNP.
		ButtonGroup group1 = new ButtonGroup();
		group1.add(jOpenAIGPT2);
		group1.add(jOpenAIGPT4);

		//  CONFIGURE MODELS
		jOpenAIGPT2.setEnabled(false);
		// GPT-2 and the ONNX option are disabled, so OpenNLP and the second language-model option
		// are the only model choices a user can change.
		jOpenAIGPT4.setEnabled(true);
		jOtherNP.setEnabled(false);

		//  CONFIGURE OUTPUT OPTIONS AND GEOCODERS
		jOutputHyperlinks.setEnabled(false);
		// Hyperlink output keeps its initial tick because it cannot be unticked, and of the
		// geocoders only the internal one remains changeable.
		jGNGeocoder.setEnabled(false);
		jPLGeocoder.setEnabled(false);

		int result = JOptionPane.showOptionDialog(null, panel, "Process Text with AI / Machine Learning",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon, new String[] {"Start", "Cancel"}, null);

		// Anything other than Start, including closing the dialog, returns before the access key
		// is read.
		if (result != JOptionPane.OK_OPTION)
			return;

        // Read before the progress monitor opens; when no key is stored, orElseThrow throws
        // NoSuchElementException, which is outside the try below and so ends actionPerformed
        // without a dialog.
        String accesskey = Authentication.getAccessKey("OpenAI").orElseThrow();

		// Bounded 0 to 1000, but only the start and end values are set, so the bar goes from empty
		// straight to full.
		ProgressMonitor pm = new ProgressMonitor(null, "Processing text with AI / Machine learning", "", 0, 1000);
		pm.setProgress(0);
		
		try {
			//  COLLECT THE TAGS
			HashMap<String, Tag> tags = new HashMap<>();
            // Taken once on the calling thread, so every lookup in the background task uses the
            // same world.
            World w = Directory.getCurrentWorld();
            // Maps each event class's lower-cased simple name to the class, gathered from every
            // object type; when two classes share a simple name, the merge function keeps the
            // first one met, so two Battle classes both land under battle as whichever came first.
            Map<String, ? extends Class<? extends RREvent>> events = StreamSupport.stream(Directory.ObjectTypes.getAll().spliterator(), false)
                    .flatMap(otype -> otype.events().stream())
                    .collect(Collectors.toMap(
                            etype -> etype.getSimpleName().toLowerCase(),
                            etype -> etype,
                            (etype1, etype2) -> etype1
                    ));

            // A taggable source that does not have text throws ClassCastException here, which the
            // outer catch reports as a parse error.
            String text = ((DataSource.ThatHasText)ds).text();

			//  RUN THIS AS A BACKGROUND PROCESS
			CompletableFuture.runAsync(() -> {
				// Runs on the default asynchronous executor; the cursor and monitor are reset at
				// the end of this stage.
				ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				System.out.println("Running AI/ML");

				//	USE OPEN NLP
				try (   InputStream is_sentence = new InstalledFile("addons/machinelearning/opennlp/opennlp-en-ud-ewt-sentence-1.0-1.9.3.bin").toInputStream();
						InputStream is_token = new InstalledFile("addons/machinelearning/opennlp/opennlp-en-ud-ewt-tokens-1.0-1.9.3.bin").toInputStream();
						InputStream is_pos = new InstalledFile("addons/machinelearning/opennlp/opennlp-en-ud-ewt-pos-1.0-1.9.3.bin").toInputStream();
						InputStream is_lemmatizer = new InstalledFile("addons/machinelearning/opennlp/en-lemmatizer.dict.txt").toInputStream();
						InputStream is_name = new InstalledFile("addons/machinelearning/opennlp/en-ner-person.bin").toInputStream();
						InputStream is_date = new InstalledFile("addons/machinelearning/opennlp/en-ner-date.bin").toInputStream();
						InputStream is_location = new InstalledFile("addons/machinelearning/opennlp/en-ner-location.bin").toInputStream())
				{
					// All seven models are built inside the try-with-resources, so their input
					// streams close once construction is done; a missing model file skips the
					// whole pipeline to the catch, after which the subject query still runs.
					SentenceDetectorME sentenceDetector = new SentenceDetectorME(new SentenceModel(is_sentence));
					TokenizerME tokenizer = new TokenizerME(new TokenizerModel(is_token));
					DictionaryLemmatizer lemmatizer = new DictionaryLemmatizer(is_lemmatizer);
					NameFinderME nameFinder = new NameFinderME(new TokenNameFinderModel(is_name));
					NameFinderME dateFinder = new NameFinderME(new TokenNameFinderModel(is_date));
					NameFinderME locationFinder = new NameFinderME(new TokenNameFinderModel(is_location));
					POSTaggerME posTagger = new POSTaggerME(new POSModel(is_pos));

					// Each sentence is processed on its own: tokens first, then part-of-speech
					// tags, which the lemmatizer needs alongside the tokens, then the three entity
					// finders over the same token array.
					for (String sentence : sentenceDetector.sentDetect(text)) {
						tokenizer.tokenizePos(sentence);
						String[] tokens = tokenizer.tokenize(sentence);
						String[] posTags = posTagger.tag(tokens);
						lemmatizer.lemmatize(tokens, posTags);

                        Span[] nameSpans = nameFinder.find(tokens);
                        Span[] dateSpans = dateFinder.find(tokens);
                        Span[] locationSpans = locationFinder.find(tokens);

                        // Person spans whose first token is BC are dropped; the rest become
                        // references linked to the world object of the same name when one exists.
                        Arrays.stream(nameSpans)
                                .filter(s -> !tokens[s.getStart()].equals("BC"))   //  SKIP NAMES STARTING WITH "BC"
                                .map(s -> new CrossReference(getTextForSpan(tokens, s)))
                                .map(ref -> w.object(ref.word) == null
                                        ? ref   //  NAMES NOT IN THE WORLD STAY UNLINKED
                                        : new CrossReference(ref.word, w.object(ref.word), null))
                                .forEach(tag -> {
                                    // Keyed by span text, so a later span with the same text
                                    // replaces the earlier entry; within one sentence a location
                                    // written after a name or date of the same text wins.
                                    tags.put(tag.word, tag);
                                });

                        // Date spans become plain references with no linked object.
                        Arrays.stream(dateSpans)
                                .map(s -> new CrossReference(getTextForSpan(tokens, s)))
                                .forEach(tag -> {
                                    tags.put(tag.word, tag);
                                });

                        // Each location span resolves to at most one reference through geocode;
                        // places it cannot resolve are left out entirely.
                        Arrays.stream(locationSpans)
                                .flatMap(s -> geocode(getTextForSpan(tokens, s), w).stream())
                                .forEach(tag -> {
                                    tags.put(tag.word, tag);
                                });
                        // Resets the finders' adaptive data so features remembered from this
                        // sentence do not influence the next one.
                        nameFinder.clearAdaptiveData();
                        dateFinder.clearAdaptiveData();
                        locationFinder.clearAdaptiveData();
					}

				} catch (Exception e1) {
                    // Failures in the local pipeline are only printed; tags gathered before the
                    // failure stay in the map and processing moves on to the subject query.
                    e1.printStackTrace();
				}

                    //  ASK THE LANGUAGE MODEL FOR THE SUBJECT OF THE TEXT
                    System.out.println("Identifying subject of the text....");
                    // An empty answer, or one that cannot be turned into a name, falls back to Name.UNKNOWN.
                    Name subject = Name.UNKNOWN;
                    try {
                        // Sends the whole text with the subject question and the access key,
                        // printing the service's output through the callback, and maps the answer
                        // to a Name when it can.
                        subject = OpenAI.SERVICE.analyze(text, Name.UNKNOWN, new Question.SubjectQuestion(), accesskey, s -> System.out.println(s))
                                .flatMap(answer -> answer.toName())
                                .orElse(Name.UNKNOWN);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                    System.out.println("Found subject to be: " + subject);

				System.out.println("Completed AI/ML");

				//  CLOSE THE PROGRESS MONITOR
                pm.setProgress(1000);
                ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				pm.close();
			})
			.thenRunAsync(() -> {
				//	APPLY THE TAGS AS HYPERLINKS
				try {
					// The source is read again from the supplier, and the tags are applied before
					// saveMetaData so the saved metadata includes them.
					if (jOutputHyperlinks.isSelected() && dataSource.get() instanceof DataSource.ThatCanBeTagged) {
						((DataSource.ThatCanBeTagged) dataSource.get()).applyTags(tags);
						editor.get().saveMetaData();
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, "The cross references can not\n" +
							"be applied to this data source.\n" +
							ex.getMessage(), "Data Format Error", JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
				}
			});
		}
		catch (Exception ex) {
			// Catches failures raised on the calling thread, such as the text cast or the world
			// and event lookups, before the background task starts.
			JOptionPane.showMessageDialog(null, "The data can not be parsed.\n" + ex.getMessage(), "Data Format Error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Joins the tokens from the span's start, inclusive, to its end, exclusive, with single
	 * spaces; for tokens in, New, York and a span of 1 to 3 it returns New York, and an empty span
	 * gives an empty string.
	 */
	private String getTextForSpan(String[] tokens, Span s) {
		final StringBuilder builder = new StringBuilder();
		for (int i = s.getStart(); i < s.getEnd(); i++) {
			builder.append(tokens[i]).append(" ");
		}
		return builder.toString().trim();
    }

    /**
     * Looks the place up in the world first; only when it is absent there and the local geocoder
     * database is installed does it take that database's first match, otherwise it returns empty.
     */
    private Optional<CrossReference> geocode(String word, World w) {
        //  TRY THE BUILT IN DATABASE OF PLACES FIRST
        if (w.object(word) != null)
            return Optional.of(new CrossReference(word, w.object(word), null));

        //  OTHERWISE ASK THE LOCAL GEOCODER DATABASE
        else if (GeoCoderLocalDB.isInstalled()) {
            // Only the first match is kept, so an ambiguous name resolves to whichever entry the
            // database returns first.
            Optional<CrossReference> ref = GeoCoderLocalDB.find(word).findFirst();
            if (ref.isPresent())
                return ref;
            else
                return Optional.empty();
        }
        else
            return Optional.empty();
    }
}
