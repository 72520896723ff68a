/*
 * Shows one record of an ATF source at a time in a tabbed Swing panel, with a spinner and
 * Previous/Next buttons for moving between records. loadRecord clamps the index, increments a
 * generation counter and converts the record on a virtual thread into one HTML tab per TEI display
 * choice plus a final native-text tab. The results are applied on the event dispatch thread only
 * if no newer request has started since. The tab the user picks is remembered in fields and in the
 * preference store, and preferredIndex reselects the closest match after each load.
 * changingControls is set while the code itself changes the spinner or the tabs, so their
 * listeners do not take those changes for user actions.
 */
package org.cymetix.manager.resource.viewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.type.TEI;
import org.cymetix.manager.resource.type.custom.ATF;

/**
 * Interactive viewer for ATF tablet collections.
 *
 * <p>The viewer displays one requested record and keeps the preferred
 * representation when the user moves from one tablet to another. Each record
 * is converted to TEI on a background thread when it is requested.</p>
 */
public class ATFViewer extends DataSourceViewerComponent<ATF> {
    /**
     * Holds the 1-based record number; the maximum of 1 is widened by updateNavigation once a
     * request or a record count is known.
     */
    final JSpinner jRecordSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));
    final JLabel jRecordLabel = new JLabel("Loading ATF records…");
    final JLabel jStatusLabel = new JLabel(" ");
    final JTabbedPane jTabs = new JTabbedPane();
    private final JLabel jRecordCountLabel = new JLabel();
    private final JButton jPreviousButton = new JButton("Previous");
    private final JButton jNextButton = new JButton("Next");

    /**
     * Incremented by every loadRecord call; each background result compares its captured value
     * with this one on the event dispatch thread and discards itself if a newer request exists.
     */
    private int generation;
    /**
     * Stays zero until a load succeeds, and is reset to zero for an empty source; zero means no
     * upper bound is known, so the clamps in loadRecord and ensureRecordVisible are skipped.
     */
    private int recordCount;
    /**
     * Zero-based index of the record being shown or being loaded.
     */
    private int requestedRecord;
    private boolean changingControls;

    private final Preferences preferences;
    /**
     * Last TEI tab the user picked; it is left unchanged when the native tab is picked, which only
     * sets preferredNative, so returning to an HTML preference restores the earlier choice.
     */
    private TEI.DisplayChoice preferredChoice;
    private boolean preferredNative;
    /**
     * Choices of the current HTML tabs in tab order, so tab i shows choice i and the native tab
     * sits at index size().
     */
    private List<TEI.DisplayChoice> displayedChoices = List.of();
    /**
     * Loaded once on first use and shared by all viewers; cuneiformFont() reads and writes it only
     * while holding the class lock.
     */
    private static Font cuneiformFont;

    /**
     * Creates an ATF viewer using the default preference store.
     *
     * @param source ATF source to display
     */
    public ATFViewer(ATF source) {
        this(source, IOUtilities.getPreferences(ATFViewer.class));
    }

    /**
     * Creates an ATF viewer with an explicit preference store.
     *
     * @param source ATF source to display
     * @param preferences representation preference store
     */
    ATFViewer(ATF source, Preferences preferences) {
        this.preferences = preferences;

        // An absent key yields CUNEIFORM through the default, and a stored name that is not a
        // constant makes valueOf throw, which also falls back to CUNEIFORM; language and script
        // default to empty strings.
        TEI.Representation representation;
        try {
            representation = TEI.Representation.valueOf(
                preferences.get("Representation", TEI.Representation.CUNEIFORM.name()));
        } catch (IllegalArgumentException badRepresentation) {
            representation = TEI.Representation.CUNEIFORM;
        }
        this.preferredChoice = new TEI.DisplayChoice(
            representation,
            preferences.get("Language", ""),
            preferences.get("Script", ""));

        setDataSource(source);

        // The UI is built on the event dispatch thread; when constructed elsewhere, the panel
        // stays empty until the queued initialize runs.
        if (SwingUtilities.isEventDispatchThread()) {
            initialize();
        } else {
            SwingUtilities.invokeLater(this::initialize);
        }
    }

    private void initialize() {
        setLayout(new BorderLayout(0, 5));

        JPanel navigation = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        navigation.add(jPreviousButton);
        navigation.add(new JLabel("Record"));
        navigation.add(jRecordSpinner);
        navigation.add(jRecordCountLabel);
        navigation.add(jNextButton);

        // The "#" pattern shows a plain integer without grouping separators.
        jRecordSpinner.setEditor(new JSpinner.NumberEditor(jRecordSpinner, "#"));
        jRecordSpinner.setToolTipText("Choose the tablet record to display");
        jRecordSpinner.getAccessibleContext().setAccessibleName("ATF record number");

        JPanel header = new JPanel(new BorderLayout(0, 5));
        header.setBorder(new EmptyBorder(5, 5, 0, 5));
        header.add(navigation, BorderLayout.NORTH);
        header.add(jRecordLabel, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        jTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        add(jTabs, BorderLayout.CENTER);

        jStatusLabel.setBorder(new EmptyBorder(0, 5, 5, 5));
        add(jStatusLabel, BorderLayout.SOUTH);

        // loadRecord clamps, so Previous on record 0 requests -1 and stays at 0.
        jPreviousButton.addActionListener(e -> loadRecord(requestedRecord - 1));
        jNextButton.addActionListener(e -> loadRecord(requestedRecord + 1));
        jRecordSpinner.addChangeListener(e -> {
            if (!changingControls) {
                // The spinner is 1-based, so shown value 3 loads index 2.
                loadRecord(((Number) jRecordSpinner.getValue()).intValue() - 1);
            }
        });
        jTabs.addChangeListener(e -> {
            int selected = jTabs.getSelectedIndex();
            // The index is -1 when every tab has been removed, as the empty-source and
            // load-failure paths do outside changingControls.
            if (changingControls || selected < 0) {
                return;
            }
            // The native tab is always last, so an index equal to the number of HTML choices means
            // native ATF; only TEI choices are written to the preference store, so a native
            // preference lasts only as long as this viewer.
            preferredNative = selected >= displayedChoices.size();
            if (!preferredNative) {
                preferredChoice = displayedChoices.get(selected);
                preferences.put("Representation", preferredChoice.representation().name());
                preferences.put("Language", preferredChoice.language());
                preferences.put("Script", preferredChoice.script());
            }
        });

        loadRecord(0);
    }

    @Override
    public void ensureRecordVisible(int recordnumber, RecordPosition recordposition) {
        // Negative record numbers are ignored.
        if (recordnumber < 0) {
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> ensureRecordVisible(recordnumber, recordposition));
            return;
        }
        // Clamps to the last known record, e.g. recordCount 5 and request 9 give 4; with an
        // unknown count the number passes through and loadRecord clamps it against the source's
        // total.
        int selected = recordCount > 0 ? Math.min(recordnumber, recordCount - 1) : recordnumber;
        // A record that is already requested is not reloaded.
        if (selected != requestedRecord) {
            loadRecord(selected);
        }
    }

    /** Prepared HTML view for one TEI display choice. */
    private record RenderedView(TEI.DisplayChoice choice, String title, String html) {}

    private void loadRecord(int index) {
        // Clamps to the range: -1 becomes 0, and with recordCount 10 an index of 12 becomes 9.
        requestedRecord = Math.max(0, index);
        if (recordCount > 0) {
            requestedRecord = Math.min(requestedRecord, recordCount - 1);
        }

        int requested = requestedRecord;
        // The captured value identifies this request when the results come back.
        int request = ++generation;
        // Updates the spinner at once so it shows the requested record while the load runs.
        updateNavigation();
        jStatusLabel.setText("Loading record " + (requested + 1) + "…");

        // Earlier loads are not cancelled; they run to completion and their results are dropped by
        // the generation check.
        Thread.ofVirtual().name("ATF record viewer").start(() -> {
            try {
                // The total is read again on every load, so the clamp below uses the source's
                // current count.
                int total = datasource.recordCount();
                if (total == 0) {
                    SwingUtilities.invokeLater(() -> {
                        if (request != generation) {
                            return;
                        }
                        recordCount = 0;
                        jTabs.removeAll();
                        jRecordLabel.setText("No ATF records");
                        jStatusLabel.setText("No tablet headers were found in this source.");
                        // With recordCount zero, this disables the spinner and both buttons.
                        updateNavigation();
                    });
                    return;
                }

                // Clamps against the fresh total, e.g. requested 7 with total 5 gives record 4.
                int selected = Math.min(requested, total - 1);
                ATF.TextRecord record = datasource.record(selected);
                var nativeText = record.atf();
                var views = new ArrayList<RenderedView>();
                String renderingError = null;
                Font scriptFont = null;

                // A conversion failure keeps the views built before it and still shows the native
                // tab, with the message in the status line; if only the font fails, every view is
                // shown without the cuneiform font.
                try {
                    String xml = record.toTEI();
                    List<TEI.DisplayChoice> choices = TEI.displayChoices(xml);
                    for (TEI.DisplayChoice choice : choices) {
                        // Choices without a representation get no tab, since the switch in title
                        // cannot take a null.
                        if (choice.representation() == null) {
                            continue;
                        }
                        views.add(new RenderedView(choice,
                            title(choice, choices),
                            TEI.convertXML(xml, choice)));
                    }
                    scriptFont = cuneiformFont();
                } catch (IOException cannotRender) {
                    renderingError = cannotRender.getMessage();
                }

                final String error = renderingError;
                var font = scriptFont;
                // An unmodifiable snapshot handed to the event dispatch thread.
                List<RenderedView> rendered = List.copyOf(views);
                SwingUtilities.invokeLater(() -> {
                    if (request != generation) {
                        return;
                    }
                    // Count and index are stored only here, together with the tabs, so they always
                    // describe what is displayed.
                    recordCount = total;
                    requestedRecord = selected;
                    // Removing and adding tabs and setting the selection fire change events; the
                    // flag keeps the tab listener from overwriting the stored preference with
                    // them.
                    changingControls = true;
                    try {
                        jTabs.removeAll();
                        displayedChoices = rendered.stream().map(RenderedView::choice).toList();
                        for (RenderedView view : rendered) {
                            var text = new JEditorPane();
                            text.setEditorKit(new TEIEditorKit());
                            text.setText(view.html());
                            text.setEditable(false);
                            // Must follow setText, since it styles the cuneiform characters
                            // already in the document.
                            applyCuneiformFont(text, font);
                            text.setCaretPosition(0);
                            jTabs.addTab(view.title(), new JScrollPane(text));
                        }

                        // The native source is always available as the last tab.
                        var nativeViewer = new JTextArea(nativeText);
                        // Keeps the look-and-feel font size and switches only the family to
                        // monospaced.
                        nativeViewer.setFont(new Font(Font.MONOSPACED, Font.PLAIN, nativeViewer.getFont().getSize()));
                        nativeViewer.setEditable(false);
                        nativeViewer.setCaretPosition(0);
                        jTabs.addTab("Native ATF", new JScrollPane(nativeViewer));
                        // preferredIndex returns a value from 0 to the number of HTML tabs, and
                        // that last index is the native tab.
                        jTabs.setSelectedIndex(preferredIndex());
                    } finally {
                        changingControls = false;
                    }
                    updateNavigation();
                    jStatusLabel.setText(error == null ? " "
                        : "Cannot convert this record to TEI: " + error);
                    jRecordLabel.setText(record.id() + " — " + record.title());
                });
            } catch (IOException | RuntimeException cannotLoad) {
                SwingUtilities.invokeLater(() -> {
                    if (request != generation) {
                        return;
                    }
                    jTabs.removeAll();
                    jRecordLabel.setText("Cannot load ATF record " + (requested + 1));
                    jStatusLabel.setText(cannotLoad.getMessage());
                });
            }
        });
    }

    /**
     * Picks a tab in this order: the native tab if it was last chosen, then a choice equal to the
     * preferred one, then the same representation with any language or script, then the first
     * cuneiform tab, then the first original tab, then tab 0. For example, a preferred German
     * translation on a record with only an English translation selects the English tab; with no
     * HTML tabs, tab 0 is the native tab.
     */
    private int preferredIndex() {
        if (preferredNative) {
            return displayedChoices.size();
        }
        for (int index = 0; index < displayedChoices.size(); index++) {
            if (displayedChoices.get(index).equals(preferredChoice)) {
                return index;
            }
        }
        for (int index = 0; index < displayedChoices.size(); index++) {
            if (displayedChoices.get(index).representation() == preferredChoice.representation()) {
                return index;
            }
        }
        for (TEI.Representation fallback : List.of(TEI.Representation.CUNEIFORM, TEI.Representation.ORIGINAL)) {
            for (int index = 0; index < displayedChoices.size(); index++) {
                if (displayedChoices.get(index).representation() == fallback) {
                    return index;
                }
            }
        }
        return 0;
    }

    private void updateNavigation() {
        changingControls = true;
        try {
            var model = (SpinnerNumberModel) jRecordSpinner.getModel();
            // The maximum is at least the requested number, so the value set never exceeds the
            // model's maximum while the count is unknown, e.g. index 4 with count 0 gives maximum
            // 5.
            int maximum = Math.max(requestedRecord + 1, recordCount);
            model.setMaximum(maximum);
            model.setValue(requestedRecord + 1);
            ((JSpinner.NumberEditor) jRecordSpinner.getEditor()).getTextField()
                .setColumns(Integer.toString(maximum).length());

            // Controls are disabled until a record count is known; Previous is off on the first
            // record and Next on the last.
            jRecordSpinner.setEnabled(recordCount > 0);
            jRecordCountLabel.setText(recordCount > 0 ? "of " + recordCount : "");
            jPreviousButton.setEnabled(recordCount > 0 && requestedRecord > 0);
            jNextButton.setEnabled(recordCount > 0 && requestedRecord < recordCount - 1);
        } finally {
            changingControls = false;
        }
    }

    private static String title(TEI.DisplayChoice choice, List<TEI.DisplayChoice> choices) {
        // Translations are titled by language, e.g. "en" gives "English", or "Translation" when no
        // language is set.
        String title = switch (choice.representation()) {
            case ORIGINAL -> "Original";
            case CUNEIFORM -> "Cuneiform";
            case TRANSLITERATION -> "Transliteration";
            case NORMALIZATION -> "Normalization";
            case TRANSLATION -> choice.language().isBlank() ? "Translation"
                : Locale.forLanguageTag(choice.language()).getDisplayName(Locale.ENGLISH);
        };

        // Only representations other than translation that occur more than once get a suffix: the
        // language display name, or else the script, e.g. two transliterations become
        // "Transliteration (English)" and so on; with both blank, tabs can share a title.
        if (choice.representation() != TEI.Representation.TRANSLATION
            && choices.stream()
                .filter(other -> other.representation() == choice.representation())
                .count() > 1L) {
            String detail = choice.language().isBlank() ? choice.script()
                : Locale.forLanguageTag(choice.language()).getDisplayName(Locale.ENGLISH);
            if (!detail.isBlank()) {
                title = title + " (" + detail + ")";
            }
        }
        return title;
    }

    /**
     * Synchronized because record loads call it from several virtual threads. A missing resource
     * or bad font data throws IOException and leaves the cache null, so the next call tries again.
     * The font is registered with the graphics environment, which makes its family name, used in
     * applyCuneiformFont, known to it.
     */
    private static synchronized Font cuneiformFont() throws IOException {
        if (cuneiformFont == null) {
            String resource = "/org/cymetix/model/technology/knowledge/relationship/fonts/NotoSansCuneiform-Regular.ttf";
            try (var input = ATFViewer.class.getResourceAsStream(resource)) {
                if (input == null) {
                    throw new IOException("The bundled cuneiform font is missing.");
                }
                cuneiformFont = Font.createFont(Font.TRUETYPE_FONT, input);
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(cuneiformFont);
            } catch (FontFormatException badFont) {
                throw new IOException("Cannot load the bundled cuneiform font.", badFont);
            }
        }
        return cuneiformFont;
    }

    private static void applyCuneiformFont(JEditorPane pane, Font font) {
        // Does nothing without a font or when the document does not support character attributes.
        if (font == null || !(pane.getDocument() instanceof StyledDocument document)) {
            return;
        }
        try {
            String content = document.getText(0, document.getLength());
            var attributes = new SimpleAttributeSet();
            StyleConstants.setFontFamily(attributes, font.getFamily());
            // Cuneiform runs are drawn at no less than 18 points.
            StyleConstants.setFontSize(attributes, Math.max(18, pane.getFont().getSize()));

            // Walks by code point because cuneiform characters lie outside the Basic Multilingual
            // Plane and take two chars each; consecutive cuneiform code points form one run, so
            // "a" plus two signs plus a space gives a single four-char styled range at offset 1.
            for (int start = 0; start < content.length();) {
                int character = content.codePointAt(start);
                int end = start + Character.charCount(character);
                if (Character.UnicodeScript.of(character) == Character.UnicodeScript.CUNEIFORM) {
                    while (end < content.length()
                        && Character.UnicodeScript.of(content.codePointAt(end))
                            == Character.UnicodeScript.CUNEIFORM) {
                        end += Character.charCount(content.codePointAt(end));
                    }
                    // false merges the family and size into the existing attributes instead of
                    // replacing them.
                    document.setCharacterAttributes(start, end - start, attributes, false);
                }
                start = end;
            }
        } catch (BadLocationException impossible) {
            // Offsets come from the document's own text and length, so this branch is not expected
            // to run.
            throw new IllegalStateException(impossible);
        }
    }
}
