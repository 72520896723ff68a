/*
 * Builds a read-only styled line that describes one model asset, one inferred selection or a
 * user-generated model, with type icons, colour swatches and a location icon mixed into the text.
 * Each show method clears the document and then writes its pieces in order through the append
 * helpers. Every insert goes at the current end of the document, so the order of the calls is the
 * order on screen. After filling the pane, each method sets the tooltip and the accessible name,
 * then returns the caret to the start.
 */
package org.cymetix.manager.object.view.list;

import com.formdev.flatlaf.util.UIScale;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.element3d.Asset;
import org.cymetix.api.data.element3d.Conditions;
import org.cymetix.api.data.element3d.ExternalConditions;

/**
 * Read-only status text describing the selected 3D model asset, with type icons
 * and color swatches inline.
 */
public final class ModelAssetStatusPane extends JTextPane {

    /**
     * The icons are 18 units tall, a little larger than the 16-unit location icon.
     */
    private final ModelAssetIcons icons = new ModelAssetIcons(18);
    private final Icon locationIcon = new ImageIcon(new ImageIcon(
            ModelAssetStatusPane.class.getResource(
                    "/org/cymetix/model/world/location/relationship/Location.png"))
            .getImage().getScaledInstance(-1, UIScale.scale(16), Image.SCALE_DEFAULT));

    public ModelAssetStatusPane() {
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setBorder(null);
        setMargin(new Insets(0, 0, 0, 0));
        setMinimumSize(new Dimension(0, 20));
        // This makes the pane take its font and foreground from the component, so text appended
        // with getForeground() matches the look and feel.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
    }

    public void showAsset(Asset asset) {
        // Clearing first is required because every helper appends at the end of the document.
        setText("");
        Conditions conditions = asset.conditions;
        // A null conditions object gives "Any", "Any region", "past" – "future", no swatch, and
        // then the filename.
        appendType(conditions == null ? null : conditions.type);
        append(" \u00b7 " + (conditions == null || conditions.region == null
                ? "Any region" : conditions.region) + " \u00b7 ");
        // The open ends of the range are shown as the words "past" and "future" in muted colour.
        appendDate(conditions == null ? null : conditions.fromDate, "past");
        append(" \u2013 ");
        appendDate(conditions == null ? null : conditions.toDate, "future");
        appendColor(conditions == null ? null : conditions.color);
        append(" \u00b7 " + filename(asset.asset));
        setToolTipText(asset.toString());
        getAccessibleContext().setAccessibleName(asset.toString());
        // Moving the caret back to the start keeps the beginning of the text in view after all the
        // appending.
        setCaretPosition(0);
    }

    /** Shows the conditions an inferred model was chosen from. */
    public void showInferred(ExternalConditions inferred) {
        setText("");
        // The label uses a fixed purple of 0x88, 0, 0x88 regardless of the theme.
        append("Inferred: ", new Color(0x88, 0, 0x88));
        appendType(inferred.type);
        if (inferred.date != null) {
            append(" \u00b7 " + inferred.date.toYearString());
        }
        appendColor(inferred.color);
        // These values are treated as radians and converted below. For example, 0.5 prints as
        // 28.648°.
        Float latitude = inferred.properties_number.get("latitude");
        Float longitude = inferred.properties_number.get("longitude");
        // NaN or infinite coordinates suppress the location row entirely.
        if (latitude != null && longitude != null
                && Float.isFinite(latitude) && Float.isFinite(longitude)) {
            append("\n");
            appendIcon(locationIcon, "Location used for region inference");
            // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
            append(String.format(Locale.ROOT, " %.3f\u00b0, %.3f\u00b0",
                    Math.toDegrees(latitude), Math.toDegrees(longitude)));
        }
        // Any extra properties follow on the location line when it exists, and otherwise on the
        // first line.
        inferred.properties.forEach((key, value) -> append(" \u00b7 " + key + "=" + value));
        inferred.properties_number.forEach((key, value) -> {
            // Latitude and longitude are handled by the location row.
            if (!key.equals("latitude") && !key.equals("longitude")) {
                append(" \u00b7 " + key + "=" + value);
            }
        });
        // getText() includes the description strings stored under icons, such as "Color #…", so
        // the tooltip spells out what the icons show.
        String tooltip = "Model selected by inference rules from historical data. " + getText();
        setToolTipText(tooltip);
        getAccessibleContext().setAccessibleName(tooltip);
        setCaretPosition(0);
    }

    public void showGeneratedModel(String asset) {
        setText("");
        append("User generated model: " + filename(asset));
        setToolTipText(asset);
        getAccessibleContext().setAccessibleName(getText());
        setCaretPosition(0);
    }

    private void appendType(String type) {
        // Only the part after the last dot is kept, so "a.b.Tree" becomes "Tree", and a name with
        // no dot is kept whole. The icon lookup then uses this short name.
        type = type == null || type.isBlank() ? "Any"
                : type.substring(type.lastIndexOf('.') + 1);
        Icon icon = icons.typeIcon(type);
        // An unknown type shows its name with no icon and no leading space.
        if (icon != null) {
            appendIcon(icon, "");
            append(" ");
        }
        append(type);
    }

    private void appendDate(CalendarDate date, String unbounded) {
        if (date == null) {
            // The muted colour is computed from the current foreground and background each time,
            // so it follows theme changes.
            append(unbounded, ModelAssetIcons.faint(getForeground(), getBackground()));
        } else {
            append(date.toYearString());
        }
    }

    private void appendColor(org.cymetix.api.data.Color color) {
        // A missing colour adds nothing, not even the separator.
        if (color == null) return;
        append(" \u00b7 ");
        ModelAssetIcons.ColorSwatch swatch = new ModelAssetIcons.ColorSwatch();
        swatch.fill = color;
        appendIcon(swatch, "Color " + color.toHex());
    }

    private void appendIcon(Icon icon, String description) {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setIcon(attributes, icon);
        // The description becomes the element's text under the icon attribute. An empty
        // description would insert nothing and lose the icon, so a single space stands in for it.
        insert(description.isEmpty() ? " " : description, attributes);
    }

    private void append(String text) {
        append(text, getForeground());
    }

    private void append(String text, Color color) {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setForeground(attributes, color);
        insert(text, attributes);
    }

    private void insert(String text, SimpleAttributeSet attributes) {
        try {
            // The end offset comes from getDocument(), which is the same document that
            // getStyledDocument() returns for a text pane.
            getStyledDocument().insertString(getDocument().getLength(), text, attributes);
        } catch (BadLocationException impossible) {
            // Appending at the end of the document cannot use an invalid offset.
            throw new IllegalStateException("Unable to update model status", impossible);
        }
    }

    private static String filename(String asset) {
        // Both slash kinds count as separators. "dir\\sub/tree.obj" gives "tree.obj", a path with
        // no separator is returned whole, and null gives "".
        return asset == null ? "" : asset.substring(
                Math.max(asset.lastIndexOf('/'), asset.lastIndexOf('\\')) + 1);
    }
}
