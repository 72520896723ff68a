/*
 * Drawing settings for features: border color, stroke and opacity, optional interior fill, and
 * whether to label features by name up to a zoom limit. Plain styles are fixed presets.
 * DynamicStyle subclasses rewrite their own fields in configure from a feature's properties, so
 * configure must run for a feature before its fields are read to draw it. Each preset constant is
 * a single shared instance, so every configure call overwrites what was set for the previous
 * feature.
 */
package org.cymetix.manager.resource.geo;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class Style {

    public String name;

    // DEFAULT STYLE PROPERTIES
    public Color border_color = Color.BLUE;
    /**
     * By default the border is a 2-unit stroke, fully opaque with source-over blending.
     */
    public Stroke border_stroke = new BasicStroke(2f);
    public AlphaComposite border_alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    public boolean fillInterior = false;

    // FILL PROPERTIES
    public Color fill_color = Color.BLUE;
    /**
     * Stays null until a style assigns it; among the presets only MapboxSimpleStyle does.
     */
    public AlphaComposite fill_alpha;

    // FEATURE LABEL PROPERTIES
    public boolean showNameLabel = false;
    public double zoomMaximumForNameLabel = 0.0003141592653589793;

    public Style() { }

    /**
     * The color sets only the border; the fill color stays blue.
     */
    public Style(String name, Color color, boolean showNameLabel, double zoomMaximumForNameLabel) {
        this.name = name;
        this.border_color = color;
        this.showNameLabel = showNameLabel;
        this.zoomMaximumForNameLabel = zoomMaximumForNameLabel;
    }

    public abstract static class DynamicStyle extends Style {

        public DynamicStyle() {

        }

        public DynamicStyle(String name) {
            this.name = name;
        }

        public DynamicStyle(String name, boolean showNameLabel) {
            this.name = name;
            this.showNameLabel = showNameLabel;
        }

        /**
         * Sets this style's fields for the given feature, before that feature is drawn.
         */
        public abstract void configure(Feature f);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    public static final Style BasicStyle = new Style("Basic blue", Color.BLUE, false, 0);
    public static final Style BasicRedStyle = new Style("Basic red", Color.RED, false, 0);
    public static final Style BasicGreenStyle = new Style("Basic green", Color.GREEN, false, 0);
    public static final Style BasicOrangeStyle = new Style("Basic orange", Color.ORANGE, false, 0);
    public static final Style BasicStyleWithLabels = new Style("Basic blue with labels", Color.BLUE, true, 0.0003141592653589793);
    public static final Style BasicRedStyleWithLabels = new Style("Basic red with labels", Color.RED, true, 0.0003141592653589793);
    public static final Style BasicGreenStyleWithLabels = new Style("Basic green with labels", Color.GREEN, true, 0.0003141592653589793);

    public static final Style DynamicColor = new DynamicStyle("Dynamic color", false) {
        @Override
        public void configure(Feature f) {
            // Derives the border color from the Name property, or from "Default" when there is
            // none.
            this.border_color = org.cymetix.api.data.Color.RandomColor.using(f.properties.getPropertyIgnoreCase("Name", "Default"));
        }
    };

    public static final Style DynamicColorWithLabels = new DynamicStyle("Dynamic color with labels", true) {
        @Override
        public void configure(Feature f) {
            this.border_color = org.cymetix.api.data.Color.RandomColor.using(f.properties.getPropertyIgnoreCase("Name", "Default"));
        }
    };

    public static final Style PropertyColor = new DynamicStyle("Color from property", false) {
        @Override
        public void configure(Feature f) {
            // Reads a hex Color property, falling back to black.
            this.border_color = org.cymetix.api.data.Color.fromHex(f.properties.getPropertyIgnoreCase("Color", "#000000"));
        }
    };

    public static final Style PropertyColorWithLabels = new DynamicStyle("Color from property with labels", true) {
        @Override
        public void configure(Feature f) {
            this.border_color = org.cymetix.api.data.Color.fromHex(f.properties.getPropertyIgnoreCase("Color", "#000000"));
        }
    };

    public static final Style MapboxSimpleStyle = new DynamicStyle("Mapbox Simple Style", true) {
        @Override
        public void configure(Feature f) {
            // Reads the keys stroke, stroke-width, stroke-opacity, fill and fill-opacity. The
            // defaults are grey colors, width 2, stroke opacity 1.0 and fill opacity 0.5.
            border_color = org.cymetix.api.data.Color.fromHex(f.properties.getPropertyIgnoreCase("stroke", "#555555"));
            try {
                // The width is parsed once as a check, so a non-numeric width leaves border_stroke
                // unchanged instead of building a new stroke.
                Float.parseFloat(f.properties.getPropertyIgnoreCase("stroke-width", "2"));
                border_stroke = new BasicStroke(Float.parseFloat(f.properties.getPropertyIgnoreCase("stroke-width", "2")));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            try {
                // A non-numeric opacity is ignored and keeps whatever value this shared instance
                // already held.
                border_alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Float.parseFloat(f.properties.getPropertyIgnoreCase("stroke-opacity", "1.0")));
            } catch (NumberFormatException e) {

            }
            fill_color = org.cymetix.api.data.Color.fromHex(f.properties.getPropertyIgnoreCase("fill", "#555555"));
            try {
                fill_alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Float.parseFloat(f.properties.getPropertyIgnoreCase("fill-opacity", "0.5")));
            } catch (NumberFormatException e) {

            }
        }
    };
}
