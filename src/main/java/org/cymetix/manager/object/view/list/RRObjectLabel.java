/*
 * Shows a link to a named object as a small label in one of two styles. Built from a name, it
 * shows a grey bullet, lighter text and an "Unresolved link" tooltip, and it ignores the listener.
 * Built from an object, it takes the object's type icon and darker text, and a click reports a
 * selection event for that object. The query methods resolve the stored name again on each call
 * instead of caching the result.
 */
package org.cymetix.manager.object.view.list;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.UIReference;

public final class RRObjectLabel extends ContentLabel implements UIReference {

    /**
     * One bullet icon is shared by all unresolved labels.
     */
    private static ImageIcon NOTYPE = new ImageIcon(RRObjectLabel.class.getResource("/org/cymetix/manager/palette/iconset2/bullet_black.png"));
    private Name name;

    public RRObjectLabel(Name n, SelectionListener listener) {
        // A null name shows the display spelling of Name.NONAME, but the field keeps null.
        super(n == null ? Name.NONAME.getDisplaySpelling() : n.getDisplaySpelling());
        name = n;
        setText(n == null ? Name.NONAME.getDisplaySpelling() : n.getDisplaySpelling());
        setToolTipText("Unresolved link to " + getText());
        setHorizontalTextPosition(SwingConstants.TRAILING);
        setIcon(NOTYPE);
        setFont(FONT_OBJECT);
        setForeground(new Color(100,100,100));
        setIconTextGap(1);
    }

    public RRObjectLabel(RRObject o, SelectionListener listener) {
        // Chaining first applies the unresolved styling, then each setting below overrides it.
        this(o.name(), listener);
        setText(o.name().getDisplaySpelling());
        setToolTipText("Link to " + getText());
        // The type icon is scaled to 14 pixels high with its aspect ratio kept.
        setIcon(new ImageIcon(o.type().icon().getScaledInstance(-1, 14, Image.SCALE_SMOOTH)));
        setForeground(new Color(50,50,50));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // A null listener makes clicks do nothing.
                if (listener != null) listener.objectSelected(new SelectionEvent(o));
            }
        });
    }

    public RRObjectLabel(RRObject o, SelectionListener listener, String appendText, boolean enabled) {
        this(o, listener);
        // A single space separates the added text, so an empty appendText leaves a trailing space.
        setText(getText()+" "+appendText);
        setEnabled(enabled);
    }

    public RRObjectLabel(RRObject o, SelectionListener listener, String appendText, Color c) {
        this(o, listener);
        setText(getText()+" "+appendText);
        setForeground(c);
    }

    public RRObjectLabel(RRObject o, SelectionListener listener, String prependText, String appendText, Color c) {
        this(o, listener);
        setText(prependText+" "+getText()+" "+appendText);
        setForeground(c);
    }

    /** @return true if the name does not resolve to an object. */
    public boolean hasUnresolvedLink() { return name==null || name==Name.NONAME || name==Name.UNKNOWN || name.getObject()==null; }
    /**
     * This returns the name given at construction, which may be null.
     */
    public Name getLinkedObjectName() { return name; }
    /** @return the type of the linked object, or empty if it cannot be found */
    public Optional<RRObjectType> getLinkedObjectType() {
        if (name==null) return Optional.empty();
        // The object the name already links to is preferred, then a lookup through RRObject.all is
        // tried.
        if (name.getObject()!=null) return Optional.of(name.getObject().type());
        RRObject o = RRObject.all(name);
        if (o!=null) return Optional.of(o.type());
        else return Optional.empty();
    }
}
