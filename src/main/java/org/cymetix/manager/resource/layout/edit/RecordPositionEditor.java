/*
 * Provides a Swing panel for editing a RecordPosition with three widgets. A combo lists position
 * classes, a second combo lists other layout fields that can be linked, and a text field holds the
 * detail, such as a column, property or JSON key name. setRecordPosition loads a position into the
 * widgets and getRecordPosition builds a new one from them. The class combo's item listener keeps
 * the other two widgets' visibility and the field list in step with the chosen class. Candidate
 * fields are drawn from a supplier each time a list is built, leaving out the field being edited.
 */
package org.cymetix.manager.resource.layout.edit;

import java.awt.Dimension;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;

public class RecordPositionEditor extends javax.swing.JPanel
{
	/**
	 * Queried afresh on every list build and every Field or JSONKeyFromField load, so it must be
	 * non-null before any of those run; the no-argument constructor leaves it null.
	 */
	private final Supplier<Stream<DataLayout.Field>>	linkableNamedFields;
	
	/**
	 * Does not support linked fields.
	 * @see #RecordPositionEditor(java.util.function.Supplier, java.util.List)
	 */
	public RecordPositionEditor()
	{
		initComponents();
		linkableNamedFields = null;
	}
	
	public RecordPositionEditor(Supplier<Stream<DataLayout.Field>> linkableNamedFields,
		List<Class<? extends RecordPosition>> allowed)
	{
		initComponents();
		// Must be assigned before the combo is filled: adding the first item to the empty class
		// combo selects it, which fires the item listener, and the listener builds a
		// LabelComboBoxModel from this supplier.
		this.linkableNamedFields = linkableNamedFields;
		
		jPositionClassComboBox.setRenderer(new RecordCellRenderer());
		
		
		jPositionClassComboBox.addItem(RecordPosition.Global.class);
		allowed.forEach(rp -> jPositionClassComboBox.addItem(rp));
		
		// Field and JSONKeyFromField are always offered; each is added here only when the caller's
		// list lacks it, so neither appears twice.
		if (!allowed.contains(RecordPosition.Field.class))
		{
			jPositionClassComboBox.addItem(RecordPosition.Field.class);
		}
		
		if (!allowed.contains(RecordPosition.JSONKeyFromField.class))
		{
			jPositionClassComboBox.addItem(RecordPosition.JSONKeyFromField.class);
		}
		
		// A trailing null entry lets the user choose no position; the listener then hides the text
		// field, and getRecordPosition returns null.
		jPositionClassComboBox.addItem(null);
		
		jPositionClassComboBox.setPreferredSize(new Dimension(80, 24));
		
		jPositionTextField.setPreferredSize(new Dimension(140, 24));
		
		// The initial list has no class filter, because a null class passes the JSON test, and it
		// stays hidden until Field or JSONKeyFromField is chosen.
		jFieldComboBox.setModel(new LabelComboBoxModel());
		jFieldComboBox.setRenderer(new RecordCellRenderer());
		jFieldComboBox.setVisible(false);
	}
	
	public RecordPositionEditor(DataLayout.Field field, RecordPosition position,
		Supplier<Stream<DataLayout.Field>> linkableNamedFields, List<Class<? extends RecordPosition>> allowed)
	{
		this(linkableNamedFields, allowed);
		// Set before the model is rebuilt so the edited field drops out of its own candidate list;
		// the list built during this(...) still had field null.
		this.field = field;
		// Rebuilt for the position's class so the JSON filter applies; position must be non-null
		// here because its class is read.
		jFieldComboBox.setModel(new LabelComboBoxModel(position));
		
		setRecordPosition(position);
	}
	
	/** This method is called from within the constructor to
	* initialize the form.
	*/
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jPositionClassComboBox = new javax.swing.JComboBox<>();
		jFieldComboBox = new javax.swing.JComboBox<>();
		jPositionTextField = new javax.swing.JTextField();
		filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 20), new java.awt.Dimension(0, 20), new java.awt.Dimension(32767, 20));

		setMinimumSize(new java.awt.Dimension(200, 80));
		setPreferredSize(new java.awt.Dimension(250, 80));
		setLayout(new java.awt.GridBagLayout());

		jPositionClassComboBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jPositionClassComboBoxItemStateChanged(evt);
			}
		});
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 140;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
		add(jPositionClassComboBox, gridBagConstraints);

		jFieldComboBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jFieldComboBoxItemStateChanged(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 140;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
		add(jFieldComboBox, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 140;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
		add(jPositionTextField, gridBagConstraints);

		// The filler sits at row 10 with weighty 1, so it takes all spare height and keeps the
		// three widget rows pinned to the top.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 20;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 0);
		add(filler1, gridBagConstraints);
	}// </editor-fold>//GEN-END:initComponents

	private void jPositionClassComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jPositionClassComboBoxItemStateChanged
		// Every class change clears the text. Field uses only the field combo, JSONKeyFromField
		// uses the field combo plus a key in the text field, and Global, Document, Geometry and
		// null need no text.
		Class<? extends RecordPosition> position = (Class<? extends RecordPosition>)jPositionClassComboBox.getSelectedItem();
		jPositionTextField.setText("");
		jPositionTextField.setVisible
				( position != null
				&& position != RecordPosition.Global.class
				&& position != RecordPosition.Document.class
				&& position != RecordPosition.Geometry.class
				&& position != RecordPosition.Field.class
				);
		jFieldComboBox.setVisible(position == RecordPosition.Field.class || position == RecordPosition.JSONKeyFromField.class);
		// The list is rebuilt for the new class, so JSONKeyFromField offers only fields whose
		// class produces a JSONObject.
		jFieldComboBox.setModel(new LabelComboBoxModel(position));
		revalidate();
		// Visibility changes alter the panel's preferred size, so the container, such as a dialog,
		// is re-laid out as well.
		if (getParent() != null)
		{
			getParent().revalidate();
		}
	}//GEN-LAST:event_jPositionClassComboBoxItemStateChanged
	
	private void jFieldComboBoxItemStateChanged(java.awt.event.ItemEvent evt)
	{
	}
	
	/**
	 * The field whose position is being edited; candidate lists leave it out by identity, and it
	 * is null unless the four-argument constructor set it.
	 */
	private DataLayout.Field	field = null;
	
	public final void setRecordPosition(RecordPosition position)
	{
		// A null position is shown as Global.
		if (position == null)
		{
			position = new RecordPosition.Global();
		}
		
		jFieldComboBox.setVisible(false);
		jPositionTextField.setVisible(true);
		// If the class changes, the listener clears the text and rebuilds the field list, so the
		// text and field selection are filled in only after this line.
		jPositionClassComboBox.setSelectedItem(position.getClass());

		if (position instanceof RecordPosition.Column)
		{
			RecordPosition.Column column = (RecordPosition.Column) position;
			jPositionTextField.setText(column.columnName());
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
		else if (position instanceof RecordPosition.Geometry)
		{
			jPositionTextField.setVisible(false);
		}
		else if (position instanceof RecordPosition.Global)
		{
			jPositionTextField.setVisible(false);
		}
		else if (position instanceof RecordPosition.Document)
		{
			jPositionTextField.setVisible(false);
		}
		else if (position instanceof RecordPosition.JSONKeyFromField)
		{
			RecordPosition.JSONKeyFromField rpfield = (RecordPosition.JSONKeyFromField) position;
			jFieldComboBox.setVisible(true);
			// The linked field is found by label equality, taking the first match; with no match
			// the selection is cleared, and getRecordPosition then returns null.
			jFieldComboBox.setSelectedItem
				(linkableNamedFields.get()
					.filter(f -> Objects.equals(f.label, rpfield.fieldName)).findFirst().orElse(null)
				);
			jPositionTextField.setText(rpfield.keyName);
		}
		else if (position instanceof RecordPosition.Field)
		{
			RecordPosition.Field rpfield = (RecordPosition.Field) position;
			jFieldComboBox.setVisible(true);
			jFieldComboBox.setSelectedItem
				(linkableNamedFields.get()
					.filter(f -> Objects.equals(f.label, rpfield.fieldName)).findFirst().orElse(null)
				);
			jPositionTextField.setVisible(false);
		}
	}
	
	public RecordPosition getRecordPosition() {
		// Each call builds a new RecordPosition from the current widget state.
		Object posCls = jPositionClassComboBox.getSelectedItem();
		if (posCls == RecordPosition.Column.class)
		{
			// Same parsing as in the cell editor: "7" gives Column(7), letters go through
			// indexForName, and empty or mixed text gives Column(0).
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
		else if (posCls == RecordPosition.TextSection.class)
		{
			return new RecordPosition.TextSection(jPositionTextField.getText());
		}
		else if ((posCls == RecordPosition.JSONKeyFromField.class || posCls == RecordPosition.Field.class)
			&& !(jFieldComboBox.getSelectedItem() instanceof DataLayout.Field))
		{
			// No data field is selected, so there is no position to build.
			return null;
		}
		else if (posCls == RecordPosition.JSONKeyFromField.class)
		{
			return new RecordPosition.JSONKeyFromField(
				((DataLayout.Field) jFieldComboBox.getSelectedItem()).label,
				jPositionTextField.getText()
			);
		}
		else if (posCls == RecordPosition.Field.class)
		{
			return new RecordPosition.Field(((DataLayout.Field) jFieldComboBox.getSelectedItem()).label);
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

		return null;
	}
	
	public RecordPositionEditor showAsDialog(String title, javax.swing.JTable parenttable)
	{
		// Blocks until the modal dialog closes; there is no OK or Cancel distinction, so the
		// caller reads the result from the returned panel via getRecordPosition.
		javax.swing.JOptionPane.showMessageDialog(null,
			this, (title == null ? "Edit Input" : title),
			javax.swing.JOptionPane.PLAIN_MESSAGE, null);
		// Runs on a later event-queue turn and needs the table to still have an active cell editor
		// at that time.
		javax.swing.SwingUtilities.invokeLater(() -> parenttable.getCellEditor().stopCellEditing());
		return this;
	}
	
	/**
	 * Combo model of linkable fields; when nothing qualifies, its only element is a placeholder
	 * string.
	 */
	private class LabelComboBoxModel extends javax.swing.DefaultComboBoxModel
	{
		public LabelComboBoxModel()
		{
			// The cast picks the Class overload from the two single-argument constructors.
			this((Class<? extends RecordPosition>) null);
		}
		
		public LabelComboBoxModel(RecordPosition position)
		{
			this(position.getClass());
		}
		
		public LabelComboBoxModel(Class<? extends RecordPosition> position)
		{
			// Leaves out the edited field; for JSONKeyFromField it also drops every field whose
			// class is not marked as producing JSONObject, while any other class keeps the rest.
			linkableNamedFields.get()
				.filter(f -> f != field)
				.filter(f -> position != RecordPosition.JSONKeyFromField.class || isJSON(f))
				.forEach(f -> this.addElement(f));
			
			if (getSize() == 0)
			{
				// The placeholder is not a DataLayout.Field, so choosing it with Field or
				// JSONKeyFromField makes getRecordPosition return null.
				this.addElement("No data fields have labels yet");
			}
		}
		
		private boolean isJSON(DataLayout.Field f)
		{
			// Reads the annotation from the field's runtime class, and only an exact
			// JSONObject.class value counts.
			if (f.getClass().isAnnotationPresent(DataLayout.Produces.class))
			{
				Class produces = f.getClass().getAnnotation(DataLayout.Produces.class).value();
				if (produces == JSONObject.class)
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	/*
	 * Variables declaration - do not modify//GEN-BEGIN:variables
	 */
	private javax.swing.Box.Filler filler1;
	private javax.swing.JComboBox<Class> jFieldComboBox;
	private javax.swing.JComboBox<Class> jPositionClassComboBox;
	private javax.swing.JTextField jPositionTextField;
	// End of variables declaration//GEN-END:variables
}
