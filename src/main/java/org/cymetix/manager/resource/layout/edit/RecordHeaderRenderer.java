/*
 * Renders table header cells as a panel with the column's title and, when editable, a button below
 * it that names the layout field placed in that column. One panel is reused for every header cell,
 * so configure resets the button to its "DATA" default on each call before any field is applied. A
 * field matches when its position is a RecordPosition.Column whose index equals the column being
 * rendered. Selection only changes the background color.
 */
package org.cymetix.manager.resource.layout.edit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;

public class RecordHeaderRenderer extends JPanel implements TableCellRenderer {
    private final ImageIcon icon_field = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/brick.png"));
    private final ImageIcon icon_default = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/164.png"));
    private final ImageIcon icon_layout = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/365.png"));
    private final ImageIcon icon_arrow_down = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"));
    JLabel jHeader = new JLabel("");
    JButton jRecordLayout = new JButton("DATA");
    boolean isEditable = false;
    DataLayout layout = null;

    public RecordHeaderRenderer(DataLayout layout, boolean isEditable) {
        this.layout = layout;
        this.isEditable = isEditable;
        setLayout(new BorderLayout());
        // Width 580; height 44 leaves room for the button when editable, and 12 fits the title
        // alone.
        setPreferredSize(new Dimension(580,isEditable?44:12));

        jHeader.setHorizontalAlignment(SwingConstants.CENTER);
        jHeader.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.lightGray));

        // The button is hidden when not editable, but configure still sets its text and icon.
        jRecordLayout.setVisible(isEditable);
        jRecordLayout.setFont(new Font("Helvetica Neue", Font.PLAIN, 9));
        jRecordLayout.setMargin(new Insets(4,4,4,4));
        jRecordLayout.setHorizontalAlignment(SwingConstants.CENTER);
        jRecordLayout.setHorizontalTextPosition(SwingConstants.LEFT);
        jRecordLayout.setIcon(icon_arrow_down);

        add(jHeader, BorderLayout.NORTH);
        add(jRecordLayout, BorderLayout.SOUTH);
    }

    private void configure(Object value, int column) {

        // Tree nodes are unwrapped to their user object, unless that object is null.
        if(value != null && value instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode) value).getUserObject() != null)
            value = ((DefaultMutableTreeNode) value).getUserObject();

        if(value == null) {
            jHeader.setText("");
            jHeader.setIcon(null);
        } else {
            jHeader.setText(value.toString());
        }

        // Reset on every call because the same renderer draws every column; otherwise a previous
        // column's field label would remain.
        jRecordLayout.setText("DATA");
        jRecordLayout.setIcon(icon_arrow_down);
        jRecordLayout.setHorizontalTextPosition(SwingConstants.LEFT);

        if(isEditable && layout != null) {
            // Every field is checked; if several name the same column index, the last one in the
            // list sets the button.
            for (DataLayout.Field field : layout.datalayout) {
                if (field.position instanceof RecordPosition.Column) {
                    RecordPosition.Column field_column = (RecordPosition.Column) field.position;
                    if (field_column.index == column) {
                        // A field without a label shows its class's simple name with "Field"
                        // removed, so a class named MultiInputField shows "MultiInput".
                        jRecordLayout.setText(field.label == null ? field.getClass().getSimpleName().replace("Field", "") : field.label);
                        jRecordLayout.setHorizontalTextPosition(SwingConstants.RIGHT);
                        jRecordLayout.setIcon(icon_field);
                    }
                }

            }
        }
    }


    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        configure(value, column);

        if(isSelected) {
            // Selected header cells take the water terrain color as background.
            setBackground(Terrain.WATER.color());
            setForeground(table.getForeground());
        } else {
            setBackground(table.getBackground());
            setForeground(table.getForeground());
        }

        setEnabled(table.isEnabled());
        setFont(table.getFont());
        // Opaque, so the background color set above is actually painted.
        setOpaque(true);

        // Since the renderer is a component, return itself
        return this;
    }
}
