/*
 * Swing panel that edits an object's text, either in one source format with an optional language
 * or as a raw representations XML envelope, and reports edits to change listeners. Stored text
 * comes in through setObject, setDisplayPosition or setData, which call loadText. loadText either
 * unpacks a single representation into the format combo, language field and editor pane, or shows
 * the stored XML unchanged. Edits set dirty and fire change events, and getData or
 * getDataAsFactoidContent rebuild the stored form through encodedText. File imports run on a
 * virtual thread and return their result on the event thread, where importVersion discards any
 * result that a later import, load, disable or removal has superseded. The loading flag is set
 * around every fill from stored data so the field listeners do not mark that data as edited.
 */
package org.cymetix.model.technology.knowledge.relationship;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.graphics.text.PageText;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.DataEditor;
import org.cymetix.manager.resource.analysis.CameraSource;
import org.cymetix.manager.resource.analysis.OpticalCharacterRecognition;
import org.cymetix.manager.util.Clipboard;
import org.cymetix.manager.util.UIReference;

public final class TextEditor extends JPanel
    implements DataEditor<TextData>
{
    /**
     * Matches "[Text] has text = ..." or "[Text] has format = ..." in any letter case; DOTALL lets
     * group 2 span several lines, and "= ?" takes at most one space, so "[Text] has text =  abc"
     * gives " abc".
     */
    private static final Pattern FACTOID = Pattern.compile("^\\[Text\\]\\s+has\\s+(text|format)\\s*= ?(.*)$",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private RRObject object;
    private DisplayPosition displayPosition;
    private boolean editable = true;
    /**
     * Set while fields are filled from stored data, so changed() ignores the document and combo
     * events that the filling raises.
     */
    private boolean loading;
    /**
     * True after a user edit or import since the last load; it stops setDisplayPosition from
     * overwriting unsaved edits and is what hasDataEdits reports.
     */
    private boolean dirty;
    /**
     * True while a file import runs in the background; it makes every control read-only and counts
     * as a validation issue.
     */
    private boolean importing;
    /**
     * The single representation that was loaded, kept so its script and role are written back by
     * encodedText; null in the raw XML view and after an import.
     */
    private TextFactoid.Value sourceRepresentation;
    // Combo index of the entry that holds the stored representations XML as is.
    private static final int REPRESENTATIONS_XML = TextData.Format.values().length;
    /**
     * Incremented by each import start and each cancel; a background result is applied only if the
     * version it captured is still current.
     */
    private long importVersion;
    /**
     * Kept in a field so removeNotify unregisters the same instance that addNotify registered.
     */
    private final Runnable clipboardListener = this::updateControls;
    public TextEditor()
    {
        initComponents();

        // TEI follows the formats from the form; the last entry shows stored
        // representations XML unchanged, e.g. when a text has several of them.
        jFormatComboBox.addItem("TEI XML");
        jFormatComboBox.addItem("Text representations (XML)");

        jLanguageTextField.setToolTipText("Optional language or alphabet label, for example French or Latin script.");
        jImportFileButton.setToolTipText("Import from file (including TEI and EpiDoc)");
        jPasteButton.setIcon(UIReference.ICON_PASTE);
        jImportFileButton.setIcon(UIReference.ICON_DOCUMENT);
        jImportCameraButton.setIcon(UIReference.ICON_CAMERA);
        jPasteButton.getAccessibleContext().setAccessibleName("Paste text");
        jImportFileButton.getAccessibleContext().setAccessibleName("Import from file");
        jImportCameraButton.getAccessibleContext().setAccessibleName("Import from camera");

        // One listener serves both the editor and the language field, so typing in either counts
        // as an edit.
        DocumentListener textChanges = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { changed(); }
            @Override public void removeUpdate(DocumentEvent e) { changed(); }
            @Override public void changedUpdate(DocumentEvent e) { changed(); }
        };
        jTextEditorPane.getDocument().addDocumentListener(textChanges);
        jLanguageTextField.getDocument().addDocumentListener(textChanges);
        jFormatComboBox.addActionListener(_ -> changed());
        jImportFileButton.addActionListener(_ -> chooseFile());
        jImportCameraButton.addActionListener(_ -> importCamera());
        jPasteButton.addActionListener(_ -> paste());
        // Keyboard copy, cut and paste go through the application Clipboard instead of the default
        // Swing actions, so they share its busy handling and the paste button's state.
        jTextEditorPane.getActionMap().put("copy-to-clipboard", new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e) { copy(false); }
        });
        jTextEditorPane.getActionMap().put("cut-to-clipboard", new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e) { copy(true); }
        });
        jTextEditorPane.getActionMap().put("paste-from-clipboard", new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e) { paste(); }
        });
        updateControls();
    }

    public TextEditor(RRObject object, DisplayPosition displayPosition)
    {
        // The fields are built first; setObject then loads empty data because the display position
        // is still null, and setDisplayPosition loads the real data because nothing has been
        // edited yet.
        this();
        setObject(object);
        setDisplayPosition(displayPosition);
    }

    private void initComponents()
    {
        jFormatComboBox = new JComboBox<>();
        jScrollPane = new JScrollPane();
        jTextEditorPane = new JEditorPane();
        jButtonsPanel = new JPanel();
        jStatusLabel = new JLabel();
        jLanguagePanel = new JPanel();
        jLanguageLabel = new JLabel();
        jLanguageTextField = new JTextField();
        jImportFileButton = new JButton();
        jImportCameraButton = new JButton();
        jPasteButton = new JButton();
        setOpaque(false);
        setLayout(new GridBagLayout());
        // Combo indexes below REPRESENTATIONS_XML are used directly as TextData.Format ordinals by
        // encodedText, applyImport and loadText, so the items must stay in enum order.
        jFormatComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Plain text", "Markdown", "Leiden", "EpiDoc XML" }));
        jFormatComboBox.setToolTipText("Format of the source text; changing this does not convert the text.");
        jTextEditorPane.setContentType("text/plain");
        jScrollPane.setViewportView(jTextEditorPane);
        jScrollPane.setPreferredSize(new Dimension(280, 240));
        jButtonsPanel.setOpaque(false);
        jButtonsPanel.setLayout(new GridLayout(0, 3, 6, 6));
        jImportFileButton.setToolTipText("Import from file (including EpiDoc)");
        jButtonsPanel.add(jImportFileButton);
        jImportCameraButton.setToolTipText("Import from camera");
        jButtonsPanel.add(jImportCameraButton);
        jPasteButton.setToolTipText("Paste text");
        jButtonsPanel.add(jPasteButton);
        // A single space keeps the status row at text height when no status is shown.
        jStatusLabel.setText(" ");

        jLanguagePanel.setOpaque(false);
        jLanguagePanel.setLayout(new BorderLayout(6, 0));
        jLanguageLabel.setText("Language / alphabet:");
        jLanguageLabel.setLabelFor(jLanguageTextField);
        jLanguageTextField.setToolTipText("Optional, for example French or Latin script. Omit | and parentheses.");
        jLanguagePanel.add(jLanguageLabel, BorderLayout.WEST);
        jLanguagePanel.add(jLanguageTextField, BorderLayout.CENTER);
        GridBagConstraints constraintsLanguage = new GridBagConstraints();
        constraintsLanguage.gridx = 0; constraintsLanguage.gridy = 1; constraintsLanguage.fill = GridBagConstraints.HORIZONTAL;
        constraintsLanguage.weightx = 1; constraintsLanguage.insets = new Insets(0, 6, 0, 6);
        add(jLanguagePanel, constraintsLanguage);

        GridBagConstraints constraints0 = new GridBagConstraints();
        constraints0.gridx = 0; constraints0.gridy = 0; constraints0.fill = GridBagConstraints.HORIZONTAL; constraints0.weightx = 1;
        constraints0.weighty = 0; constraints0.insets = new Insets(6, 6, 6, 6);
        add(jFormatComboBox, constraints0);
        GridBagConstraints constraints1 = new GridBagConstraints();
        // Only the editor row has vertical weight, so it alone takes extra height when the panel
        // grows.
        constraints1.gridx = 0; constraints1.gridy = 2; constraints1.fill = GridBagConstraints.BOTH;
        constraints1.weightx = 1; constraints1.weighty = 1; constraints1.insets = new Insets(6, 6, 6, 6);
        add(jScrollPane, constraints1);
        GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.gridx = 0; constraints2.gridy = 3; constraints2.fill = GridBagConstraints.HORIZONTAL;
        constraints2.weightx = 1; constraints2.weighty = 0; constraints2.insets = new Insets(6, 6, 6, 6);
        add(jButtonsPanel, constraints2);
        GridBagConstraints constraints3 = new GridBagConstraints();
        constraints3.gridx = 0; constraints3.gridy = 4; constraints3.fill = GridBagConstraints.HORIZONTAL;
        constraints3.weightx = 1; constraints3.weighty = 0; constraints3.insets = new Insets(6, 6, 6, 6);
        add(jStatusLabel, constraints3);
    }

    private void changed()
    {
        // Events raised while stored data is loaded are ignored, so a load never counts as an
        // edit.
        if (loading) return;
        dirty = true;
        updateControls();
        fireChanged();
    }
    private void fireChanged()
    {
        // listenerList is the EventListenerList inherited from JComponent; each listener gets its
        // own event.
        for (ChangeListener listener : listenerList.getListeners(ChangeListener.class))
        {
            listener.stateChanged(new ChangeEvent(this));
        }
    }
    private void updateControls()
    {
        // While an import runs everything is read-only, so typing cannot interleave with text that
        // is about to be replaced.
        boolean writable = editable && !importing;
        boolean writableText = writable;
        jTextEditorPane.setEditable(writableText);
        jFormatComboBox.setEnabled(writable);
        // Under the raw representations entry the language lives inside the XML and encodedText
        // ignores the field, so it is locked.
        jLanguageTextField.setEditable(writable && jFormatComboBox.getSelectedIndex() != REPRESENTATIONS_XML);
        jImportFileButton.setEnabled(writableText);
        jImportCameraButton.setEnabled(writableText);
        // Paste also needs text on the clipboard; clipboardListener re-runs this check whenever
        // the clipboard changes.
        jPasteButton.setEnabled(writableText && Clipboard.getClipboard().hasText());
    }
    private void copy(boolean cut)
    {
        // Cutting needs an editable pane, while copying works from a read-only one.
        if (cut && !jTextEditorPane.isEditable()) return;
        String selected = jTextEditorPane.getSelectedText();
        if (selected == null) return;
        // If the clipboard refuses with IllegalStateException nothing is cut, because
        // replaceSelection only runs after setText succeeded.
        try
        {
            Clipboard.getClipboard().setText(selected);
            if (cut) jTextEditorPane.replaceSelection("");
        }
        catch (IllegalStateException _)
        {
            showImportError("The clipboard is busy. Please try again.");
        }
    }
    private void paste()
    {
        // Applies to the shortcut and to the button alike; pasted text replaces any selection.
        if (!jTextEditorPane.isEditable()) return;
        Clipboard.getClipboard().getText().ifPresent(jTextEditorPane::replaceSelection);
    }
    @Override public void addNotify()
    {
        super.addNotify();
        // The clipboard listener is only registered while the panel is displayed, and controls are
        // refreshed for the clipboard's current state.
        Clipboard.getClipboard().addClipboardListener(clipboardListener);
        updateControls();
    }
    @Override public void removeNotify()
    {
        Clipboard.getClipboard().removeClipboardListener(clipboardListener);
        // Removing the panel cancels a running import, so its result is dropped instead of
        // reaching a hidden editor.
        cancelImport();
        super.removeNotify();
    }
    private void cancelImport()
    {
        // Bumping the version orphans any running import, whose completion check then fails and
        // does nothing.
        importVersion++;
        importing = false;
        jStatusLabel.setText(" ");
        updateControls();
    }
    private void chooseFile()
    {
        if (!editable || importing) return;
        JFileChooser chooser = new JFileChooser();
        // Only the combined filter is offered; its extensions match the branches of readFile.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter("Text, Markdown, Leiden, TEI, EpiDoc, PDF, or image",
            "txt", "md", "markdown", "leiden", "xml", "tei", "epidoc", "pdf", "png", "jpg", "jpeg", "tif", "tiff", "bmp"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) importFile(chooser.getSelectedFile());
    }
    void importFile(File file)
    {
        // The pane is editable only when editable and not importing, so this also refuses a second
        // concurrent import.
        if (!jTextEditorPane.isEditable()) return;
        long version = ++importVersion;
        importing = true;
        jStatusLabel.setText("Reading text…");
        updateControls();
        // Firing now lets listeners see hasDataValidationIssue return true while the file is read.
        fireChanged();
        // Reading, PDF extraction and OCR run off the event thread; every field and component
        // access is handed back to it through invokeLater.
        Thread.startVirtualThread(() ->
        {
            try
            {
                ImportedText imported = readFile(file);
                SwingUtilities.invokeLater(() ->
                {
                    // A newer import or a cancel happened after this one started, so the result is
                    // dropped.
                    if (version != importVersion) return;
                    importing = false;
                    // A read-only editor never receives imported text, but the busy state is still
                    // cleared.
                    if (editable) applyImport(imported);
                    jStatusLabel.setText(" ");
                    updateControls();
                    fireChanged();
                });
            }
            catch (Exception ex)
            {
                SwingUtilities.invokeLater(() ->
                {
                    if (version != importVersion) return;
                    importing = false;
                    jStatusLabel.setText(" ");
                    updateControls();
                    fireChanged();
                    // A cancelled read ends silently; other failures show their message, or a
                    // generic one when the message is null.
                    if (!(ex instanceof CancellationException)) showImportError(ex.getMessage());
                });
            }
        });
    }
    /**
     * Imported text with its format; a null format means the text is a representations envelope to
     * be shown as is.
     */
    record ImportedText(String text, TextData.Format format){}
    ImportedText readFile(File file) throws Exception
    {
        // Lowercasing makes the extension checks ignore case; Locale.ROOT keeps the result
        // independent of the user's locale.
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".xml") || name.endsWith(".tei") || name.endsWith(".epidoc"))
        {
            String source = Files.readString(file.toPath());
            // A representations envelope already states its formats; detecting EpiDoc
            // within it would discard the other representations.
            if (TextFactoid.hasEnvelope(source))
            {
                return new ImportedText(source, null);
            }
            // For example, a.xml whose content starts with "<text" after whitespace is EpiDoc,
            // a.tei with the same content is TEI unless it contains "tei-epidoc", and any .epidoc
            // file is EpiDoc.
            boolean epidoc = name.endsWith(".epidoc") || source.contains("tei-epidoc")
                || (!name.endsWith(".tei") && source.stripLeading().startsWith("<text"));
            return new ImportedText(source, epidoc ? TextData.Format.EPIDOC : TextData.Format.TEI);
        }
        if (name.endsWith(".pdf"))
        {
            // The document is disposed in finally, even when opening or extraction throws.
            Document document = new Document();
            try
            {
                document.setFile(file.getAbsolutePath());
                StringBuilder text = new StringBuilder();
                // Pages are joined in order with a newline after each; if all pages give only
                // blank text the import fails with advice to use an image or the camera.
                for (int page = 0; page < document.getNumberOfPages(); page++)
                {
                    PageText pageText = document.getPageText(page);
                    if (pageText != null) text.append(pageText).append("\n");
                }
                if (text.toString().isBlank()) throw new IOException("This PDF has no extractable text. Import a page image or use the camera to read it.");
                return new ImportedText(text.toString(), TextData.Format.PLAIN);
            }
            finally
            {
                document.dispose();
            }
        }
        // Matches png, jpg, jpeg, tif, tiff and bmp.
        if (name.matches(".*\\.(png|jpe?g|tiff?|bmp)$"))
        {
            BufferedImage image = ImageIO.read(file);
            if (image == null) throw new IOException("Could not read this image.");
            // OCR runs on the import thread; a blank result counts as a failure, not as empty
            // text.
            String text = OpticalCharacterRecognition.recognizeWithProgress(image, this).text();
            if (text.isBlank()) throw new IOException("No text was found in this image.");
            return new ImportedText(text, TextData.Format.PLAIN);
        }
        // .txt and any other name not matched above are read as plain text.
        TextData.Format format = name.endsWith(".md") || name.endsWith(".markdown") ? TextData.Format.MARKDOWN
            : name.endsWith(".leiden") ? TextData.Format.LEIDEN : TextData.Format.PLAIN;
        return new ImportedText(Files.readString(file.toPath()), format);
    }
    private void importCamera()
    {
        if (!editable || importing) return;
        // The version captured before the dialog lets a load, cancel or disable that happens
        // meanwhile discard the camera result; only a result carrying text is applied, as plain
        // text.
        long version = ++importVersion;
        CameraSource.showDialog(this, CameraSource.Mode.TEXT).ifPresent(result ->
        {
            if (!editable || version != importVersion) return;
            result.text().ifPresent(text -> applyImport(new ImportedText(text, TextData.Format.PLAIN)));
        });
    }
    private void applyImport(ImportedText imported)
    {
        jTextEditorPane.setText(imported.text());
        // Imported text replaces any loaded representation, so that representation's script and
        // role are not carried into the next save.
        sourceRepresentation = null;
        // A null format selects the raw representations entry; otherwise the format's ordinal is
        // the combo index.
        jFormatComboBox.setSelectedIndex(imported.format() == null ? REPRESENTATIONS_XML
            : imported.format().ordinal());
        jTextEditorPane.setCaretPosition(0);
        changed();
    }
    private void showImportError(String message)
    {
        JOptionPane.showMessageDialog(this, message == null ? "Could not import text." : message,
            "Text editor", JOptionPane.ERROR_MESSAGE);
    }
    @Override public String getDataName() { return "text"; }
    @Override
    public TextData getData()
    {
        // Only the encoded text is set; format and language are carried inside it.
        return new TextData(object).text(encodedText());
    }
    private String encodedText()
    {
        // The representation entry is not an encoding: its text is stored as is.
        if (jFormatComboBox.getSelectedIndex() == REPRESENTATIONS_XML)
        {
            return jTextEditorPane.getText();
        }
        // For example, Markdown selected with language "Latin" and nothing loaded gives an
        // envelope with that text, MARKDOWN, "Latin", and null script and role.
        return TextFactoid.envelope(new TextFactoid.Value(jTextEditorPane.getText(),
            TextData.Format.values()[jFormatComboBox.getSelectedIndex()], jLanguageTextField.getText(),
            sourceRepresentation == null ? null : sourceRepresentation.script(),
            sourceRepresentation == null ? null : sourceRepresentation.role()));
    }
    private void loadText(String source, TextData.Format legacyFormat, String legacyLanguage)
    {
        sourceRepresentation = null;
        try
        {
            // A non-null legacyFormat means the source is plain text in that format and becomes
            // one representation; otherwise the source is parsed as an envelope.
            List<TextFactoid.Value> values = legacyFormat == null ? TextFactoid.representations(source)
                : List.of(new TextFactoid.Value(source, legacyFormat, legacyLanguage));
            // Only a single representation is edited directly; anything else
            // stays in the representation view.
            if (values.size() == 1) sourceRepresentation = values.getFirst();
        }
        catch (IllegalArgumentException _)
        {
            // A malformed envelope is shown raw instead of failing the load.
            sourceRepresentation = null;
        }
        if (sourceRepresentation == null)
        {
            // Raw view: the whole source goes into the pane unchanged and the language field is
            // cleared, since encodedText ignores it here.
            jFormatComboBox.setSelectedIndex(REPRESENTATIONS_XML);
            jLanguageTextField.setText("");
            jTextEditorPane.setText(source);
        }
        else
        {
            jFormatComboBox.setSelectedIndex(sourceRepresentation.format().ordinal());
            jLanguageTextField.setText(sourceRepresentation.language() == null ? ""
                : sourceRepresentation.language());
            jTextEditorPane.setText(sourceRepresentation.text());
        }
        // Puts the caret at the start so the view shows the beginning of the text.
        jTextEditorPane.setCaretPosition(0);
    }
    @Override public TextData createData() { return new TextData(object); }
    @Override
    public void setData(TextData data)
    {
        // A running import is cancelled first so its result cannot replace the data being loaded.
        cancelImport();
        loading = true;
        try
        {
            // Null data or null text loads as an empty string; with null data the format is null
            // too, so that empty string is parsed as an envelope.
            loadText(data == null || data.text() == null ? "" : data.text(),
                data == null ? null : data.format(), data == null ? null : data.language());
            dirty = false;
        }
        finally { loading = false; }
        updateControls();
    }
    @Override
    public String getDataAsFactoidContent()
    {
        // Always written as a text factoid; format and language travel inside the encoded text.
        return "[Text] has text = " + encodedText();
    }

    @Override
    public void setDataFromFactoidContent(String content, CalendarDate date)
    {
        // Comments outside the value are removed and whitespace stripped before matching; input
        // that is neither a text nor a format factoid is rejected before any state changes.
        Matcher match = FACTOID.matcher(TextFactoid.withoutOutsideComments(content).strip());
        if (!match.matches())
        {
            throw new IllegalArgumentException("Expected a Text text or format factoid.");
        }
        cancelImport();
        loading = true;
        try
        {
            String dataName = match.group(1).toLowerCase(Locale.ROOT);
            // Stored data at the given date is used only by a format factoid, which changes the
            // format of existing text; without an object or a date it counts as empty.
            TextData data = object == null || date == null ? null
                : (TextData)object.stateOn(date).getAggregateRelationship(Text.class);
            if (dataName.equals("format"))
            {
                // Format names match enum constants in any case, so "markdown" becomes MARKDOWN;
                // an unknown name throws IllegalArgumentException after the import was cancelled,
                // and finally still resets loading.
                TextData.Format format = TextData.Format.valueOf(match.group(2).strip()
                    .toUpperCase(Locale.ROOT));
                loadText(data == null || data.text() == null ? "" : data.text(),
                    data == null ? null : data.format(), data == null ? null : data.language());
                // Text shown raw under the representations entry keeps that entry, since one
                // format cannot describe it.
                if (sourceRepresentation != null || jTextEditorPane.getText().isEmpty())
                {
                    jFormatComboBox.setSelectedIndex(format.ordinal());
                }
            }
            else
            {
                // A text factoid's value is parsed as an envelope, with the same choice between a
                // single representation and the raw view as stored data.
                loadText(match.group(2), null, null);
            }
            dirty = false;
        }
        finally { loading = false; }
        updateControls();
    }

    @Override public CalendarDate getDateOfFactoidContent()
    {
        return PREFER_TO_USE_ENCLOSING_EDITORS_DATE;
    }
    @Override public RRObject getObject() { return object; }
    @Override public void setObject(RRObject object)
    {
        // Compared by reference: passing the same object again keeps current edits, while a
        // different object reloads and discards unsaved edits.
        if (this.object != object)
        {
            this.object = object;
            loadCurrentData();
        }
    }
    @Override public DisplayPosition getDisplayPosition() { return displayPosition; }
    @Override public void setDisplayPosition(DisplayPosition displayPosition)
    {
        this.displayPosition = displayPosition;
        // A new position reloads only when nothing was edited, so unsaved edits survive a date
        // change.
        if (!dirty) loadCurrentData();
    }
    private void loadCurrentData()
    {
        // With no object or no position the editor loads empty data; otherwise it loads the Text
        // relationship from the object's state on the position's date.
        setData(object == null || displayPosition == null ? null : (TextData)object.stateOn(
            displayPosition.getCalendarDate()).getAggregateRelationship(Text.class));
    }
    @Override public boolean isEditable() { return editable; }
    @Override public void setEditable(boolean editable)
    {
        this.editable = editable;
        // Disabling cancels a running import so no text arrives in a read-only editor.
        if (!editable) cancelImport();
        updateControls();
    }
    @Override public boolean hasDataEdits() { return dirty; }
    @Override
    public boolean hasDataValidationIssue()
    {
        // A running import blocks saving until its result is in.
        if (importing) return true;
        // While the representation entry is selected the box must hold a
        // representations envelope, since it is stored as is.
        if (jFormatComboBox.getSelectedIndex() == REPRESENTATIONS_XML
            && !TextFactoid.hasEnvelope(jTextEditorPane.getText()))
        {
            return true;
        }
        // What would be stored has to parse back into representations.
        try
        {
            // Round trip: the text that would be stored must parse back, so an invalid envelope is
            // caught before saving.
            TextFactoid.representations(encodedText());
            return false;
        }
        catch (IllegalArgumentException _)
        {
            return true;
        }
    }
    @Override public void addDataEditListener(ChangeListener listener) { listenerList.add(ChangeListener.class, listener); }
    @Override public void removeDataEditListener(ChangeListener listener) { listenerList.remove(ChangeListener.class, listener); }

    private javax.swing.JComboBox<String> jFormatComboBox;
    private javax.swing.JScrollPane jScrollPane;
    private javax.swing.JEditorPane jTextEditorPane;
    private JPanel jButtonsPanel;
    private JLabel jStatusLabel;
    private JPanel jLanguagePanel;
    private JLabel jLanguageLabel;
    private JTextField jLanguageTextField;
    private JButton jImportFileButton;
    private JButton jImportCameraButton;
    private JButton jPasteButton;
}
