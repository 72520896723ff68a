package org.cymetix.manager.old;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.BasicDataEditor;
import org.cymetix.manager.object.edit.BasicEventEditor;
import org.cymetix.manager.object.edit.Editor;
import org.cymetix.manager.object.edit.EditorWithAnInMapEditor;
import org.cymetix.manager.object.edit.EventEditor;
import org.cymetix.manager.object.edit.MetaDataEditor;
import org.cymetix.manager.util.selector.DateSelector;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.LocationEditor;
import org.cymetix.model.world.location.relationship.TerritoryEditor;

/**
 * This panel is for proposing a new factoid or viewing (and proposing to void)
 * an existing one.  The editor plugin is chosen from the relationship's
 * Aggregate annotation, so multiple types can be supported.  It contains slots
 * for a citation and notes; the notes list is not functional yet.
 */
public final class FactoidEditorPanel extends javax.swing.JPanel {

	private javax.swing.JLabel jActionLabel;
	private javax.swing.JLabel jBasedOnLabel;
	private javax.swing.JButton jCancelButton;
	private javax.swing.JPanel jCitationPanel;
	private org.cymetix.manager.util.selector.CitationSelector jCitationSelector;
	private javax.swing.JButton jClearButton;
	private javax.swing.JButton jCloseButton;
	private javax.swing.JLabel jDateLabel;
	private javax.swing.JToggleButton jDatePopupButton;
	private javax.swing.JPopupMenu jDatePopupMenu;
	private javax.swing.JPanel jEditorPanel;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JPanel jLinePanel;
	private javax.swing.JList jList1;
	private javax.swing.JButton jMinimizeButton;
	private javax.swing.JLabel jObjectLabel;
	private javax.swing.JLabel jProposalLabel;
	private javax.swing.JPanel jProposalPanel;
	private javax.swing.JLabel jRelationshipLabel;
	private javax.swing.JButton jSaveButton;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JPanel jToolPanel;
	private javax.swing.JPanel jTypePluginPanel;
	private javax.swing.JButton jVoidButton;
	private javax.swing.JPanel jWhyPanel;

	/**
	 * Creates a panel for proposing or viewing a factoid.  You can start from
	 * scratch or edit an existing factoid.
	 */
	public FactoidEditorPanel() {
		super();
		initComponents();
		// These buttons are hidden after initComponents, which creates them visible. The
		// configureFor methods later show the right set.
		jVoidButton.setVisible(false); //hide unless necessary
		jCloseButton.setVisible(false); //hide unless necessary
		jClearButton.setVisible(false);
		initDatePopup();
	}

	/**
	 * Creates a panel for proposing or viewing a factoid.  You can start from
	 * scratch or edit an existing factoid.
	 * @param object presumes this object is the one that is getting the
	 * factoid(s).  This object should already exist.
	 * @param displayPosition this has nothing to do with the map view shown, but
	 * rather the date position of the time bar.
	 */
	public FactoidEditorPanel(RRObject object, DisplayPosition displayPosition) {
		super();
		// initComponents must come first, since setObject and setDisplayPosition write to labels
		// it creates.
		initComponents();
		setObject(object);
		setDisplayPosition(displayPosition);
		jVoidButton.setVisible(false); //hide unless necessary
		jCloseButton.setVisible(false); //hide unless necessary
		jClearButton.setVisible(false);
		initDatePopup();
	}

	private void initDatePopup() {
		jDatePopupMenu.add(new DateSelector());
		jDatePopupMenu.addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
			}

			// Untoggling when the popup closes lets the next click produce a SELECTED event and
			// open it again.
			public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
				jDatePopupButton.setSelected(false);
			}

			public void popupMenuCanceled(PopupMenuEvent evt) {
				jDatePopupButton.setSelected(false);
			}
		});
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {//GEN-BEGIN:initComponents
		jDatePopupMenu = new javax.swing.JPopupMenu();
		jEditorPanel = new javax.swing.JPanel();
		jProposalLabel = new javax.swing.JLabel();
		jProposalPanel = new javax.swing.JPanel();
		jActionLabel = new javax.swing.JLabel();
		jRelationshipLabel = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jObjectLabel = new javax.swing.JLabel();
		jLabel5 = new javax.swing.JLabel();
		jDateLabel = new javax.swing.JLabel();
		jDatePopupButton = new javax.swing.JToggleButton();
		jTypePluginPanel = new javax.swing.JPanel();
		jWhyPanel = new javax.swing.JPanel();
		jBasedOnLabel = new javax.swing.JLabel();
		jCitationPanel = new javax.swing.JPanel();
		jCitationSelector = new org.cymetix.manager.util.selector.CitationSelector();
		jScrollPane1 = new javax.swing.JScrollPane();
		jList1 = new javax.swing.JList();
		jLabel2 = new javax.swing.JLabel();
		jLinePanel = new javax.swing.JPanel();
		jToolPanel = new javax.swing.JPanel();
		jSaveButton = new javax.swing.JButton();
		jClearButton = new javax.swing.JButton();
		jCancelButton = new javax.swing.JButton();
		jVoidButton = new javax.swing.JButton();
		jCloseButton = new javax.swing.JButton();
		jMinimizeButton = new javax.swing.JButton();

		setMaximumSize(new java.awt.Dimension(1200, 200));
		setMinimumSize(new java.awt.Dimension(200, 100));
		setOpaque(false);
		setPreferredSize(new java.awt.Dimension(800, 200));
		addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				formMouseEntered(evt);
			}
		});
		// There is no layout manager. jEditorPanel is placed by setBounds below and moved by
		// setPopupFloatLocation.
		setLayout(null);

		jEditorPanel.setBackground(new java.awt.Color(214, 214, 214));
		jEditorPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED, null, new java.awt.Color(255, 255, 204), null, new java.awt.Color(102, 102, 0)));
		jEditorPanel.setForeground(new java.awt.Color(102, 102, 102));
		jEditorPanel.setLayout(new java.awt.GridBagLayout());

		jProposalLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_table_selected.png"))); // NOI18N
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
		jEditorPanel.add(jProposalLabel, gridBagConstraints);

		jProposalPanel.setOpaque(false);
		jProposalPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));

		jActionLabel.setText("Propose a new factoid for the");
		jActionLabel.setName("");
		jProposalPanel.add(jActionLabel);

		jRelationshipLabel.setText("<html><u>territory</u></html>");
		jRelationshipLabel.setToolTipText("Change this using the tabs at left.");
		jProposalPanel.add(jRelationshipLabel);

		jLabel3.setText("of");
		jProposalPanel.add(jLabel3);

		jObjectLabel.setText("<html><u>Syracuse, New York</u></html>");
		jObjectLabel.setToolTipText("Change this by opening another object's timeline window.");
		jProposalPanel.add(jObjectLabel);

		jLabel5.setText("on");
		jProposalPanel.add(jLabel5);

		jDateLabel.setText("<html><u>January 1, 2009</u></html>");
		jDateLabel.setToolTipText("Change this using the timeline slider above.");
		jProposalPanel.add(jDateLabel);

		jDatePopupButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"))); // NOI18N
		jDatePopupButton.setBorder(null);
		jDatePopupButton.setBorderPainted(false);
		jDatePopupButton.setContentAreaFilled(false);
		jDatePopupButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jDatePopupButton.setIconTextGap(0);
		jDatePopupButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
		jDatePopupButton.setPreferredSize(new java.awt.Dimension(16, 16));
		jDatePopupButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jDatePopupButtonItemStateChanged(evt);
			}
		});
		jProposalPanel.add(jDatePopupButton);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 10;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 10);
		jEditorPanel.add(jProposalPanel, gridBagConstraints);

		jTypePluginPanel.setMinimumSize(new java.awt.Dimension(100, 100));
		jTypePluginPanel.setOpaque(false);
		jTypePluginPanel.setPreferredSize(new java.awt.Dimension(100, 100));
		jTypePluginPanel.setLayout(new java.awt.BorderLayout());
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 2.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 10, 0);
		jEditorPanel.add(jTypePluginPanel, gridBagConstraints);

		jWhyPanel.setOpaque(false);
		jWhyPanel.setLayout(new java.awt.GridBagLayout());

		jBasedOnLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10));
		jBasedOnLabel.setForeground(new java.awt.Color(102, 102, 102));
		jBasedOnLabel.setText("Citation:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		jWhyPanel.add(jBasedOnLabel, gridBagConstraints);

		jCitationPanel.setMinimumSize(new java.awt.Dimension(150, 85));
		jCitationPanel.setOpaque(false);
		jCitationPanel.setPreferredSize(new java.awt.Dimension(250, 85));
		jCitationPanel.setLayout(new java.awt.BorderLayout());
		jCitationPanel.add(jCitationSelector, java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 0);
		jWhyPanel.add(jCitationPanel, gridBagConstraints);

		jList1.setFont(new java.awt.Font("Lucida Grande", 0, 11));
		jList1.setModel(new javax.swing.AbstractListModel() {
			String[] strings = { "Coming soon..." };
			public int getSize() { return strings.length; }
			public Object getElementAt(int i) { return strings[i]; }
		});
		jList1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		// The notes list holds only a fixed placeholder entry and is disabled.
		jList1.setEnabled(false);
		jScrollPane1.setViewportView(jList1);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 0);
		jWhyPanel.add(jScrollPane1, gridBagConstraints);

		jLabel2.setFont(new java.awt.Font("Lucida Grande", 0, 10));
		jLabel2.setForeground(new java.awt.Color(102, 102, 102));
		jLabel2.setText("Notes:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		jWhyPanel.add(jLabel2, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.5;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
		jEditorPanel.add(jWhyPanel, gridBagConstraints);

		jLinePanel.setBackground(new java.awt.Color(153, 153, 153));
		jLinePanel.setMaximumSize(new java.awt.Dimension(32767, 1));
		jLinePanel.setMinimumSize(new java.awt.Dimension(10, 1));
		jLinePanel.setPreferredSize(new java.awt.Dimension(10, 1));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 10;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
		jEditorPanel.add(jLinePanel, gridBagConstraints);

		jToolPanel.setOpaque(false);
		jToolPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 1));

		jSaveButton.setText("Done");
		jSaveButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jSaveButtonActionPerformed(evt);
			}
		});
		jToolPanel.add(jSaveButton);

		jClearButton.setText("Clear");
		jClearButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jClearButtonActionPerformed(evt);
			}
		});
		jToolPanel.add(jClearButton);

		jCancelButton.setText("Cancel");
		jCancelButton.setFocusCycleRoot(true);
		jCancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCancelButtonActionPerformed(evt);
			}
		});
		jToolPanel.add(jCancelButton);

		jVoidButton.setText("Propose to void");
		jVoidButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jVoidButtonActionPerformed(evt);
			}
		});
		jToolPanel.add(jVoidButton);

		jCloseButton.setText("Close");
		jCloseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCloseButtonActionPerformed(evt);
			}
		});
		jToolPanel.add(jCloseButton);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 5;
		// The tool panel spans to the end of its row.
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		jEditorPanel.add(jToolPanel, gridBagConstraints);

		jMinimizeButton.setText("Edit In Map...");
		jMinimizeButton.setToolTipText("Minimize the main editor panel so that the map underneath can be seen better for in-map editing.");
		jMinimizeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMinimizeButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		jEditorPanel.add(jMinimizeButton, gridBagConstraints);

		add(jEditorPanel);
		jEditorPanel.setBounds(130, 10, 710, 260);
	}//GEN-END:initComponents

private void jSaveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSaveButtonActionPerformed

	Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));

	//check that they made changes before saving
	if (!jEditor.hasDataEdits()) {
		String[] summary = {"Have you made edits to this proposed factoid?"};
		String[] options = {"Go back", "Confirm"};
		int returnVal = JOptionPane.showOptionDialog(this,
			summary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
			icon, options, options[0]);
		// Only "Go back" (index 0) stops the save. Closing the dialog returns -1, and the save
		// carries on.
		if (returnVal == 0) {
			return;
		}
	}

	//citation blank?
	if (getCitation() == null) {
		String[] options = {"Go back"};
		JOptionPane.showOptionDialog(this,
			"There must be a citation selected.", "Confirm",
			JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
			icon, options, options[0]);
		return;
	}

	//citation not checked?
	if (getCitation().cite.equals("General Knowledge")) {
		// Only a citation whose cite text is exactly "General Knowledge" asks for this
		// confirmation. Any other citation passes straight through.
		String[] summary = {"Are you sure there isn't a better citation?",
            "  Object:   " + object.name(),
            "  Date:     " + dp.getCalendarDate(),
            "  Citation: " + getCitation().name};
		String[] options = {"Go back", "Confirm citation"};
		int returnVal = JOptionPane.showOptionDialog(this,
			summary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
			icon, options, options[0]);
		if (returnVal == 0) {
			return;
		}
	}

	//save it
	if (jEditor instanceof EditorWithAnInMapEditor) {
		((EditorWithAnInMapEditor)jEditor).setShowingInMapEditor(false);
	}
	// The in-map editor is hidden before the listener runs. With no save listener set, the click
	// does nothing more.
	if (saveListener != null) {
		saveListener.actionPerformed(new ActionEvent(this, 0, "Save"));
	}
}//GEN-LAST:event_jSaveButtonActionPerformed

private void formMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseEntered
}//GEN-LAST:event_formMouseEntered

private void jClearButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jClearButtonActionPerformed
	if (jEditor instanceof EditorWithAnInMapEditor) {
		((EditorWithAnInMapEditor)jEditor).setShowingInMapEditor(false);
	}
	if (clearListener != null) {
		clearListener.actionPerformed(new ActionEvent(this, 0, "Clear"));
	}
}//GEN-LAST:event_jClearButtonActionPerformed

private void jCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCancelButtonActionPerformed
	if (jEditor instanceof EditorWithAnInMapEditor) {
		((EditorWithAnInMapEditor)jEditor).setShowingInMapEditor(false);
	}
	if (cancelListener != null) {
		cancelListener.actionPerformed(new ActionEvent(this, 0, "Cancel"));
	}
}//GEN-LAST:event_jCancelButtonActionPerformed

private void jVoidButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jVoidButtonActionPerformed

	//show dialog with more info
	String[] summary = {"Are you sure you want to void this factoid?",
						"  Note: This is a proposal. ",
						"  Note: Voided factoids are not deleted.",
						"",
						"This world will need to be reconstructed."};
	String[] options = {"Cancel", "Confirm void"};
	Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
	int returnVal = JOptionPane.showOptionDialog(this,
		summary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
		icon, options, options[0]);
	// Anything but "Confirm void" (index 1) stops the void, including closing the dialog (-1).
	if (returnVal != 1) {
		return;
	}

	//void it
	if (jEditor instanceof EditorWithAnInMapEditor) {
		((EditorWithAnInMapEditor)jEditor).setShowingInMapEditor(false);
	}
	if (voidListener != null) {
		voidListener.actionPerformed(new ActionEvent(this, 0, "Void"));
	}
}//GEN-LAST:event_jVoidButtonActionPerformed

private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCloseButtonActionPerformed
	if (jEditor instanceof EditorWithAnInMapEditor) {
		((EditorWithAnInMapEditor)jEditor).setShowingInMapEditor(false);
	}
	// Close reports through the cancel listener with the command "Cancel", so listeners cannot
	// tell Close from Cancel.
	if (cancelListener != null) {
		cancelListener.actionPerformed(new ActionEvent(this, 0, "Cancel"));
	}
}//GEN-LAST:event_jCloseButtonActionPerformed

private void jMinimizeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMinimizeButtonActionPerformed
	if (jEditor instanceof EditorWithAnInMapEditor) {
		((EditorWithAnInMapEditor)jEditor).setShowingInMapEditor(true);
	}
	// This is called without a null check, so addMinimizeListener must have been called before
	// this button can be pressed.
	minimizeListener.stateChanged(new ChangeEvent(this));
}//GEN-LAST:event_jMinimizeButtonActionPerformed

private void jDatePopupButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jDatePopupButtonItemStateChanged
	if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
		((DateSelector)jDatePopupMenu.getComponent(0)).setCalendarDate(dp.getCalendarDate());
		// This right-aligns the popup under the button. x is the button width minus the popup
		// width, e.g. 16 - 200 = -184, and y is the button height.
		jDatePopupMenu.show(jDatePopupButton, jDatePopupButton.getWidth() - jDatePopupMenu.getPreferredSize().width, jDatePopupButton.getHeight());
		jDatePopupMenu.requestFocusInWindow();
	}
}//GEN-LAST:event_jDatePopupButtonItemStateChanged

	/**
	 * This is the 0.5 alpha that paintComponent uses for the translucent background.
	 */
	private AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
			0.5f);
	private RRObject object;
	javax.swing.event.ChangeListener minimizeListener;

	@Override
	protected void paintComponent(Graphics g) {
		// This paints the background at 50% opacity through the alpha composite. The panel is
		// non-opaque, so whatever lies behind it shows through.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(alpha);
		g2.setPaint(getBackground());
		g2.fillRect(0, 0, this.getWidth(), this.getHeight());
	}

	/**
	 * @return the object
	 */
	public RRObject getObject() {
		return object;
	}

	/**
	 * @param object the object to set
	 */
	public void setObject(RRObject object) {
		// For the same object, only the label is refreshed, and only when there is a name. The
		// editor plugin is not rebuilt.
		if (this.object == object) {
			if (this.object != null) {
				if (this.object.name() != null) {
					jObjectLabel.setText("<html><u>" + object.name() + "</u></html>");
				}
			}
		} else {
			this.object = object;

			if (this.object != null) {
				if (this.object.name() != null) {
					jObjectLabel.setText("<html><u>" + object.name() + "</u></html>");
				} else {
					jObjectLabel.setText("<html><u>NO NAME</u></html>");
				}
			} else {
				jObjectLabel.setText("<html><u>NO NAME</u></html>");
			}

			configureEditorPlugin();
		}
	}

	/**
	 * @return the relationship class
	 */
	public Class<? extends Relationship> getRelationshipClass() {
		return rclass;
	}

	private Class<? extends Relationship> rclass = null;

	/**
	 * @param rclass the relationship class to set
	 */
	public void setRelationshipClass(Class<? extends Relationship> rclass) {
		this.rclass = rclass;

		if (this.rclass == null) {
			jRelationshipLabel.setText("<html><u>UNKNOWN</u></html>");
		} else {
			// For example, a class named Territory shows as "territory".
			jRelationshipLabel.setText("<html><u>" + rclass.getSimpleName().toLowerCase() + "</u></html>");
		}

		configureEditorPlugin();
	}

	private DisplayPosition dp;

	/**
	 * @return the display position
	 */
	public DisplayPosition getDisplayPosition() {
		return dp;
	}

	private javax.swing.event.ChangeListener dp_listener = null;

	/**
	 * This is the date the user is currently inspecting, in a map or
	 * timeline.
	 * @param dp the display position to set
	 */
	public void setDisplayPosition(DisplayPosition dp) {
		// The old listener is removed first so that a previous display position stops driving this
		// panel's date.
		if (this.dp != null && dp_listener != null) {
			this.dp.removeChangeListener(dp_listener);
		}

		this.dp = dp;

		// With a null position nothing is listened to, and the editor plugin is left as it was.
		if (this.dp == null) {
			return;
		}

		dp_listener = new javax.swing.event.ChangeListener() {

			@Override
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				// The link flag is read on each change, so unlinking later stops updates without
				// removing the listener.
				if (FactoidEditorPanel.this.dp != null && isDateLinkedToDisplayPosition()) {
					setDate(FactoidEditorPanel.this.dp.getCalendarDate());
				}
			}
		};
		dp.addChangeListener(dp_listener);

		//pick up the current date right away
		if (dp != null && isDateLinkedToDisplayPosition()) {
			setDate(dp.getCalendarDate());
		}

		configureEditorPlugin();
	}

	/**
	 * @return the citation
	 */
	public Citation getCitation() {
		return jCitationSelector.getCitation();
	}

	/**
	 * @param newCitation the citation to set
	 */
	public void setCitation(Citation newCitation) {
		jCitationSelector.setCitation(newCitation);
	}

	/**
	 * @return the date
	 * @see org.cymetix.api.data.CalendarDate
	 */
	public CalendarDate getDate() {
		return date;
	}
	/**
	 * Until a date is set, the panel holds CalendarDate.NOW.
	 */
	private CalendarDate date = CalendarDate.NOW;

	/**
	 * @param date the date to set
	 */
	public void setDate(CalendarDate date) {
		this.date = date;

		// A null date shows NO DATE, and configureSaveButton then disables saving.
		if (date == null) {
			jDateLabel.setText("<html><u>NO DATE</u></html>");
		} else {
			jDateLabel.setText("<html><u>" + date + "</u></html>");
		}

		configureSaveButton();
	}

	/**
	 * @return the isDateLinkedToDisplayPosition
	 */
	public boolean isDateLinkedToDisplayPosition() {
		return isDateLinkedToDisplayPosition;
	}

	private boolean isDateLinkedToDisplayPosition = true;

	/**
	 * @param link the isDateLinkedToDisplayPosition to set
	 */
	public void setDateLinkedToDisplayPosition(boolean link) {
		isDateLinkedToDisplayPosition = link;

		//follow the display date while linked
		if (isDateLinkedToDisplayPosition) {
			if (dp != null) {
				setDate(dp.getCalendarDate());
			}
		}
	}

	/**
	 * This is the initial editor, so the first rebuild compares the new editor's class against
	 * BasicDataEditor.
	 */
	private Editor jEditor = new BasicDataEditor();

	private void configureEditorPlugin() {
		jTypePluginPanel.removeAll();
		// Nothing is built until object and display position are both set.
		// Until then the plugin area stays empty and saving is disabled.
		if (object != null && dp != null) {
			//create or set the new editor
			Editor newEditor = null;
			if (isShowingDataEditor) {
				//show data
				if (rclass == null) {
					newEditor = new MetaDataEditor(object, dp);
				} else {
					// The relationship class must carry the Relationship.Aggregate annotation.
					// Otherwise getAnnotation returns null and the call to editor() throws a
					// NullPointerException.
					Class<? extends Editor> newEditorClass = rclass.getAnnotation(Relationship.Aggregate.class).editor();

					// Keeping the same instance when the editor type is unchanged preserves
					// whatever the user has already entered in it. It is rebound to the current
					// object and position.
					if (newEditorClass == jEditor.getClass()) {
						newEditor = jEditor;
						newEditor.setObject(object);
						newEditor.setDisplayPosition(dp);
					} else if (newEditorClass == TerritoryEditor.class && object.type() == City.TYPE) {
						//cities get a location editor instead of a territory editor
						newEditor = new LocationEditor(object, dp);
					} else {
						// Editors are expected to offer a public (RRObject, DisplayPosition)
						// constructor. Failing that, a public no-arg constructor is used and the
						// object and position are set afterwards. If that also fails, a
						// BasicDataEditor stands in.
						try {
							Constructor<? extends Editor> c = newEditorClass.getConstructor(new Class[]{RRObject.class, DisplayPosition.class});
							newEditor = c.newInstance(new Object[]{object, dp});
						} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
							//fall back to the no-arg constructor
							try {
								newEditor = newEditorClass.newInstance();
								newEditor.setObject(object);
								newEditor.setDisplayPosition(dp);
							} catch (IllegalAccessException | InstantiationException e1) {
								e1.printStackTrace();
								newEditor = new BasicDataEditor(object, dp);
							}
						}
					}
				}
			} else {
				//show basic events, so that they can maybe add something of the existing types
				newEditor = new BasicEventEditor(object, dp);
			}

			//use the new editor if it is a different instance
			if (newEditor != jEditor) {
				// The outgoing in-map editor is hidden and its world control removed from the map
				// layer before the swap. After jEditor is reassigned, nothing here holds a
				// reference to remove it.
				if (jEditor instanceof EditorWithAnInMapEditor) {
					((EditorWithAnInMapEditor) jEditor).setShowingInMapEditor(false);
					ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(
							((EditorWithAnInMapEditor) jEditor).getInMapEditor());
				}

				jEditor = newEditor;
			}

			if (jEditor instanceof EventEditor && rclass != null) {
				((EventEditor) jEditor).setRelationshipClass(rclass);
			}

			// This is done on every rebuild, so the current minimize listener reaches whichever
			// editor is now shown.
			if (jEditor instanceof EditorWithAnInMapEditor) {
				((EditorWithAnInMapEditor) jEditor).addInMapEditorListener(minimizeListener);
			}
			jMinimizeButton.setVisible(jEditor instanceof EditorWithAnInMapEditor);
			jMinimizeButton.setEnabled(jEditor instanceof EditorWithAnInMapEditor);

			jTypePluginPanel.add((JComponent) jEditor, java.awt.BorderLayout.CENTER);

			// Callers such as configureForNewFactoid follow with configureSaveButton, which can
			// disable this again when there is no date or the world is not editable.
			jSaveButton.setEnabled(true);
		} else {
			//do not have what we need yet to show anything
			jSaveButton.setEnabled(false);
		}
	}

	/**
	 * A little confusing, but this boolean will show either the data editor or
	 * a basic event editor.
	 * @return the isDataEdit
	 */
	public boolean isShowingDataEditor() {
		return isShowingDataEditor;
	}

	private boolean isShowingDataEditor = true;

	/**
	 * A little confusing, but this boolean will show either the data editor or
	 * a basic event editor.
	 * @return the isDataEdit
	 */
	public boolean isShowingEventEditor() {
		return !isShowingDataEditor;
	}

	/**
	 * Sets the listener that is told when the panel should be minimized for
	 * in-map editing.  Whenever the current editor is an
	 * EditorWithAnInMapEditor, the listener is also passed down to it.
	 * @param listener
	 */
	public void addMinimizeListener(javax.swing.event.ChangeListener listener) {
		// Only one listener is held; a later call replaces the earlier one.
		minimizeListener = listener;
		if( jEditor != null && jEditor instanceof EditorWithAnInMapEditor) {
			((EditorWithAnInMapEditor)jEditor).addInMapEditorListener(minimizeListener);
		}
	}

	public void performMaximizeEvent(ActionEvent ae) {
		// The ActionEvent is not used; this only hides the in-map editor.
		if (jEditor != null && jEditor instanceof EditorWithAnInMapEditor) {
			((EditorWithAnInMapEditor) jEditor).setShowingInMapEditor(false);
		}
	}

	/**
	 * Sets this panel up for proposing a new factoid of the given relationship
	 * type.  Changing the relationship does not create a new panel, but resets
	 * the existing one, so that citations can be shared across relationship
	 * types.
	 * @param rclass the relationship class
	 */
	public void configureForNewFactoid(Class<? extends Relationship> rclass) {
		jActionLabel.setText("Propose a new factoid for the");
		jSaveButton.setVisible(true);
		jCancelButton.setVisible(true);
		jCloseButton.setVisible(false);
		jVoidButton.setVisible(false);
		// The class is set before editability is applied, because it may replace jEditor.
		setRelationshipClass(rclass);

		if (!Directory.getCurrentWorld().isEditable()) {
			jEditor.setEditable(false);
			jCitationSelector.setEditable(false);
			jMinimizeButton.setVisible(false);
			jMinimizeButton.setEnabled(false);
		} else {
			jEditor.setEditable(true);
			jCitationSelector.setEditable(true);
			jMinimizeButton.setVisible(jEditor instanceof EditorWithAnInMapEditor);
			jMinimizeButton.setEnabled(jEditor instanceof EditorWithAnInMapEditor);
		}

		setDateLinkedToDisplayPosition(true);
		configureSaveButton();
	}

	public void configureForNewSpecialFactoid(String specialTag) {
		isShowingDataEditor = true;

		jActionLabel.setText("Propose a new factoid for the");
		jSaveButton.setVisible(true);
		jCancelButton.setVisible(true);
		jCloseButton.setVisible(false);
		jVoidButton.setVisible(false);
		// With no relationship class, configureEditorPlugin shows a MetaDataEditor. The special
		// tag reaches the editor only when jEditor is a MetaDataEditor, and a null or empty tag
		// is ignored.
		setRelationshipClass(null);

		if (specialTag != null && specialTag.length() > 0) {
			if (jEditor instanceof MetaDataEditor) {
				((MetaDataEditor) jEditor).setSelectedItem(specialTag);
			}
		}

		if (!Directory.getCurrentWorld().isEditable()) {
			jEditor.setEditable(false);
			jCitationSelector.setEditable(false);
		} else {
			jEditor.setEditable(true);
			jCitationSelector.setEditable(true);
		}

		setDateLinkedToDisplayPosition(true);
		// This enables saving only when a date is set and the world is editable.
		configureSaveButton();
	}

	public void configureForExistingFactoid(Factoid factoid, Class<? extends Relationship> rclass) {
		jActionLabel.setText("Factoid for the");
		jSaveButton.setVisible(false);
		jCancelButton.setVisible(false);
		jCloseButton.setVisible(true);
		jVoidButton.setVisible(true);
		// A factoid that is already voided cannot be proposed for voiding again.
		jVoidButton.setEnabled(!factoid.isVoided);
		// This must come before the editor is touched. Setting the relationship class can replace
		// jEditor, and the read-only state and factoid content have to land on the editor that
		// ends up shown.
		setRelationshipClass(rclass);

		jEditor.setEditable(false);

		//the data is rendered by the read-only editor
		jEditor.setDataFromFactoidContent(factoid.content, factoid.date);

		jCitationSelector.setEditable(false);
		jMinimizeButton.setVisible(false);
		jMinimizeButton.setEnabled(false);

		setCitation(factoid.citation);

		setDate(factoid.date);

		// Unlinked last, so later moves of the display position do not overwrite the factoid's
		// saved date.
		setDateLinkedToDisplayPosition(false); //leave the date as it was when saved
	}

	private void configureSaveButton() {
		// The button text comes from the current agent and replaces the "Done" set in
		// initComponents.
		jSaveButton.setText(Directory.getCurrentAgent().getProposalLabel());

		// Saving needs both a date and an editable world.
		if (date != null && Directory.getCurrentWorld().isEditable()) {
			jSaveButton.setEnabled(true);
		} else {
			jSaveButton.setEnabled(false);
		}
	}

	/**
	 * It's simple, emulating the normal action listeners, although paralleling
	 * but not using them...
	 * @param listener
	 */
	public void addCancelListener(ActionListener listener) {
		// This is a single slot. A later call replaces the earlier listener rather than adding to
		// it.
		cancelListener = listener;
	}

	/**
	 * It's simple, emulating the normal action listeners, although paralleling
	 * but not using them...
	 * @param listener
	 */
	public void addSaveListener(ActionListener listener) {
		saveListener = listener;
	}

	/**
	 * It's simple, emulating the normal action listeners, although paralleling
	 * but not using them...
	 * @param listener
	 */
	public void addClearListener(ActionListener listener) {
		clearListener = listener;
	}

	/**
	 * It's simple, emulating the normal action listeners, although paralleling
	 * but not using them...
	 * @param listener
	 */
	public void addVoidListener(ActionListener listener) {
		voidListener = listener;
	}

	/**
	 * minimizeListener is not cleared here.
	 */
	public void removeAllListeners() {
		cancelListener = null;
		saveListener = null;
		clearListener = null;
		voidListener = null;
	}
	private ActionListener cancelListener = null;
	private ActionListener saveListener = null;
	private ActionListener clearListener = null;
	private ActionListener voidListener = null;

	private Rectangle popupFloatLocation = null;

	/**
	 * This method relocates the editor within this panel based on distances
	 * from its sides (0 means unused).  A corner is used when two adjacent
	 * sides are given; otherwise the editor is centered along the given side.
	 * The location is remembered and reapplied on every layout.
	 * @param top
	 * @param left
	 * @param bottom
	 * @param right
	 */
	public void setPopupFloatLocation(int top, int left, int bottom, int right) {
		// The Rectangle is only a holder here. Its x keeps top, y keeps left, width keeps bottom
		// and height keeps right. doLayout unpacks them in the same order, so both places must
		// change together.
		popupFloatLocation = new Rectangle(top, left, bottom, right);

		// This is the free space around the editor, clamped at 0 when the editor is larger than
		// this panel. For example, a 1000x600 panel and a 710x260 editor give w = 290 and h = 340.
		// Top 10 with right 20 then places the editor at (270, 10).
		int h = getHeight() - jEditorPanel.getHeight();
		int w = getWidth() - jEditorPanel.getWidth();
		w = (w < 0 ? 0 : w);
		h = (h < 0 ? 0 : h);

		// Corners are tested before single sides, top-left first, so top and left win over top and
		// right. Because 0 means unused, an offset of exactly 0 cannot be asked for. All zeros
		// leave the editor where it is.
		if (top != 0 && left != 0) {
			jEditorPanel.setLocation(left, top);
		} else if (top != 0 && right != 0) {
			jEditorPanel.setLocation(w - right, top);
		} else if (bottom != 0 && right != 0) {
			jEditorPanel.setLocation(w - right, h - bottom);
		} else if (bottom != 0 && left != 0) {
			jEditorPanel.setLocation(left, h - bottom);
		} else if (top != 0) {
			// This is half of the free width, not of the panel width, so the editor ends up
			// centred. With w = 290 it starts at x = 145.
			jEditorPanel.setLocation(w / 2, top);
		} else if (left != 0) {
			jEditorPanel.setLocation(left, h / 2);
		} else if (bottom != 0) {
			jEditorPanel.setLocation(w / 2, h - bottom);
		} else if (right != 0) {
			jEditorPanel.setLocation(w - right, h / 2);
		}
	}

	@Override
	public void doLayout() {
		// This runs on every layout pass in place of a layout manager (the layout is null), so the
		// remembered float location survives resizes. Before any call to setPopupFloatLocation,
		// the editor keeps the bounds set in initComponents.
		if (popupFloatLocation != null) {
			setPopupFloatLocation(popupFloatLocation.x, popupFloatLocation.y,
					popupFloatLocation.width, popupFloatLocation.height);
		}
	}

	/**
	 * This method takes the various slots of information that a user may have
	 * selected while editing before clicking the save button and returns a
	 * Factoid for this object and date.
	 * @return the new factoid
	 * @throws NullPointerException if there is no object or citation
	 */
	public Factoid createFactoid() throws NullPointerException {
		// Only the object and citation are checked; the editor content is taken as it is.
		if (object == null) {
			throw new NullPointerException("An object must be selected.");
		}
		if (getCitation() == null) {
			throw new NullPointerException("A citation must be specified.");
		}

		Factoid factoid = new Factoid();
		factoid.object = object.name();
		// The date comes from the display position, not from getDate(), so dp must be set here.
		factoid.date = dp.getCalendarDate();
		factoid.content = jEditor.getDataAsFactoidContent();
		factoid.citation = getCitation();

		return factoid;
	}
}
