/*
 * Wraps a word-wrapping, scrollable text area in a panel for editing a longer string in a modal
 * dialog opened from a table cell. The caller opens it with showAsDialog and then reads the result
 * with getText on the returned panel.
 */
package org.cymetix.manager.resource.layout.edit;

class StringEditor extends javax.swing.JPanel
{
	private final javax.swing.JTextArea jTextArea = new javax.swing.JTextArea();
	public StringEditor()
	{
		this("");
	}
	public StringEditor(String textToEdit)
	{
		initComponents();
		// Null is shown as empty text; the caret is set to 0 so long text opens scrolled to the
		// top.
		jTextArea.setText(textToEdit == null ? "" : textToEdit);
		jTextArea.setCaretPosition(0);
	}
	private void initComponents()
	{
		jTextArea.setColumns(40);
		jTextArea.setRows(12);
		jTextArea.setLineWrap(true);
		jTextArea.setWrapStyleWord(true);
		javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane(jTextArea);
		
		scrollPane.setMinimumSize(new java.awt.Dimension(260, 120));
		scrollPane.setPreferredSize(new java.awt.Dimension(480, 280));
		
		setLayout(new java.awt.BorderLayout());
		add(scrollPane, java.awt.BorderLayout.CENTER);
	}
	
	public StringEditor showAsDialog(String title, javax.swing.JTable parenttable)
	{
		javax.swing.JOptionPane.showMessageDialog(null,
			this, (title == null ? "Edit Text" : title),
			javax.swing.JOptionPane.PLAIN_MESSAGE, null);
		// After the dialog closes, the parent table's edit is ended on a later event-queue turn,
		// which needs an active cell editor at that time.
		javax.swing.SwingUtilities.invokeLater(() -> parenttable.getCellEditor().stopCellEditing());
		return this;
	}
	
	public String getText()
	{
		return jTextArea.getText();
	}
}
