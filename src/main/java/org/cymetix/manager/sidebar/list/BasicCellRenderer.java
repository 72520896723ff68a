/*
 * A single JLabel renders cells for trees, lists and tables, and it is reused for every cell. Each
 * entry point hands a JSeparator value, or a tree node wrapping one, straight back as the cell
 * component. Any other value has its foreground, background, font and icon gap reset and is
 * unwrapped from a tree node. It then passes to the configure hook, which subclasses override to
 * fill in text and icon. That hook's return value is what gets painted.
 */
package org.cymetix.manager.sidebar.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.cymetix.manager.resource.editor.PropertyPanel;
import org.cymetix.manager.util.UIReference;

public class BasicCellRenderer extends JLabel implements UIReference,TreeCellRenderer,ListCellRenderer<Object>,TableCellRenderer {

    /*
     * Wrappers around a rendered value
     */
    public static interface Wrapper { public Object value(); }
    /**
     * resetAndConfigure does not unwrap these wrappers, so a configure override receives the
     * wrapper itself and must call value() to reach the wrapped object.
     */
    public static class IndentationWrapper implements Wrapper { public Object value; public IndentationWrapper(Object o) { value=o; }; @Override public Object value() { return value; } } 
    public static class InactiveWrapper implements Wrapper { public Object value;  public InactiveWrapper(Object o) { value=o;  }; @Override public Object value() { return value; } } 

    /**
     * Both colours are looked up once per renderer instance; UIManager returns null for either key
     * if the current look and feel stores no Color under it.
     */
    protected final Color bkg1Color = UIManager.getDefaults().getColor("List.background");
    protected final Color bkg2Color = UIManager.getDefaults().getColor("Label.background");
    protected final JSeparator jSeparator = new JSeparator();

    /**
     * A property panel kept read-only, since the constructor calls setEditable(false) before any
     * cell is rendered.
     */
    protected final PropertyPanel jProperty = new PropertyPanel();

    /**
     * Both fonts are filled by the constructor from the label's initial font, so they differ only
     * in the underline attribute.
     */
    protected Font font_normal = null;
    protected Font font_underline = null;

    public BasicCellRenderer() {
        setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        setIconTextGap(4);
        jProperty.setEditable(false);

        font_normal = getFont();
        // The existing attributes are copied first so the underlined font keeps the same family,
        // size and style as the normal one.
        Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>(font_normal.getAttributes());
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        font_underline =  font_normal.deriveFont(attributes);
    }

    /**
     * Dates render as a medium date followed by a short time in the default locale; DateFormat
     * keeps mutable state, so this instance belongs to whichever thread paints cells.
     */
    protected final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);

    /**
     * Hook for subclasses to set text and icon. The returned component is what gets painted. The
     * default leaves the cell with only the colours and font that resetAndConfigure set.
     */
    protected Component configure(Object value,Font f,Color fg,Color bg) {
        // Returning this paints the label exactly as resetAndConfigure left it, with no text or
        // icon change.
        return this;
    }

    private Component resetAndConfigure(Object value,Font f,Color fg,Color bg) {
        // A node whose user object is null is passed to configure as the node itself rather than
        // as null.
        if ( value instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode)value).getUserObject() != null) {
            value = ((DefaultMutableTreeNode)value).getUserObject();
        }
        // Every setting is reapplied on each call because the same label painted the previous cell
        // and a configure override may have changed any of them.
        setForeground(fg);
        setBackground(bg);
        setFont(f);
        setIconTextGap(4);
        return configure(value,f,fg,bg);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {

        // Separators bypass colouring and configure entirely, so they are drawn with their own
        // defaults whatever the selection state.
        if (value instanceof JSeparator || 
                (value instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode)value).getUserObject() instanceof JSeparator) ) {
            return value instanceof JSeparator ? (JSeparator)value : (JSeparator)((DefaultMutableTreeNode)value).getUserObject();
        }

        // In a tree, selection changes only the background; the foreground stays the tree's own.
        Component c = resetAndConfigure(
                value,
                tree.getFont(),
                tree.getForeground(),
                selected ? COLOR_SELECTION : tree.getBackground()
                );
        c.setEnabled(tree.isEnabled());

        // force a fixed cell height
        setSize(tree.getWidth()-(leaf?20:0),24);

        // The setSize above acts on this label even if configure returned another component. For
        // example, a 300-pixel-wide tree sizes a leaf cell to 280 by 24 and a branch cell to 300
        // by 24.
        return c;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        if (value instanceof JSeparator ||
                (value instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode)value).getUserObject() instanceof JSeparator) ) {
            return value instanceof JSeparator ? (JSeparator)value : (JSeparator)((DefaultMutableTreeNode)value).getUserObject();
        }

        // Only the list path switches to the selection foreground when selected; the tree and
        // table paths keep their normal foreground.
        Component c = resetAndConfigure(
                value,
                list.getFont(),
                isSelected ? list.getSelectionForeground() : list.getForeground(),
                        isSelected ? COLOR_SELECTION : list.getBackground()
                );

        c.setEnabled(list.isEnabled());
        return c;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        if (value instanceof JSeparator ||
                (value instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode)value).getUserObject() instanceof JSeparator) ) {
            return value instanceof JSeparator ? (JSeparator)value : (JSeparator)((DefaultMutableTreeNode)value).getUserObject();
        }

        // Tables get the same treatment as trees: selection recolours the background only, and
        // focus is ignored.
        Component c = resetAndConfigure(
                value,
                table.getFont(),
                table.getForeground(),
                isSelected ? COLOR_SELECTION : table.getBackground()
                );

        c.setEnabled(table.isEnabled());
        return c;
    }

}
