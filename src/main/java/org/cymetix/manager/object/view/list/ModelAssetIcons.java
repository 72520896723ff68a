/*
 * Holds the small icon and colour helpers shared by the status pane and the tree renderer for
 * model assets. Each instance keeps its own cache of type icons scaled to the height given at
 * construction, so separate instances never share cached icons. The static blend helper and the
 * swatch icon hold no shared state, and callers reuse a swatch by reassigning its fill before each
 * paint.
 */
package org.cymetix.manager.object.view.list;

import com.formdev.flatlaf.util.UIScale;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.cymetix.api.object.RRObjectType;

/**
 * Shared icon and color helpers for model asset views.
 */
final class ModelAssetIcons {

    /**
     * Keyed by the type string as given, and an unknown type is stored with a null value, so later
     * calls skip the failing lookup.
     */
    private final Map<String, Icon> typeIcons = new HashMap<>();
    private final int size;

    /**
     * The size is in unscaled pixels and is passed through UIScale when each icon is built.
     */
    ModelAssetIcons(int size) { this.size = size; }

    /** Returns the cached icon for a type, or null when the type is unknown. */
    Icon typeIcon(String type) {
        // This uses containsKey instead of a null check on get, because null is a cached result
        // for unknown types.
        if (!typeIcons.containsKey(type)) {
            Icon icon = null;
            try {
                // A width of -1 keeps the aspect ratio while the height follows the UI scale
                // factor.
                icon = new ImageIcon(RRObjectType.lookup(type).icon()
                        .getScaledInstance(-1, UIScale.scale(size), Image.SCALE_DEFAULT));
            } catch (IllegalArgumentException ignore) {
                // Unknown type: no icon.
            }
            typeIcons.put(type, icon);
        }
        return typeIcons.get(type);
    }

    /** Mutes text by blending its gray level four fifths toward the background. */
    static Color faint(Color foreground, Color background) {
        // Only the foreground's average brightness is used, so its hue is dropped. For black on
        // white, gray is 0 and each channel becomes (255*4+0)/5 = 204.
        int gray = (foreground.getRed() + foreground.getGreen() + foreground.getBlue()) / 3;
        return new Color((background.getRed() * 4 + gray) / 5,
                         (background.getGreen() * 4 + gray) / 5,
                         (background.getBlue() * 4 + gray) / 5);
    }

    /** Paints a color as an anti-aliased filled circle with a white outline. */
    static final class ColorSwatch implements Icon {
        Color fill;

        @Override public int getIconWidth() { return UIScale.scale(18); }
        @Override public int getIconHeight() { return UIScale.scale(18); }

        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // The painting works on a copy of the Graphics, so the antialiasing hint and the
            // stroke do not leak into the caller's painting.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                   RenderingHints.VALUE_ANTIALIAS_ON);
                float inset = UIScale.scale(2f);
                // The circle is offset by half the stroke width, so a stroke centred on its edge
                // stays inside the icon. At scale 1 the circle starts at x+1 and is 16 wide, and
                // the 2-pixel outline spans x to x+18.
                Ellipse2D.Float circle = new Ellipse2D.Float(x + inset / 2, y + inset / 2,
                                                             getIconWidth() - inset,
                                                             getIconHeight() - inset);
                g.setColor(fill);
                g.fill(circle);
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(inset));
                g.draw(circle);
            } finally { g.dispose(); }
        }
    }
}
