/*
 * Shows a popup that describes a layout field property instead of editing it. A String cell value
 * is resolved to a public Field of dlfield's class ("input" maps to "position"). The popup text
 * comes from that Field's WhenToUse and MeaningOfNull annotations. Editing stops right away and
 * getCellEditorValue returns the original value, so the cell is never changed.
 */
package org.cymetix.manager.resource.layout.edit;

import java.awt.Component;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.manager.resource.layout.DataLayout;

/**
 * For property fields: shows a popup describing the property.
 */
public class RecordFieldCellMoreInfoDialog extends AbstractCellEditor implements TableCellEditor {
    /**
     * Original cell value, handed back unchanged as the editor's result.
     */
    private Object value = null;
    private final DataLayout.Field dlfield;
    private final JLabel jLabel = new JLabel();

    public RecordFieldCellMoreInfoDialog(DataLayout.Field field) {
        this.dlfield = field;
        jLabel.setBorder(BorderFactory.createEmptyBorder(0,3,0,0));
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column) {

        // Kept before the local value is replaced by the reflected Field, so the label and the
        // editor result still show the original.
        this.value = value;
        if(value instanceof String)
            try{
                String propertyfieldname = (String) value;
                // The "input" row describes the field named "position".
                if(propertyfieldname.equals("input"))
                    propertyfieldname = "position";
                // getField only finds public fields, inherited ones included; an unknown name
                // prints a stack trace and shows no popup.
                value = dlfield.getClass().getField(propertyfieldname);
            } catch (Exception ex){
                ex.printStackTrace();
            }

        if(value instanceof Field) {
            Field propertyfield = (Field) value;
            // Deferred so that editing is stopped and the editor removed before the popup appears;
            // it is shown only if the table is still on screen.
            SwingUtilities.invokeLater(() -> {
                JPopupMenu popup = CardInfoPopup.create(propertyfield.getName(), description(propertyfield),
                        table.getFont(), table.getForeground());

                Rectangle cell = table.getCellRect(row, column, true);
                stopCellEditing();
                if(table.isShowing())
                    popup.show(table,cell.x,cell.y+cell.height);
            });
        }

        jLabel.setText(this.value.toString());
        return jLabel;
    }
    @Override
    public boolean shouldSelectCell(EventObject anEvent) { return false; }
    @Override
    public boolean stopCellEditing() {
        return super.stopCellEditing();
    }
    @Override
    public Object getCellEditorValue() {
        return value;
    }

    /**
     * A WhenToUse text "X" and a MeaningOfNull text "Y" give "X\n\nThe default value is: Y";
     * without WhenToUse a generic sentence is used.
     */
    static String description(Field propertyfield) {
        String text = propertyfield.isAnnotationPresent(MetaDataAnnotations.WhenToUse.class) ?
                propertyfield.getAnnotation(MetaDataAnnotations.WhenToUse.class).value() : "A property to configure this layout data field.";
        if(propertyfield.isAnnotationPresent(MetaDataAnnotations.MeaningOfNull.class))
            text += "\n\nThe default value is: "+propertyfield.getAnnotation(MetaDataAnnotations.MeaningOfNull.class).value();

        return text;
    }
}
