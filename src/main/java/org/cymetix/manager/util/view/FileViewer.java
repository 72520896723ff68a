/*
 * Panel that picks a viewer from the file name's extension: PDFs and common image types go to
 * dedicated viewers, and anything else is read as UTF-8 text into a read-only syntax-highlighted
 * area. A header holds a line-wrap checkbox whose state is kept in a field and applied to the text
 * area whenever one exists. The checkbox is enabled only when a text area was built, so it is
 * greyed out for PDF and image views.
 */
package org.cymetix.manager.util.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.type.BasicImageSource;
import org.cymetix.manager.resource.type.PDF;
import org.cymetix.manager.resource.viewer.ImageViewer;
import org.cymetix.manager.resource.viewer.PDFViewer;

/**
 * Viewer that decides between text-based and dedicated viewers depending on
 * the file type provided.
 */
public class FileViewer extends JPanel {

    private final JCheckBox lineWrapCheckBox = new JCheckBox("Wrap Lines");
    /**
     * Kept even while there is no text area, so an area created later picks up the setting.
     */
    private boolean lineWrapEnabled = false;
    /**
     * Stays null when the PDF or image viewer is used.
     */
    private RSyntaxTextArea textArea = null;

    public FileViewer(File file) {

        Objects.requireNonNull(file, "file");

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // The header is built first so the checkbox exists before createViewer, whose text path
        // calls setLineWrapEnabled and touches it.
        add(createHeader(), BorderLayout.NORTH);
        add(createViewer(file), BorderLayout.CENTER);
        // Disables the checkbox when a PDF or image viewer was chosen.
        updateLineWrapControls();
    }

    public boolean isLineWrapEnabled() {
        return this.lineWrapEnabled;
    }

    public void setLineWrapEnabled(boolean lineWrapEnabled) {

        this.lineWrapEnabled = lineWrapEnabled;

        if (this.textArea != null) {
            this.textArea.setLineWrap(lineWrapEnabled);
            this.textArea.setWrapStyleWord(lineWrapEnabled);
        }

        // setSelected fires no action events, so this sync can't loop back into the listener; the
        // guard only skips a redundant update.
        if (this.lineWrapCheckBox.isSelected() != lineWrapEnabled) {
            this.lineWrapCheckBox.setSelected(lineWrapEnabled);
        }

        updateLineWrapControls();
    }

    private JComponent createHeader() {

        JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));

        this.lineWrapCheckBox.setSelected(this.lineWrapEnabled);
        this.lineWrapCheckBox.addActionListener((ActionEvent e) -> {
            setLineWrapEnabled(this.lineWrapCheckBox.isSelected());
        });

        headerPanel.add(this.lineWrapCheckBox);
        return headerPanel;
    }

    private JComponent createViewer(File file) {

        // Lowercasing with Locale.ROOT keeps the check independent of the default locale, so
        // "SCAN.PDF" still goes to the PDF viewer.
        String filename = file.getName().toLowerCase(Locale.ROOT);

        try {

            if (filename.endsWith(".pdf")) {
                return new PDFViewer(new PDF(new Source(file)));
            }

            if (filename.endsWith(".png") || filename.endsWith(".jpg")
                    || filename.endsWith(".jpeg") || filename.endsWith(".gif")) {

                return new ImageViewer(new BasicImageSource(new Source(file)));
            }

        } catch (Exception ex) {
            // Any failure while building a PDF or image viewer falls back to a text area showing
            // the error, which also enables the wrap checkbox.
            return createTextComponent(file, "Problem loading file viewer:\n\n" + ex.getMessage());
        }

        // Assume text for anything that isn't an explicit binary format handled above.
        return createTextViewer(file);
    }

    private JComponent createTextViewer(File file) {

        try {
            // Files.readString throws on bytes that are not valid UTF-8 as well as on read errors,
            // so such files show the error message instead of garbled text.
            return createTextComponent(file, Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            return createTextComponent(file, "Problem loading file:\n\n" + ex.getMessage());
        }
    }

    private JComponent createTextComponent(File file, String text) {

        // A null text gives an empty area.
        this.textArea = new RSyntaxTextArea(text == null ? "" : text);
        this.textArea.setSyntaxEditingStyle(TextFileSyntax.forFile(file));
        this.textArea.setEditable(false);
        this.textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        this.textArea.setCaretPosition(0);

        // Applies the stored wrap setting to the new area.
        setLineWrapEnabled(this.lineWrapEnabled);
        return new JScrollPane(this.textArea);
    }

    private void updateLineWrapControls() {
        this.lineWrapCheckBox.setEnabled(this.textArea != null);
    }
}
