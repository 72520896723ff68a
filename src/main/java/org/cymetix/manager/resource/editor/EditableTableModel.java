/*
 * Exposes a data source's table model to a Swing table and allows cell edits only while the
 * source's TableEditor is editing. Every other call is passed to the wrapped model, including
 * listener registration, so change events come from the wrapped table. A written value goes to the
 * table first, and then the editor saves its metadata.
 */
package org.cymetix.manager.resource.editor;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Shows a data source's table, letting its cells be changed only while the source's table editor
 * is editing. Each change is passed to the table and marked through the editor.
 */
public class EditableTableModel implements TableModel {

	private final TableModel table;
	private final TableEditor editor;

	/**
	 * @param editor the source's editor, or null when the table is only viewed
	 */
	public EditableTableModel(TableModel table, TableEditor editor) {
		this.table = table;
		this.editor = editor;
	}

	/**
	 * A null editor means view only, so no cell is ever editable. Otherwise editing must be on and
	 * the wrapped table must also allow the cell.
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return editor != null && editor.isEditing() && table.isCellEditable(rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// The value is written before saveMetaData, so the save sees the new cell. This method
		// does not check isCellEditable itself.
		table.setValueAt(aValue, rowIndex, columnIndex);
		if (editor != null)
			editor.saveMetaData();
	}

	@Override public int getRowCount() { return table.getRowCount(); }
	@Override public int getColumnCount() { return table.getColumnCount(); }
	@Override public String getColumnName(int columnIndex) { return table.getColumnName(columnIndex); }
	@Override public Class<?> getColumnClass(int columnIndex) { return table.getColumnClass(columnIndex); }
	@Override public Object getValueAt(int rowIndex, int columnIndex) { return table.getValueAt(rowIndex, columnIndex); }
	@Override public void addTableModelListener(TableModelListener l) { table.addTableModelListener(l); }
	@Override public void removeTableModelListener(TableModelListener l) { table.removeTableModelListener(l); }
}
