/*
 * Renders values as a JLabel for JTree, JList and JTable alike. Each entry point sets background
 * and foreground from its host's normal or selection colours, calls configure, then copies the
 * host's enabled state and font and makes the label opaque. configure chooses text and icon
 * through an instanceof chain in which the first match wins, after unwrapping tree nodes to their
 * user object. Layout fields are described in sentence form, naming the label, the field kind and
 * where each record's value is drawn from. Because colours are set before configure, the grey or
 * red it picks for null or marked values overrides them.
 */
package org.cymetix.manager.resource.layout.edit;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.time.format.DateTimeFormatter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.openide.util.Exceptions;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;

@Deprecated
public class RecordCellRenderer_old extends JLabel implements TreeCellRenderer, ListCellRenderer, TableCellRenderer {
    /**
     * Icons are loaded from classpath resources once per renderer instance.
     */
    private final ImageIcon icon_field = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/brick.png"));
    private final ImageIcon icon_default = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/164.png"));
    private final ImageIcon icon_layout = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/365.png"));
    private final ImageIcon citeIcon = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"));
    private final ImageIcon dateIcon = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/036.png"));
    private final ImageIcon keyIcon = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/086.png"));

    /**
     * Returned in place of this label for JSeparator entries in a list, so the separator draws as
     * a line.
     */
    JSeparator jSeparator = new JSeparator();
    JButton jAddButton = new JButton("ADD");

    public RecordCellRenderer_old() {
        super();

        // Every cell asks for 580 by 20 pixels.
        this.setPreferredSize(new Dimension(580, 20));
    }

    private void configure(Object value) {
        if (value == null) {
            this.setText(textForNullValue);
            this.setIcon(null);
            this.setForeground(Color.LIGHT_GRAY);
        }
        // A tree node is replaced by its user object; a node whose user object is null is kept and
        // falls through to the toString branch.
        if (value instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode) value).getUserObject() != null) {
            value = ((DefaultMutableTreeNode) value).getUserObject();
        }
        if (value == null) {
            this.setText(textForNullValue);
            this.setIcon(null);
            this.setForeground(Color.LIGHT_GRAY);
        } else if (value instanceof DataLayout dataLayout) {
            this.setText("Layout");
            this.setIcon(icon_layout);

        } else if (value instanceof DataLayout.Field valueAsField) {
            this.setText(valueAsField.getClass().getSimpleName());
            this.setIcon(icon_field);

            // With a label, e.g. Height on a class named NumberField, the text becomes "Height
            // (Number) " and the position clauses below are appended to it.
            if (valueAsField.label != null)
                this.setText(valueAsField.label + " (" + valueAsField.getClass().getSimpleName().replace("Field", "") + ") ");

            // Each matching position type appends its clause; a position type not listed here,
            // such as TextSection, adds nothing.
            if (valueAsField.position != null) {
                if (valueAsField.position instanceof RecordPosition.Column column)
                    this.setText(getText() + " drawn from column " + column.columnName() + " in each record.");
                if (valueAsField.position instanceof RecordPosition.Property property)
                    this.setText(getText() + " drawn from property " + property.propertyName + " in each record.");
                if (valueAsField.position instanceof RecordPosition.Predicate predicate)
                    this.setText(getText() + " drawn from statements with predicate " + predicate.predicateName + ".");
                if (valueAsField.position instanceof RecordPosition.Geometry)
                    this.setText(getText() + " drawn from each record's geometry.");
                if (valueAsField.position instanceof RecordPosition.Field fieldPosition)
                    this.setText(getText() + " drawn from field " + fieldPosition.fieldName + ".");
                if (valueAsField.position instanceof RecordPosition.JSONKeyFromField jsonKeyPosition) {
                    this.setText(getText() + " drawn from JSON key " + jsonKeyPosition.keyName + " in field " + jsonKeyPosition.fieldName + ".");
                }
                if (valueAsField.position instanceof RecordPosition.Global) {
                    this.setText(getText() + " from a global value.");
                }
            }
        } else if (value instanceof Class c && DataLayout.Field.class.isAssignableFrom(c)) {
            this.setText(c.getSimpleName().replace("Field", ""));
            this.setIcon(icon_field);

        } else if (value instanceof DataSource dataSource) {
            this.setText(dataSource.name());
            // The icon comes from a DataSource.Icon annotation on the concrete class: an .svg path
            // is drawn at 20 by 20, any other path goes through Source.getIcon, and an unannotated
            // source gets the document SVG.
            if (dataSource.getClass().getAnnotation(DataSource.Icon.class) != null) {
                if (dataSource.getClass().getAnnotation(DataSource.Icon.class).value().endsWith(".svg"))
                    this.setIcon(new FlatSVGIcon(dataSource.getClass().getAnnotation(DataSource.Icon.class).value(), 20, 20));
                else
                    this.setIcon(new ImageIcon(Source.getIcon(dataSource.getClass().getAnnotation(DataSource.Icon.class).value())));
            } else
                this.setIcon(new FlatSVGIcon("org/cymetix/manager/palette/feather/file_document_icon.svg", 20, 20));

        } else if (value instanceof RRObjectType type) {
            this.setText(type.shortName());
            // Scaled to 16 pixels high here, width following the aspect ratio.
            this.setIcon(new ImageIcon(type.icon().getScaledInstance(-1, 16, Image.SCALE_DEFAULT)));
        } else if (value instanceof Citation citation) {
            this.setText(citation.name);
            this.setIcon(citeIcon);
        } else if (value instanceof DateTimeFormatter formatter) {
            this.setText("Custom Format");
            this.setIcon(dateIcon);
        } else if (value instanceof CalendarDate date) {
            this.setText(date.toString());
            this.setIcon(dateIcon);
        } else if (value instanceof Class && RRObjectType.class.isAssignableFrom((Class<?>) value)) {
            // Reads a public static TYPE field; on any failure the exception is reported through
            // Exceptions.printStackTrace and the text and icon are not changed.
            try {
                final RRObjectType type = (RRObjectType) ((Class<?>) value).getField("TYPE").get(null);
                this.setText(type.shortName());
                this.setIcon(new ImageIcon(type.icon().getScaledInstance(-1, 16, Image.SCALE_DEFAULT)));
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }
        } else if (value instanceof RecordPosition) {
            // Unassigned remains only for a position matched by none of the checks below.
            this.setText("Unassigned");
            this.setIcon(null);

            if (value instanceof RecordPosition.Column c) this.setText("Column " + c.columnName());
            if (value instanceof RecordPosition.Property p) this.setText("Property " + p.propertyName);
            if (value instanceof RecordPosition.Predicate p) this.setText("Predicate " + p.predicateName);
            if (value instanceof RecordPosition.TextSection p) this.setText(p.value());
            if (value instanceof RecordPosition.Geometry) this.setText("Geometry");
            if (value instanceof RecordPosition.JSONKeyFromField p)
                this.setText("JSON Key " + p.keyName + " from field " + p.fieldName);
            if (value instanceof RecordPosition.Field p) this.setText("Field " + p.fieldName);
            if (value instanceof RecordPosition.Global) this.setText("Global value");
            if (value instanceof RecordPosition.Document) this.setText("Document");

        } else if (value instanceof Class && RecordPosition.class.isAssignableFrom((Class<?>) value)) {
            // Compared by exact class, so only the listed classes get a name; any other
            // RecordPosition class keeps Unassigned.
            this.setText("Unassigned"); // set default wording
            if (value == RecordPosition.Column.class) this.setText("Column");
            if (value == RecordPosition.Property.class) this.setText("Property");
            if (value == RecordPosition.Predicate.class) this.setText("Predicate");
            if (value == RecordPosition.Geometry.class) this.setText("Geometry");
            if (value == RecordPosition.TextSection.class) this.setText("Text Section");
            if (value == RecordPosition.Field.class) this.setText("Field");
            if (value == RecordPosition.JSONKeyFromField.class) this.setText("JSON Key from a field");
            if (value == RecordPosition.Global.class) this.setText("Global value");
            if (value == RecordPosition.Document.class) this.setText("Document");
            this.setIcon(icon_field);
        } else if (value instanceof String v && v.contains("JSONKey")) {
            this.setText(value.toString());
            this.setIcon(keyIcon);
        } else {
            this.setText(value.toString());
            this.setIcon(null);
            // A leading <grey> or <red> marker is stripped; grey uses a brightened gray, red plain
            // red.
            if (value.toString().startsWith("<grey>")) {
                this.setText(value.toString().substring("<grey>".length()));
                this.setForeground(Color.gray.brighter());
            }
            if (value.toString().startsWith("<red>")) {
                this.setText(value.toString().substring("<red>".length()));
                this.setForeground(Color.red);
            }
        }
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Selected rows take the colour of Terrain.WATER as background; the foreground is the
        // tree's in both states.
        if (isSelected) {
            this.setBackground(Terrain.WATER.color());
            this.setForeground(tree.getForeground());
        } else {
            this.setBackground(tree.getBackground());
            this.setForeground(tree.getForeground());
        }

        configure(value);

        this.setEnabled(tree.isEnabled());
        this.setFont(tree.getFont());
        this.setOpaque(true);
        // Leaf rows are sized 20 pixels narrower than the tree; every row is 20 pixels high.
        this.setSize(tree.getWidth() - (leaf ? 20 : 0), 20);

        return this;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof JSeparator) return jSeparator;

        if (isSelected) {
            this.setBackground(list.getSelectionBackground());
            this.setForeground(list.getSelectionForeground());
        } else {
            this.setBackground(list.getBackground());
            this.setForeground(list.getForeground());
        }

        configure(value);

        this.setEnabled(list.isEnabled());
        this.setFont(list.getFont());
        this.setOpaque(true);

        return this;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A JButton value is returned as its own component, bypassing this label.
        if (value instanceof JButton) return (JButton) value;

        // Sets this row back to the table's standard row height on each render.
        table.setRowHeight(row, table.getRowHeight());

        if (isSelected) {
            this.setBackground(table.getSelectionBackground());
            this.setForeground(table.getSelectionForeground());
        } else {
            this.setBackground(table.getBackground());
            this.setForeground(table.getForeground());
        }

        // Runs after the selection colours are applied so its own colour choices win.
        configure(value);

        this.setEnabled(table.isEnabled());
        this.setFont(table.getFont());
        this.setOpaque(true);

        return this;
    }

    /**
     * Text shown for a null value; empty unless set.
     */
    private String textForNullValue = "";

    /**
     * Returns this so the call can be chained onto construction.
     */
    public RecordCellRenderer_old useTextForNullValue(String textForNullValue) {
        this.textForNullValue = textForNullValue;
        return this;
    }
}
