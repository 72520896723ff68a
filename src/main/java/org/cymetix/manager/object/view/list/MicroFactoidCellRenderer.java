/*
 * Turns any value shown in a sidebar list into one short line of text plus an optional small icon,
 * choosing the text and icon by the value's runtime type in a pattern switch. Cases are tried in
 * order, so a value that matches several patterns takes the first. Null values get empty text and
 * no icon, and values of unlisted types fall back to toString. WorldXML files get a second, nested
 * switch on their subtype, and each of its branches returns directly.
 */
package org.cymetix.manager.object.view.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.ImageIcon;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Note;
import org.cymetix.api.data.Style;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.World;
import org.cymetix.kernal.io.file.ArchiveFile;
import org.cymetix.kernal.io.file.MyFactoidsFile;
import org.cymetix.kernal.io.file.SubmissionFile;
import org.cymetix.kernal.io.file.WorldXMLFile;
import org.cymetix.manager.sidebar.list.BasicCellRenderer;

/**
 * A list cell renderer which draws a moderately informative one-line summary
 * about a Factoid, Style, WorldXML file, etc. This renderer typically shows very
 * brief information, such as a date or a word or two, that is intended to aid
 * in browsing when other information is available in the Windows main panel.
 */
public class MicroFactoidCellRenderer extends BasicCellRenderer {

    @Override
    protected Component configure(Object value, Font defaultFont,
            Color defaultForegroundColor, Color defaultBackgroundColor) {

        // Because of the case null label, a null value does not throw here; it gets empty text and
        // no icon.
        switch (value) {
            case null -> {
                setText("");
                setIcon(null);
            }
            case World world -> {
                setText(world.name());
                setIcon(world.getSmallIcon());
            }
            case Name name -> {
                setText(name.getDisplaySpelling());
                // A Name with no attached object gets no icon. Type icons are scaled to a height
                // of 14 px, and a width of -1 keeps the aspect ratio.
                setIcon(name.getObject() == null ? null :
                    new ImageIcon(name.getObject().type().icon().getScaledInstance(-1, 14, Image.SCALE_SMOOTH)));
            }
            case RRObject o -> {
                setText(o.name().getDisplaySpelling());
                setIcon(new ImageIcon(
                    o.type().icon().getScaledInstance(-1, 14, Image.SCALE_SMOOTH)));
            }
            case Factoid f -> {
                // For example, a dated factoid with object O and content "born in a village" reads
                // "<year> [O] born in a village". Content that starts with "[" gets no separating
                // space, and only its first 50 characters are shown. A factoid with no date gets
                // text that starts with a space.
                setText(
                    (f.date == null ? "" : f.date.toYearString())
                    + " "
                    + "["
                    + f.object
                    + "]"
                    + (f.content.startsWith("[") ? "" : " ")
                    + f.content.substring(0, Math.min(f.content.length(), 50))
                );
                setIcon(ICON_FACTOID);
            }
            case org.cymetix.api.data.Void v -> {
                // Built like the Factoid text but never truncated: "<year> [object] VOID
                // <checksum>", with an empty year when the voided factoid has no date.
                setText((v.getFactoidDate() == null ? "" : v.getFactoidDate().toYearString())
                    + " "
                    + "[" + v.getFactoidObject() + "]"
                    + " VOID "
                    + v.getFactoidToVoidChecksum());
                setIcon(ICON_VOID);
            }
            case RRObjectType t -> {
                setText(t.shortName());
                setIcon(new ImageIcon(t.icon().getScaledInstance(-1, 14, Image.SCALE_SMOOTH)));
            }
            case RRObjectSubType t -> {
                setText(t.shortName());
                // Subtype icons are scaled to 16 px with hint 0 (Image.SCALE_DEFAULT), unlike the
                // smooth 14 px used for types; a subtype with no icon gets the generic
                // ICON_SUBTYPE.
                setIcon(t.icon() == null ? ICON_SUBTYPE :
                    new ImageIcon(t.icon().getScaledInstance(-1, 16, 0)));
            }
            case Style style -> {
                setText(style.toString());
                setIcon(ICON_STYLE);
            }
            case Citation c -> {
                setText(c.name);
                setIcon(ICON_CITATION);
            }
            case Note n -> {
                // The html prefix makes the Swing label wrap the note within a 200 px width
                // instead of drawing a single long line.
                setText("<html><body><div style=\"width:200px;\">" + n.getText());
                setIcon(null);
            }
            case WorldXMLFile wfile -> {
                // Set before the nested switch so every kind of WorldXML file gets the same
                // document icon.
                setIcon(ICON_DOCUMENT);
                switch (wfile) {
                    case MyFactoidsFile mfile -> {
                        setText("My Factoids");
                        return this;
                    }
                    case SubmissionFile sfile -> {
                        // Joins date, user and ID with single spaces; trim removes the spaces left
                        // at the ends when the first or last part prints as an empty string.
                        setText((sfile.getSubmissionDate() + " "
                            + sfile.getUser() + " "
                            + sfile.getID().toString()).trim());
                        return this;
                    }
                    case ArchiveFile afile -> {
                        // Archives are labelled only by their date, formatted with the dateFormat
                        // field.
                        setText(dateFormat.format(afile.getDate()));
                        return this;
                    }
                    default -> {
                        // Some other WorldXML file; just use its source's toString
                        setText(wfile.getSource().toString());
                        return this;
                    }
                }
            }
            default -> {
                // Fallback for types not listed above; text is whatever the value's toString
                // returns.
                setText(value.toString());
                setIcon(null);
            }
        }
        
        return this;
        
    }

}
