/*
 * Draws tree rows for model assets as fixed-width columns, and hands every other node to an
 * ordinary asset renderer. Each call first runs that ordinary renderer, then borrows its colours
 * and icon for asset rows, so selection highlighting stays consistent. One panel and one set of
 * labels are reused for every row, so every call must overwrite every column. The public ORDER
 * comparator sorts assets by the same fields the columns display.
 */
package org.cymetix.manager.object.view.list;

import com.formdev.flatlaf.util.UIScale;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Comparator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.element3d.Asset;
import org.cymetix.api.data.element3d.Conditions;

/**
 * Renders an asset as a row of aligned fields: model icon, type, region,
 * dates, colour and filename. Other nodes use {@link AssetCellRenderer}.
 */
public final class ModelAssetTreeCellRenderer extends JPanel implements TreeCellRenderer {

    /**
     * Sorting uses the short type name ignoring case, then the start date with missing dates
     * first, then assets without a colour before those with one, then the filename ignoring case,
     * and finally the full path with null first. For example, "Tree" with no start date sorts
     * before "tree" dated 1900.
     */
    public static final Comparator<Asset> ORDER = Comparator
            .comparing(ModelAssetTreeCellRenderer::typeName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(a -> a.conditions == null ? null : a.conditions.fromDate,
                           Comparator.nullsFirst(CalendarDate::compareTo))
            .thenComparing(a -> a.conditions != null && a.conditions.color != null)
            .thenComparing(ModelAssetTreeCellRenderer::filename, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(a -> a.asset, Comparator.nullsFirst(Comparator.naturalOrder()));

    /**
     * This renderer handles non-asset nodes and supplies colours and the model icon for asset
     * rows.
     */
    private final AssetCellRenderer ordinaryRenderer;
    private final JLabel modelIcon = new JLabel();
    private final JLabel type = new JLabel();
    private final JLabel region = new JLabel();
    private final JLabel fromDate = new JLabel("", SwingConstants.RIGHT);
    private final JLabel dateSeparator = new JLabel("\u2013", SwingConstants.CENTER);
    private final JLabel toDate = new JLabel();
    private final JLabel color = new JLabel("", SwingConstants.CENTER);
    private final JLabel filename = new JLabel();
    private final JLabel[] columns = { modelIcon, type, region, fromDate, dateSeparator,
                                       toDate, color, filename };
    /**
     * These icons are 22 units tall, matching the minimum row height used below.
     */
    private final ModelAssetIcons icons = new ModelAssetIcons(22);
    /**
     * One swatch is shared by all rows, and its fill is reset on each call.
     */
    private final ModelAssetIcons.ColorSwatch swatch = new ModelAssetIcons.ColorSwatch();

    public ModelAssetTreeCellRenderer(Set<String> userGeneratedAssets) {
        ordinaryRenderer = new AssetCellRenderer(userGeneratedAssets);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setOpaque(true);

        for (JLabel column : columns) {
            // Asset text must not be interpreted as HTML.
            column.putClientProperty("html.disable", true);
            add(column);
        }
        type.setIconTextGap(4);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                  boolean expanded, boolean leaf, int row,
                                                  boolean focused) {
        // The ordinary renderer runs even for asset rows, because its foreground, background and
        // icon are read afterwards.
        Component ordinary = ordinaryRenderer.getTreeCellRendererComponent(
                tree, value, selected, expanded, leaf, row, focused);
        // Both tree nodes that wrap a user object and bare values are accepted.
        Object object = value instanceof DefaultMutableTreeNode node ? node.getUserObject() : value;
        if (!(object instanceof Asset asset)) return ordinary;

        // Take colours from the ordinary renderer so selection and look-and-feel colours match.
        Color text = ordinary.getForeground();
        // These fallbacks cover renderers that report no foreground.
        if (text == null) text = UIManager.getColor("Tree.textForeground");
        if (text == null) text = UIManager.getColor("Label.foreground");
        setBackground(ordinary.getBackground());
        setForeground(text);
        setEnabled(tree.isEnabled());
        // Resetting every column's foreground here also clears the muted colour left on a date
        // label by an earlier row.
        for (JLabel column : columns) {
            column.setFont(tree.getFont());
            column.setForeground(text);
            column.setEnabled(tree.isEnabled());
        }

        // The icon is read after the ordinary renderer has configured itself for this same value.
        modelIcon.setIcon(ordinaryRenderer.getIcon());

        String typeName = typeName(asset);
        type.setText(typeName);
        type.setIcon(icons.typeIcon(typeName));
        Conditions conditions = asset.conditions;
        region.setText(conditions == null || conditions.region == null
                ? "Any region" : conditions.region.toString());
        CalendarDate from = conditions == null ? null : conditions.fromDate;
        CalendarDate to = conditions == null ? null : conditions.toDate;
        fromDate.setText(from == null ? "past" : from.toYearString());
        toDate.setText(to == null ? "future" : to.toYearString());
        Color muted = ModelAssetIcons.faint(text, getBackground());
        // Muting comes after the reset loop, so only the open-ended dates of this row are dimmed.
        if (from == null) fromDate.setForeground(muted);
        if (to == null) toDate.setForeground(muted);
        swatch.fill = conditions == null ? null : conditions.color;
        // A null icon leaves an empty column of the same width, so later columns stay aligned.
        color.setIcon(swatch.fill == null ? null : swatch);
        filename.setText(filename(asset));
        setToolTipText(asset.toString());
        getAccessibleContext().setAccessibleName(asset.toString());

        // Fixed-size fields make similarly shaped rows line up down the tree.
        int height = Math.max(UIScale.scale(22), tree.getFontMetrics(tree.getFont()).getHeight());
        fixedWidth(modelIcon, 30, height);
        fixedWidth(type, 90, height);
        fixedWidth(region, 80, height);
        fixedWidth(fromDate, 80, height);
        fixedWidth(dateSeparator, 18, height);
        fixedWidth(toDate, 80, height);
        // The filename label is not fixed, so it keeps its preferred width as the last column.
        fixedWidth(color, 32, height);

        // Invalidating makes the reused panel lay itself out again for the new texts and sizes.
        invalidate();
        return this;
    }

    private void fixedWidth(JLabel column, int width, int height) {
        // Only the width is scaled here. The height arrives already in device pixels.
        Dimension size = new Dimension(UIScale.scale(width), height);
        column.setMinimumSize(size);
        column.setPreferredSize(size);
        // Equal minimum, preferred and maximum sizes stop BoxLayout from stretching or shrinking
        // the column.
        column.setMaximumSize(size);
    }

    private static String typeName(Asset asset) {
        String type = asset.conditions == null ? null : asset.conditions.type;
        // Blank and null types both show as "Any". Otherwise the part after the last dot is used.
        return type == null || type.isBlank() ? "Any" : type.substring(type.lastIndexOf('.') + 1);
    }

    private static String filename(Asset asset) {
        // Only '/' splits the path here, and a null path gives "".
        return asset.asset == null ? ""
                : asset.asset.substring(asset.asset.lastIndexOf('/') + 1);
    }
}
