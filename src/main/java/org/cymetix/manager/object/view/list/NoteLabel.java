/*
 * Shows a note as a small 14-pixel icon label whose tooltip is the note's text. Clicking the label
 * opens a plain message dialog with that text. The tooltip and the click handler use the note
 * passed to the constructor, so a later change to the public field does not affect them.
 */
package org.cymetix.manager.object.view.list;

import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.cymetix.api.data.Note;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.util.UIReference;

public final class NoteLabel extends ContentLabel implements UIReference {

    public Note note;

    public NoteLabel(Note note) {
        super("");
        this.note = note;
        setIcon(new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/066.png").getScaledInstance(14, 14, Image.SCALE_DEFAULT)));
        setToolTipText(note.getText());
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                JOptionPane.showMessageDialog(NoteLabel.this, note.getText(), "Factoid Note", JOptionPane.PLAIN_MESSAGE, null);
            }
        });
    }

    public NoteLabel(List<Note> notes) {
        // Only the first note is shown, and an empty list throws from get(0).
        this(notes.get(0));
    }
}
