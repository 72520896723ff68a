/*
 * Offers a Swing action that scans a taggable data source for capitalized, uncommon words, looks
 * each one up as a place and attaches the matches as cross-reference tags. actionPerformed builds
 * an options dialog from the checkbox and radio-button fields. After Start, it tokenizes the
 * source on the calling thread and hands the words to a background task. That task fills a shared
 * word-to-tag map from the selected geocoders in turn, using lookupWithRR for the internal world
 * lookup. A follow-on stage applies the map to the source and saves the editor's metadata. The
 * progress monitor and wait cursor are set up before the task and reset at its end or in the
 * failure handler.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Stream;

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
import javax.swing.table.TableModel;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.parse.geocoder.GeoNames;
import org.cymetix.manager.resource.parse.geocoder.Pleiades;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.resource.type.RDF;
import org.cymetix.model.demography.Person;
import org.cymetix.model.technology.vehicle.Ship;

public class IdentifyPlaceNames extends AbstractAction {

	/**
	 * Suppliers are read at each use, so the action works on whichever source and editor they
	 * return when it runs, not when it was built.
	 */
	private final Supplier<DataSource> dataSource;
	private final Supplier<DataSourceEditor> editor;
	private final ImageIcon icon = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/findlocationsinsource.png"));

    /**
     * Geocoder choices; each ticked one runs in the background task in the order internal,
     * GeoNames, Pleiades, and a later one overwrites an earlier tag stored under the same word.
     */
    JCheckBox jRRGeocoder = new JCheckBox("Running Reality internal (fast)", true);
    JCheckBox jGNGeocoder = new JCheckBox("Geonames (slow)");
    JCheckBox jPLGeocoder = new JCheckBox("Pleiades (fast)");

    //  RADIO BUTTONS, TO CHOOSE THE ALGORITHM TO IDENTIFY CANDIDATES
    JRadioButton jBasicWords = new JRadioButton("Single capitalized words", true);
    /**
     * These two become mutually exclusive only once actionPerformed adds both to one button group.
     */
    JRadioButton jMultiWords = new JRadioButton("Multi-word proper nouns using OpenNLP");

    //  RADIO BUTTONS, TO CHOOSE WHICH VALID PLACES TO INCLUDE THAT APPEAR IN THE MOMENT OF TIME
    JRadioButton jAllDates = new JRadioButton("Use all objects on all dates", true);
    JRadioButton jMapDate = new JRadioButton("Only objects existing on map date");
    JRadioButton jSourceDate = new JRadioButton("Only objects existing on source date");

    //  CHECK BOXES, FOR WHAT OUTPUT TO GENERATE
    JCheckBox jOutputHyperlinks = new JCheckBox("Generate hyperlinks (Does not modify your file)", true);
    JCheckBox jOutputLocationInColumn = new JCheckBox("Generate location in table column (Modifies your file)");
    JCheckBox jOutputIDInColumn = new JCheckBox("Generate catalog IDs in table column  (Modifies your file)");
    JCheckBox jOutputIDInProperty = new JCheckBox("Generate catalog IDs as properties  (Modifies your file)");
    JCheckBox jOutputRDFTriplet = new JCheckBox("Generate linkages  (Modifies your file)");

	/**
	 * NAME and SMALL_ICON are the label and icon shown by any menu item or button built from this
	 * action; the suppliers are kept for actionPerformed.
	 */
	public IdentifyPlaceNames(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor) {
		putValue(Action.NAME, "IDENTIFY PLACE NAMES");
		putValue(Action.SMALL_ICON, icon);
		this.dataSource = dataSource;
		this.editor = editor;
	}

    interface DataSourceTokenizer<DataSource> {

    }

    /**
     * Emits the words of every cell in row-major order, so in a 2x3 table the words of cell (0,2)
     * come before those of (1,0); every word is buffered in a list before the stream is returned.
     */
    class TableParser implements DataSourceTokenizer {
        public Stream<String> parse(DataSource.ThatHasATable ds) throws IOException {
            //  SPLIT EVERY CELL OF THE TABLE INTO WORDS
            TableModel rawtable = ((DataSource.ThatHasATable)dataSource.get()).toTable();
            ArrayList<String> words = new ArrayList<>();
            for (int row=0; row < rawtable.getRowCount(); row++)
                for (int col=0; col < rawtable.getColumnCount(); col++) {
                    // Any run of whitespace separates words. A null cell value throws on toString().
                    ParseUtilities.parseWords(rawtable.getValueAt(row, col).toString()).forEach(s -> words.add(s));
                }
            return words.stream();
        }
    }

	@Override
	public void actionPerformed(ActionEvent e) {

        // Only sources that accept tags can receive results, so any other type stops with an error
        // before the dialog is built.
        if (! (dataSource.get() instanceof DataSource.ThatCanBeTagged)) {
            JOptionPane.showMessageDialog(null, "The data can not be parsed.", "Data Format Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        DataSource.ThatCanBeTagged ds = (DataSource.ThatCanBeTagged)dataSource.get();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(new JLabel("<html><body><b>Geocoders to locate place names:</b>"));
        panel.add(jRRGeocoder);
        panel.add(jGNGeocoder);
        panel.add(jPLGeocoder);
        panel.add(Box.createVerticalStrut(6));
        panel.add(new JLabel("<html><body><b>Algorithm to identify candidate names:</b>"));
        panel.add(jBasicWords);
        panel.add(jMultiWords);
        panel.add(Box.createVerticalStrut(6));
        panel.add(new JLabel("<html><body><b>Output:</b>"));
        panel.add(jOutputHyperlinks);
        panel.add(jOutputLocationInColumn);
        panel.add(jOutputIDInColumn);
        panel.add(jOutputIDInProperty);
        panel.add(jOutputRDFTriplet);
        panel.add(Box.createVerticalStrut(6));

        // Grouping makes the radio buttons exclusive; new groups are built on each invocation
        // around the same shared button fields.
        ButtonGroup group1 = new ButtonGroup();
        group1.add(jBasicWords);
        group1.add(jMultiWords);
        ButtonGroup group2 = new ButtonGroup();
        group2.add(jAllDates);
        group2.add(jMapDate);
        group2.add(jSourceDate);

        //  CONFIGURE THE GEOCODERS
        jGNGeocoder.addChangeListener(ev -> {
            // A change listener fires on every state change of the box, so the check runs whenever
            // it is ticked, showing the notice and starting the installer when the local geocoder
            // folder is not installed.
            if (jGNGeocoder.isSelected()) {
                InstalledFile.check("addons/geocoders/geocoding.db/").ifNotInstalled()
                    .then(() -> JOptionPane.showMessageDialog(null, "The optional local geocoder databases \n" +
                            "have not yet been installed. The installer \n" +
                            "will now restart so you can do that. Try this \n" +
                            "analysis again once the installation is completed.", "Install Optional Components", JOptionPane.INFORMATION_MESSAGE))
                    .thenInstall();
            }
        });
        jPLGeocoder.addChangeListener(ev -> {
            // Pleiades goes through the same add-on folder check and install prompt as GeoNames.
            if (jPLGeocoder.isSelected()) {
                InstalledFile.check("addons/geocoders/geocoding.db/").ifNotInstalled()
                        .then(() -> JOptionPane.showMessageDialog(null, "The optional local geocoder databases \n" +
                                "have not yet been installed. The installer \n" +
                                "will now restart so you can do that. Try this \n" +
                                "analysis again once the installation is completed.", "Install Optional Components", JOptionPane.INFORMATION_MESSAGE))
                        .thenInstall();
            }
        });

        //  CONFIGURE THE ALGORITHMS
        jMultiWords.addChangeListener(ev -> {
            // The multi-word option needs the OpenNLP add-on folder and uses the same
            // prompt-and-install path.
            if (jMultiWords.isSelected()) {
                InstalledFile.check("addons/machinelearning/opennlp/").ifNotInstalled()
                        .then(() ->JOptionPane.showMessageDialog(null, "The optional machine learning components \n" +
                                "have not yet been installed. The installer \n" +
                                "will now restart so you can do that. Try this \n" +
                                "analysis again once the installation is completed.", "Install Optional Components", JOptionPane.INFORMATION_MESSAGE))
                        .thenInstall();
            }
        });

        //  CONFIGURE THE CONDITIONS
        jMultiWords.setEnabled(false);
        // The multi-word option is disabled just above and the extraction below has no branch on
        // it, so candidates always come from single capitalized words; source-date filtering is
        // enabled only when the source carries its own date.
        jSourceDate.setEnabled(ds.date().isPresent());

        //  CONFIGURE OUTPUT OPTIONS
        jOutputHyperlinks.setEnabled(false);
        // Table outputs appear only for table sources, the property output only for GeoJSON and
        // the linkage output only for RDF, and all four are disabled; the hyperlink box, disabled
        // above, keeps its initial tick because the user cannot untick it.
        jOutputLocationInColumn.setVisible(ds instanceof DataSource.ThatHasATable);
        jOutputIDInColumn.setVisible(ds instanceof DataSource.ThatHasATable);
        jOutputIDInProperty.setVisible(ds instanceof GeoJSON);
        jOutputRDFTriplet.setVisible(ds instanceof RDF);
        jOutputLocationInColumn.setEnabled(false);
        jOutputIDInColumn.setEnabled(false);
        jOutputIDInProperty.setEnabled(false);
        jOutputRDFTriplet.setEnabled(false);

        int result = JOptionPane.showOptionDialog(null, panel, "Identify Place Names",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon, new String[] {"Start", "Cancel"}, null);

        // Index 0, "Start", equals OK_OPTION; "Cancel" or closing the dialog stops here.
        if (result != JOptionPane.OK_OPTION)
            return;

        // Progress runs from 0 to 1000 and the stages set 20, 100, 800 and 1000, so the GeoNames
        // lookup owns the span from 100 to 800, seventy percent of the bar.
        ProgressMonitor pm = new ProgressMonitor(null, "Processing Names", "", 0, 1000);
        pm.setProgress(0);

        // ds.tokens() runs on the calling thread, and its IOException is the one the outer catch
        // reports; failures inside the futures go to the exceptionally handler instead.
        try {
            //  TOKENIZE THE SOURCE DATA
            Stream<String> input = ds.tokens();

            // Filled by the lookup stage and read by the tag-applying stage, which thenRunAsync
            // starts only after the lookup stage has completed.
            HashMap<String, Tag> tags = new HashMap<>();

            //  RUN THIS AS A BACKGROUND PROCESS
            CompletableFuture.runAsync(() -> {
                // Runs on the default asynchronous executor. The token stream is consumed once
                // just below; each word must be non-empty because its first character is tested,
                // and every kept word is echoed to standard output.
                ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                //  KEEP THE UNCOMMON CAPITALIZED WORDS
                List<String> words = ParseUtilities.identifyUncommonWords(input)
                        .filter(word -> Character.isUpperCase(word.charAt(0)))
                        .peek(word -> System.out.println(" found: \"" + word + "\""))
                        .toList();

                pm.setProgress(20);

                //  CALL THE GEOCODERS AND PROCESS ANY CANDIDATES FOUND
                if (jRRGeocoder.isSelected()) {
                    // lookupWithRR yields zero or one reference per word, so words absent from the
                    // world drop out, and a repeated word keeps its last reference because puts
                    // are keyed by word.
                    words.stream()
                        .flatMap(word -> lookupWithRR(word))
                            .forEach(ref -> tags.put(ref.word, ref));
                }

                pm.setProgress(100);

                if (jGNGeocoder.isSelected()) {
                    // The whole word list is passed in one call; a GeoNames match replaces any
                    // internal match stored under the same word.
                    GeoNames.lookup(words)
                            .forEach(ref -> tags.put(ref.word, ref));
                }

                pm.setProgress(800);

                if (jPLGeocoder.isSelected()) {
                    // Runs last, so for a word found by all three geocoders the Pleiades reference
                    // is the one left in the map.
                    Pleiades.lookup(words)
                            .forEach(ref -> tags.put(ref.word, ref));
                }

                // Reached only when every lookup above returns normally; a thrown exception skips
                // these lines, and the exceptionally handler resets the cursor and closes the
                // monitor instead.
                pm.setProgress(1000);
                ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                //  CLOSE THE PROGRESS MONITOR
                pm.close();
            })
            .thenRunAsync(() -> {
                //  APPLY THE TAGS AS HYPERLINKS
                try {
                    // The source is read again from the supplier rather than reusing ds, and the
                    // tags are applied before saveMetaData so the save includes them.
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

                //  OUTPUT TO TABLE COLUMNS
                try {
                    if (jOutputLocationInColumn.isSelected() && dataSource.get() instanceof DataSource.ThatHasATable) {
                        //  NOT YET IMPLEMENTED
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "The cross references can not\n" +
                            "be applied to this data source.\n" +
                            ex.getMessage(), "Data Format Error", JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            })
            .exceptionally(ex -> {
                // An exception thrown in the lookup stage lands here and also skips the
                // tag-applying stage; ex is the completion wrapper, so its message names the
                // underlying cause, and returning null completes the chain normally.
                ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                pm.close();
                JOptionPane.showMessageDialog(null, "The data can not be parsed.\n" + ex.getMessage(), "Data Format Error", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
                return null;
            });
        }
        catch(IOException ex) {
            JOptionPane.showMessageDialog(null, "The data can not be parsed.\n" + ex.getMessage(), "Data Format Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    /**
     * Resolves a word against the current world and returns at most one reference carrying its
     * coordinate. Ships and people are excluded, and any exception becomes an empty stream, so one
     * failing word cannot stop the surrounding flatMap.
     */
    private Stream<CrossReference> lookupWithRR(String word) {
        try {
            //  QUERY THE WORLD
            RRObject o = Directory.getCurrentWorld().object(word);

            //  FAILED
            if (o == null)
                return Stream.empty();
                //  NO SHIPS OR PEOPLE
            else if (o.type() == Ship.TYPE || o.type() == Person.TYPE)
                return Stream.empty();
            else {
                //  TAKE THE DATE IN THE TIMELINE. IF THE OBJECT DOES NOT EXIST THEN, GET THE LATEST DATE W/ DATA
                CalendarDate date = ApplicationFrame.getApplicationFrame().getWorldTimelineManager().getCurrentDate();
                // When the object does not exist on the timeline's current date, its state is
                // taken from its latest date with real data; for example, an object that ceased to
                // exist before the displayed date still yields its last recorded coordinate.
                if (!o.existsOn(date))
                    date = o.timeline().getLatestDateOfRealData();

                //  THERE MUST BE A COORDINATE
                if (o.stateOn(date).coordinate() == Coordinate.NOWHERE)
                    return Stream.empty();

                //  MAKE THE XREF
                CrossReference ref = new CrossReference(word, o.stateOn(date).coordinate(), o, Citation.lookup("Running Reality"));
                return Stream.of(ref);
            }
        }
        catch (Exception e) {
            return Stream.empty();
        }
    }
}
