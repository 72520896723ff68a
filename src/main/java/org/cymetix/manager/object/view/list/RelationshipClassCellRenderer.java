/*
 * Configures list or tree cells that show relationship classes and their inner link classes, with
 * a name, an 18-pixel icon and a tooltip taken from class annotations. It first applies the
 * inherited configuration, then overrides it by the kind of class given. When a type is supplied
 * at construction, the relationship's preferred name and icon for that type replace the defaults.
 * Link classes borrow the icon and tooltip of their enclosing relationship class.
 */
package org.cymetix.manager.object.view.list;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.ImageIcon;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.io.Source;

/**
 * A renderer for relationship and relationship link classes
 */
public class RelationshipClassCellRenderer extends TypeCellRenderer {

    /**
     * This may be null, in which case the annotated name and icon are used unchanged.
     */
    private final RRObjectType me;

    public RelationshipClassCellRenderer(RRObjectType me) {
        this.me = me;
    }

    @Override protected Component configure(Object value, Font defaultFont, Color defaultForegroundColor, Color defaultBackgroundColor) {
        super.configure(value, defaultFont, defaultForegroundColor, defaultBackgroundColor);
        // A null value keeps only the inherited defaults.
        if (value == null) return this;
        switch (value) {
            // The guards test assignability, so any subclass of Relationship or RelationshipLink
            // matches. Other values fall through to the empty default.
            case Class<?> c when Relationship.class.isAssignableFrom(c) -> {
                Class<? extends Relationship> rclass = (Class<? extends Relationship>)value;
                // The class must carry both Relationship.Icon and HistoricalMeaning, because the
                // annotation results are used directly.
                setText(rclass.getSimpleName());
                // load up display properties and icon too
                setIcon(rclass.getAnnotation(Relationship.Icon.class).value().endsWith(".svg")
                        ? new FlatSVGIcon(rclass.getAnnotation(Relationship.Icon.class).value(), -1, 18)
                        : new ImageIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value()).getScaledInstance(-1, 18, Image.SCALE_DEFAULT)));
                setToolTipText(rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value());
                if (me != null) {
                    // The defaults set above are overwritten here whenever a type is present.
                    setText(Relationship.determinePreferredName(rclass, me));
                    setIcon(Relationship.determinePreferredIcon(rclass, me).endsWith(".svg")
                            ? new FlatSVGIcon(Relationship.determinePreferredIcon(rclass, me), -1, 18)
                            : new ImageIcon(Source.getIcon(Relationship.determinePreferredIcon(rclass, me)).getScaledInstance(-1, 18, Image.SCALE_DEFAULT)));
                }
                 // featured relationships are highlighted
                if (rclass.isAnnotationPresent(MetaDataAnnotations.Featured.class)) {
                    // Each darker() call multiplies the channels by 0.7 and truncates, so cyan's
                    // green and blue go 255 → 178 → 124 → 86, giving (0, 86, 86).
                    setForeground(Color.CYAN.darker().darker().darker());
                }
            }
            case Class<?> c when RelationshipLink.class.isAssignableFrom(c) -> {
                Class<? extends RelationshipLink> lclass = (Class<? extends RelationshipLink>)value;
                // The enclosing class is taken to be the relationship that owns this link.
                Class<? extends Relationship> rclass = (Class<? extends Relationship>)lclass.getEnclosingClass(); // link class is an inner class of the relationship class
                setText(lclass.getSimpleName());
                setIcon(null);
                // load up display properties and icon from parent
                setIcon(rclass.getAnnotation(Relationship.Icon.class).value().endsWith(".svg")
                        ? new FlatSVGIcon(rclass.getAnnotation(Relationship.Icon.class).value(), -1, 18)
                        : new ImageIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value()).getScaledInstance(-1, 18, Image.SCALE_DEFAULT)));
                // Link rows never use the preferred name for the type and never get the featured
                // highlight.
                setToolTipText(rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value());
            }
            default -> {}
        }

        return this;
    }
}
