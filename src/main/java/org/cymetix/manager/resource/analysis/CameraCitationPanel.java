/*
 * Builds a form of six labelled citation fields that a user fills by typing or by selecting text
 * in a transcription area and pressing the matching "Use as" button. Every edit to any field runs
 * the changed callback. The buttons are enabled only while the area is editable and holds a
 * non-blank selection. detectIdentifiers prefills ISBN and DOI without overwriting, and values
 * returns the fields as a CameraCitation. The buttons sit in a separate panel that callers place
 * through selectionControls.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.cymetix.manager.resource.collection.ISBN;
import org.cymetix.manager.util.UIReference;

/**
 * Editable citation fields assembled from selected OCR text.
 */
final class CameraCitationPanel extends JPanel
    {
    /** One editable OCR-derived field per bibliographic property. */
    private final JTextField[] fields = new JTextField[6];
    /** Assignment controls kept outside the transcript text area. */
    private final JPanel selectionControls = new JPanel(new GridLayout(0, 2, 6, 6));

    /** Creates labelled fields and a button per field that assigns the selected OCR text. */
    CameraCitationPanel(JTextArea transcription, Runnable changed)
        {
        super(new GridBagLayout());
        // The array order sets each field's index (0 ISBN, 1 DOI, 5 Date), which detectIdentifiers
        // and values rely on.
        String[] names = { "ISBN", "DOI", "Title", "Author", "Publisher", "Date" };
        ArrayList<JButton> buttons = new ArrayList<>();
        for (int row = 0; row < names.length; row++)
            {
            JTextField field = fields[row] = new JTextField(24);
            field.setFont(UIReference.FONT_PARAGRAPH);
            // Program edits via setText also fire this listener, and replacing non-empty text
            // fires a remove and an insert, so changed can run twice for one assignment.
            field.getDocument().addDocumentListener(new DocumentListener()
                {
                public void insertUpdate(DocumentEvent e)  { changed.run(); }
                public void removeUpdate(DocumentEvent e)  { changed.run(); }
                public void changedUpdate(DocumentEvent e) { changed.run(); }
                });
            var label = new JLabel(names[row]);
            label.setLabelFor(field);
            JButton assign = new JButton("Use as " + names[row]);
            assign.setFont(UIReference.FONT_PARAGRAPH);
            assign.setToolTipText("Assign selected OCR text to " + names[row]);
            assign.setEnabled(false);
            assign.addActionListener(event ->
                    {
                    String selection = transcription.getSelectedText();
                    // Inner whitespace is collapsed, so a selection "A  Study\nof Maps" is stored
                    // as "A Study of Maps"; a null or blank selection leaves the field as it is.
                    if ( selection!=null && !selection.isBlank() ) field.setText(selection.strip().replaceAll("\\s+", " "));
                    });
            buttons.add(assign);
            selectionControls.add(assign);
            GridBagConstraints c = new GridBagConstraints();
            // Each property takes two grid rows, label above field: Title (row 2) sits at gridy 4
            // and 5.
            c.gridx = 0; c.gridy = row * 2; c.insets = new Insets(6, 0, 2, 0); c.anchor = GridBagConstraints.WEST;
            add(label, c);
            // The same constraints object is reused, so only the field row gets horizontal
            // stretch.
            c.gridy++; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
            add(field, c);
            }
        fields[0].setToolTipText("ISBN-10 or ISBN-13; check the digits against the page.");
        fields[5].setToolTipText("Publication date or year for this edition.");
        // Every caret move re-evaluates all six buttons together.
        transcription.addCaretListener(event -> buttons.forEach(button ->
                button.setEnabled(transcription.isEditable() && transcription.getSelectedText()!=null
                        && !transcription.getSelectedText().isBlank())));
        }

    /** The per-property assignment controls. */
    JPanel selectionControls() { return selectionControls; }

    /** Fills identifiers without replacing manual edits already present. */
    void detectIdentifiers(String text)
        {
        // Only blank fields are filled, so text the user already entered is kept.
        if ( fields[0].getText().isBlank() ) ISBN.findIsbn(text).ifPresent(fields[0]::setText);
        if ( fields[1].getText().isBlank() ) CameraCitation.findDoi(text).ifPresent(fields[1]::setText);
        }

    /** Clears all fields. */
    void clear() { for (JTextField field : fields) field.setText(""); }
    /** Whether any field contains non-whitespace text. */
    boolean hasValues() { for (JTextField field : fields) if ( !field.getText().isBlank() ) return true; return false; }

    /** Returns the edited fields as a citation record. */
    CameraCitation values()
        {
        // If the DOI field contains a DOI, only the match is kept with trailing punctuation
        // removed: "doi: 10.1000/xyz123." becomes "10.1000/xyz123". Otherwise the stripped text is
        // kept as typed.
        return new CameraCitation(ISBN.normalizeIsbn(fields[0].getText()),
                CameraCitation.findDoi(fields[1].getText()).orElse(fields[1].getText().strip()),
                fields[2].getText().strip(), fields[3].getText().strip(),
                fields[4].getText().strip(), fields[5].getText().strip());
        }
    }
