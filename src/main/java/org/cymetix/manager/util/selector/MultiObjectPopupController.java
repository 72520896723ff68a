/*
 * Side panel that lists the objects selected in a multi-selection in-map editor and lets the user
 * put that editor on or take it off the world control layer of the application display. The
 * constructor builds the form, copies the editor's selection into the list model once, and enables
 * the checkbox only when a factoid data name, relationship or editor class is given. The
 * constructor, the checkbox handler and setShowingInMapEditor each add or remove the editor on
 * that layer, while the accessors read the checkbox. Clicking a list entry hands it to the editor
 * as its focused object.
 */
package org.cymetix.manager.util.selector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.object.edit.Editor;
import org.cymetix.manager.object.edit.FactoidMultiInMapEditor;
import org.cymetix.manager.object.view.list.TypeCellRenderer;

public class MultiObjectPopupController extends JPanel {
	public MultiObjectPopupController(FactoidMultiInMapEditor jMultiSelectionInMapEditor,
			RRObjectType type,
			Class<? extends Relationship> factoidrelationship,
			String factoiddataname,
			Class<? extends Editor> factoideditor) {
		// initComponents must run first, because the lines below use the list and checkbox it
		// creates.
		initComponents();

		this.jMultiSelectionInMapEditor = jMultiSelectionInMapEditor;
		this.filtertype = type;
		this.factoiddataname = factoiddataname;
		this.factoidrelationship = factoidrelationship;
		this.factoideditor = factoideditor;

		jObjectsList.setModel(jObjectListModel);
		jObjectsList.setCellRenderer(new TypeCellRenderer());
		// The model is filled here only; nothing in this class adds to it later, so
		// getSelectedObjectCount and getSelectedObjects report this snapshot of the editor's
		// selection.
		jObjectListModel.addAll(jMultiSelectionInMapEditor.getSelectedObjects());

		jMultiSelectionEnabledCheckBox
				.setEnabled(factoiddataname != null || factoidrelationship != null || factoideditor != null);
		// With a selection count of, say, 3 the box starts checked and the editor is added to the
		// layer; with 0 it starts unchecked and the editor is removed.
		jMultiSelectionEnabledCheckBox.setSelected(jMultiSelectionInMapEditor.getSelectionCount() > 0);
		setShowingInMapEditor(jMultiSelectionInMapEditor.getSelectionCount() > 0);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jLabel3 = new JLabel();
		jMultiSelectionEnabledCheckBox = new JCheckBox();
		jLinkHintLabel = new JLabel();
		jObjectsSearchSelector = new SearchSelector();
		jScrollPane1 = new JScrollPane();
		jObjectsList = new JList<>();

		// The width is held at 300 pixels, while the height may range from 133 up to
		// Integer.MAX_VALUE.
		setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
		setMinimumSize(new Dimension(300, 133));
		setPreferredSize(new Dimension(300, 400));
		setLayout(new GridBagLayout());

		jLabel3.setFont(new Font("Helvetica", Font.BOLD, 14)); // NOI18N
		jLabel3.setForeground(new Color(102, 102, 102));
		jLabel3.setText("Additional Objects");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 5, 0, 5);
		add(jLabel3, gridBagConstraints);

		jMultiSelectionEnabledCheckBox.setText("Enable multi-object selection");
		jMultiSelectionEnabledCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jMultiSelectionEnabledCheckBoxActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 0, 10, 10);
		add(jMultiSelectionEnabledCheckBox, gridBagConstraints);

		jLinkHintLabel.setFont(new Font("Helvetica", Font.PLAIN, 12)); // NOI18N
		jLinkHintLabel.setForeground(new Color(102, 102, 102));
		jLinkHintLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png"))); // NOI18N
		jLinkHintLabel
				.setText("<html><body>Select multiple objects to which you want to add a single kind of factoid all on the same date. I.e. you are working from a map of a city in 1800 and want to mark specific modern streets that existed back on that map. Or you want to mark multiple army units as members of a parent army. ");
		// A null preferred size lets the label compute its size from its own content.
		jLinkHintLabel.setPreferredSize(null);
		jLinkHintLabel.setVerticalTextPosition(SwingConstants.TOP);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 12, 5, 10);
		add(jLinkHintLabel, gridBagConstraints);

		jObjectsSearchSelector.setEnabled(false);
		jObjectsSearchSelector.setPreferredSize(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		// Rows 0, 1, 2, 5 and 10 leave gaps, but GridBagLayout gives rows without components no
		// height, so only their order counts.
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		add(jObjectsSearchSelector, gridBagConstraints);

		jScrollPane1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		jObjectsList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				jObjectsListValueChanged(evt);
			}
		});
		jScrollPane1.setViewportView(jObjectsList);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		// Only the scroll pane has a vertical weight, so it takes all extra height when the panel
		// grows.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		add(jScrollPane1, gridBagConstraints);
	}// </editor-fold>//GEN-END:initComponents

	private void jObjectsListValueChanged(ListSelectionEvent evt) {// GEN-FIRST:event_jObjectsListValueChanged
		// getSelectedValue returns null when the list selection is cleared, so the editor can be
		// given null as its focused object.
		jMultiSelectionInMapEditor.setFocusedObject((RRObject) jObjectsList.getSelectedValue());
	}// GEN-LAST:event_jObjectsListValueChanged

	private void jMultiSelectionEnabledCheckBoxActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jMultiSelectionEnabledCheckBoxActionPerformed
		// The layer is fetched through the application frame on each click rather than held in a
		// field.
		WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
		if (jMultiSelectionEnabledCheckBox.isSelected()) {
			// The action fires after the click has toggled the box, so a now-checked box adds the
			// editor and an unchecked one removes it.
			wcl.addWorldControl(jMultiSelectionInMapEditor);
		} else {
			wcl.removeWorldControl(jMultiSelectionInMapEditor);
		}
	}// GEN-LAST:event_jMultiSelectionEnabledCheckBoxActionPerformed

	// Variables declaration//GEN-BEGIN:variables
	private JLabel jLabel3;
	private JLabel jLinkHintLabel;
	private JCheckBox jMultiSelectionEnabledCheckBox;
	private JList jObjectsList;
	private SearchSelector jObjectsSearchSelector;
	private JScrollPane jScrollPane1;
	// End of variables declaration//GEN-END:variables

	private final FactoidMultiInMapEditor jMultiSelectionInMapEditor;
	/**
	 * Raw model holding the editor's selected objects; because its type allows any element,
	 * getSelectedObjects keeps only RRObject instances.
	 */
	private final DefaultListModel jObjectListModel = new DefaultListModel<>();
	private RRObjectType filtertype;
	private Class<? extends Relationship> factoidrelationship;
	private String factoiddataname;
	private Class<? extends Editor> factoideditor;

	public boolean isMultiObjectSelectionEnabledByUser() {
		return jMultiSelectionEnabledCheckBox.isSelected();
	}

	public void setMultiObjectSelectionEnabledByUser(boolean isEnabled) {
		// Changes only the checkbox: setSelected fires no ActionEvent, so the checkbox handler
		// does not run and the layer is left as it is.
		jMultiSelectionEnabledCheckBox.setSelected(isEnabled);
	}

	public FactoidMultiInMapEditor getInMapEditor() {
		return jMultiSelectionInMapEditor;
	}

	/**
	 * Gets the count of the objects selected.
	 *
	 * @return the number of selected objects
	 */
	public int getSelectedObjectCount() {
		return jObjectListModel.getSize();
	}

	/**
	 * Gets the list of selected objects.
	 *
	 * @return the list of objects
	 */
	public List<RRObject> getSelectedObjects() {
		// Sized to the model up front; entries that are not RRObject are skipped, so the result
		// can be shorter than getSelectedObjectCount.
		final ArrayList<RRObject> list = new ArrayList<>(jObjectListModel.getSize());
		for (final Object o : jObjectListModel.toArray()) {
			if (o instanceof RRObject) {
				list.add((RRObject) o);
			}
		}

		return list;
	}

	/**
	 * Tests if the multi-select "in-map editor" is enabled.
	 *
	 * @return true if shown
	 */
	public boolean isShowingInMapEditor() {
		// Reads the checkbox, like isMultiObjectSelectionEnabledByUser, not the world control
		// layer itself.
		return jMultiSelectionEnabledCheckBox.isSelected();
	}

	/**
	 * Sets whether we are showing the multi-select "in-map editor" on the screen.
	 *
	 * @param shouldShow true to enable it
	 */
	public final void setShowingInMapEditor(boolean shouldShow) {
		// Changes only the layer and leaves the checkbox alone; being final, the constructor's
		// call cannot reach a subclass override.
		final WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
		if (shouldShow) {
			wcl.addWorldControl(jMultiSelectionInMapEditor);
		} else {
			wcl.removeWorldControl(jMultiSelectionInMapEditor);
		}
	}
}
