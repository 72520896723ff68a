/*
 * Provides a Swing table-cell editor in which a user picks a kind of record position from a combo
 * box and types its detail into a text field. It then turns that pair back into a RecordPosition.
 * The constructor fills the combo with position classes that suit the given data source and wires
 * the listeners. getTableCellEditorComponent loads a cell value into the widgets, and
 * getCellEditorValue reads them back when editing stops. The same widget fields serve every cell
 * this editor edits, so each load overwrites what the previous cell left in them.
 */
package org.cymetix.manager.resource.layout.edit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.type.RDF;
import org.cymetix.manager.resource.type.Text;
import org.cymetix.manager.resource.type.wiki.WikiPage;

/**
 * Table cell editor for choosing a record position.
 * <p>
 * See also RecordPositionEditor
 */
@Deprecated
public class RecordPositionCellEditor extends AbstractCellEditor implements TableCellEditor
{
	/**
	 * The panel returned for every edited cell; it holds the class combo on the west, the "..."
	 * button on the east and the text field in the centre.
	 */
	JPanel			jEditorPanel = new JPanel();
	JComboBox		jPositionClassComboBox = new JComboBox();
	JTextField		jPositionTextField = new JTextField();
	JComboBox		jPositionValueComboBox = new JComboBox();
	JButton			jMoreButton = new JButton("...");
	/**
	 * Larger text area shown in the "..." dialog; its text is copied from jPositionTextField
	 * before the dialog opens and copied back only on OK.
	 */
	JTextArea		jPositionTextArea = new JTextArea();
	
	@SuppressWarnings("unchecked")
	public RecordPositionCellEditor(DataSource datasource)
	{
		jPositionClassComboBox.setRenderer(new RecordCellRenderer_old());
		
		// Global is offered first for every data source, whatever its type.
		jPositionClassComboBox.addItem(RecordPosition.Global.class);
		
		if ((datasource instanceof WikiPage)
		|| (datasource instanceof org.cymetix.manager.resource.type.HTML)
		|| (datasource instanceof org.cymetix.manager.resource.type.Text)
		) {
			jPositionClassComboBox.addItem(RecordPosition.Document.class);
		}
		
		// These branches are exclusive, so a source that has a table gets Column and its own
		// recordpositions() list is not read, even if it can also create factoids.
		if (datasource instanceof DataSource.ThatHasATable)
		{
			jPositionClassComboBox.addItem(RecordPosition.Column.class);
		}
		else if (datasource instanceof DataSource.ThatCanCreateFactoidsUsingALayout)
		{
			((DataSource.ThatCanCreateFactoidsUsingALayout) datasource)
				.recordpositions()
				.forEach(rp -> jPositionClassComboBox.addItem(rp));
		}
		else if (datasource instanceof RDF)
		{
			jPositionClassComboBox.addItem(RecordPosition.Predicate.class);
		}
		else if (datasource instanceof Text)
		{
		}
		
		// Cancel or closing the dialog leaves both the text field and the current edit untouched;
		// only OK writes the text back and ends editing.
		jMoreButton.addActionListener((e) -> {
			jPositionTextArea.setText(jPositionTextField.getText());
			int selection = JOptionPane.showConfirmDialog(null, jPositionTextArea,
				"Edit Position", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
			if (selection == JOptionPane.OK_OPTION) {
				jPositionTextField.setText(jPositionTextArea.getText());
				stopCellEditing();
			}
		});
		jMoreButton.setPreferredSize(new Dimension(24, 24));
		
		jPositionClassComboBox.setPreferredSize(new Dimension(80, 24));
		// Global and Document carry no detail, so the text field is hidden for them; revalidate
		// lets BorderLayout hand that space to the other components.
		jPositionClassComboBox.addActionListener((e) -> {
			Object cls = jPositionClassComboBox.getSelectedItem();
			jPositionTextField.setVisible(cls != RecordPosition.Global.class && cls != RecordPosition.Document.class);
			jEditorPanel.revalidate();
		});
		
		jPositionTextField.addActionListener((e) -> stopCellEditing());
		jPositionTextField.setPreferredSize(new Dimension(140, 24));
		
		jPositionTextArea.setPreferredSize(new Dimension(500, 300));
		jPositionTextArea.setColumns(50);
		jPositionTextArea.setLineWrap(true);
		jPositionTextArea.setWrapStyleWord(true);
		
		jEditorPanel.setLayout(new BorderLayout());
		
		
		jEditorPanel.add(jPositionClassComboBox, BorderLayout.WEST);
		jEditorPanel.add(jMoreButton, BorderLayout.EAST);
		jEditorPanel.add(jPositionTextField, BorderLayout.CENTER);
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// A null cell gets no editor component.
		if (value == null) 
		{
			return null;
		}
		
		// Unwraps tree nodes and fields that carry a position, so rows holding nodes or
		// DataLayout.Field objects edit their RecordPosition directly.
		if (value instanceof javax.swing.tree.DefaultMutableTreeNode) {
			value = ((javax.swing.tree.DefaultMutableTreeNode) value).getUserObject();
		}
		
		if (value instanceof DataLayout.Field && ((DataLayout.Field) value).position != null) {
			value = ((DataLayout.Field) value).position;
		}
		
		if (value instanceof RecordPosition)
		{
			// Shown again first, so a text field hidden by an earlier Global or Document cell does
			// not stay hidden for this one.
			jPositionTextField.setVisible(true);
			RecordPosition position = (RecordPosition) value;
			// The combo holds classes, so the position's runtime class is selected; the branches
			// below then fill or hide the text field.
			jPositionClassComboBox.setSelectedItem(position.getClass());
			jMoreButton.setVisible(false);
			
			if (position instanceof RecordPosition.Column)
			{
				RecordPosition.Column columnPosition = (RecordPosition.Column) position;
				jPositionTextField.setText(columnPosition.columnName());
			}
			else if (position instanceof RecordPosition.Property)
			{
				RecordPosition.Property property = (RecordPosition.Property) position;
				jPositionTextField.setText(property.propertyName);
			}
			else if (position instanceof RecordPosition.Predicate)
			{
				RecordPosition.Predicate predicate = (RecordPosition.Predicate) position;
				jPositionTextField.setText(predicate.predicateName);
			}
			else if (position instanceof RecordPosition.Global)
			{
				jPositionTextField.setVisible(false);
			}
			else if (position instanceof RecordPosition.Document)
			{
				jPositionTextField.setVisible(false);
			}
		}
		
		jEditorPanel.revalidate();
		
		return jEditorPanel;
	}
	
	@Override
	public Object getCellEditorValue()
	{
		// The combo holds Class objects, so each branch compares by identity.
		Object posCls = jPositionClassComboBox.getSelectedItem();
		if (posCls == RecordPosition.Column.class)
		{
			// Worked cases: " 12 " trims to "12" and gives Column(12); "AB" is all letters and
			// goes through indexForName; an empty text or mixed text such as "A1" gives Column(0).
			String column_ = jPositionTextField.getText().trim();
			return new RecordPosition.Column( column_.isEmpty() ? 0
					: column_.matches("[0-9]+") ? Integer.parseInt(column_)
					: column_.matches("[A-Za-z]+")
						? RecordPosition.Column.indexForName(column_)
						: 0
				);
		}
		else if (posCls == RecordPosition.Property.class)
		{
			return new RecordPosition.Property(jPositionTextField.getText());
		}
		else if (posCls == RecordPosition.Predicate.class)
		{
			return new RecordPosition.Predicate(jPositionTextField.getText());
		}
		else if (posCls == RecordPosition.Geometry.class)
		{
			return new RecordPosition.Geometry();
		}
		else if (posCls == RecordPosition.Global.class)
		{
			return new RecordPosition.Global();
		}
		else if (posCls == RecordPosition.Document.class)
		{
			return new RecordPosition.Document();
		}
		
		// A selected class with no branch here yields null.
		return null;
	}

	@Override
	public boolean stopCellEditing()
	{
		return super.stopCellEditing();
	}
}
