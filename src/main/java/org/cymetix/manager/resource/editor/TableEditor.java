/*
 * Builds a toolbar panel for editing a tabular data source shown on a map layer. The constructor
 * wires the generated buttons, then replaces the style menu with one entry per static Style value
 * found by reflection. Each button handler changes the data source or the layer's style and then
 * goes through saveMetaData(EditEvent), which persists the metadata, recomputes whether the Save
 * button is enabled from the source's unsaved-changes flag, and notifies editor listeners. Style
 * changes send UI change events, while saves, filters and row or column inserts send data change
 * events. The two analysis actions are field initializers, so they already exist when
 * initComponents attaches them to buttons.
 */
package org.cymetix.manager.resource.editor;

import jakarta.json.Json;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import org.openide.util.NbBundle;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.AnalysisAction;
import org.cymetix.manager.resource.analysis.GatherLinkedData;
import org.cymetix.manager.resource.analysis.IdentifyNamedLocations;
import org.cymetix.manager.resource.geo.Style;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.type.CSV;
import org.cymetix.manager.sidebar.SidebarTreeEditor;
import org.cymetix.manager.util.ToolPopupButton;

public class TableEditor extends AbstractBasicEditor {

	/**
	 * The layer must be a GeoVectorLayer, because every style handler casts layer() to that type;
	 * the editable data source type is also what the cast in saveMetaData relies on.
	 */
	public TableEditor(DataSource.ThatCanBeEdited dataSource, Layer layer) {
		// Runs before the data source and layer are set; the analysis actions read the source only
		// when they run, through suppliers, so they see the values set just below.
		initComponents();
		
		dataSource(dataSource);
		layer(layer);
		
		// Style
		jStylePopupMenu.removeAll();
		// The menu was cleared just above, dropping the two generated entries, so it ends up
		// listing only the styles found here: every static field of Style whose value is a Style
		// instance. A field that cannot be read maps to null, and the instanceof filter drops it
		// along with non-Style constants.
		Arrays.stream(Style.class.getDeclaredFields())
			.filter(f -> Modifier.isStatic(f.getModifiers()))
			.map(f -> {
				try {
					return f.get(null);
				} catch (IllegalAccessException e) {
					return null;
				}
			})
			.filter(o -> o instanceof Style)
			.map(o -> (Style)o)
			.forEach(style -> {
				// The label is the style's name lowercased; for example, a style named BASIC gives
				// "Use basic".
				JMenuItem jmi = new JMenuItem("Use " + style.name.toLowerCase());
				jmi.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png")));
				// The handler swaps all of the layer's styles for this one, so styles never stack.
				jmi.addActionListener(evt -> {
					((GeoVectorLayer)layer()).clearStyles();
					((GeoVectorLayer)layer()).addStyle(style);
					// The builder starts from a copy of the existing metadata, and add replaces
					// any earlier "style" value, so other keys are kept; saveMetaData then
					// persists it and sends a UI change event.
					dataSource.metadata(
						Json.createObjectBuilder(dataSource.metadata())
							.add("style", style.name.toLowerCase())
							.build()
					);
					saveMetaData();
				});
				jStylePopupMenu.add(jmi);
			});
		
		// Save
		jSaveButton.setEnabled(dataSource.hasUnsavedChanges());
	}

	// <editor-fold defaultstate="collapsed" desc="Generated UI code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jStylePopupMenu = new JPopupMenu();
		jUseBasicStyleMenuItem = new JMenuItem();
		jUseBasicLabelStyleMenuItem = new JMenuItem();
		jSaveButton = new JButton();
		jStylePopupButton = new ToolPopupButton();
		jFilterButton = new JButton();
		jAddRowButton = new JButton();
		jAddColumnButton = new JButton();
		jIdentifyButton = new JButton();
		jGatherLinkedDataButton = new JButton();

		jUseBasicStyleMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png"))); // NOI18N
		jUseBasicStyleMenuItem.setText("Use basic style");
		jUseBasicStyleMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jUseBasicStyleMenuItemActionPerformed(evt);
			}
		});
		jStylePopupMenu.add(jUseBasicStyleMenuItem);

		jUseBasicLabelStyleMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png"))); // NOI18N
		jUseBasicLabelStyleMenuItem.setText("Use basic style with labels");
		jUseBasicLabelStyleMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jUseBasicLabelStyleMenuItemActionPerformed(evt);
			}
		});
		jStylePopupMenu.add(jUseBasicLabelStyleMenuItem);

		// Buttons sit left-aligned with a 3 px horizontal gap and no vertical gap.
		setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));

		jSaveButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
		jSaveButton.setText(NbBundle.getMessage(TableEditor.class, "TableEditor.jSaveButton.text")); // NOI18N
		jSaveButton.setPreferredSize(new Dimension(60, 30));
		jSaveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jSaveButtonActionPerformed(evt);
			}
		});
		add(jSaveButton);

		jStylePopupButton.setText("STYLE"); // NOI18N
		jStylePopupButton.setHorizontalTextPosition(SwingConstants.LEADING);
		jStylePopupButton.setMargin(new Insets(4, 0, 4, 0));
		jStylePopupButton.setMaximumSize(new Dimension(38, 25));
		jStylePopupButton.setMinimumSize(new Dimension(34, 25));
		jStylePopupButton.setPopDown(true);
		jStylePopupButton.setPopupMenu(jStylePopupMenu);
		jStylePopupButton.setPreferredSize(new Dimension(60, 30));
		add(jStylePopupButton);

		jFilterButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
		jFilterButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/filter.png"))); // NOI18N
		jFilterButton.setText(NbBundle.getMessage(TableEditor.class, "TableEditor.jFilterButton.text")); // NOI18N
		jFilterButton.setMargin(new Insets(2, 4, 2, 6));
		jFilterButton.setPreferredSize(new Dimension(85, 30));
		jFilterButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jFilterButtonActionPerformed(evt);
			}
		});
		add(jFilterButton);

		jAddRowButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
		jAddRowButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/insert_row.png"))); // NOI18N
		jAddRowButton.setText(NbBundle.getMessage(TableEditor.class, "TableEditor.jAddRowButton.text")); // NOI18N
		jAddRowButton.setToolTipText(NbBundle.getMessage(TableEditor.class, "TableEditor.jAddRowButton.toolTipText")); // NOI18N
		jAddRowButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jAddRowButtonActionPerformed(evt);
			}
		});
		add(jAddRowButton);

		jAddColumnButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
		jAddColumnButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/insert_column.png"))); // NOI18N
		jAddColumnButton.setText(NbBundle.getMessage(TableEditor.class, "TableEditor.jAddColumnButton.text")); // NOI18N
		jAddColumnButton.setToolTipText(NbBundle.getMessage(TableEditor.class, "TableEditor.jAddColumnButton.toolTipText")); // NOI18N
		jAddColumnButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jAddColumnButtonActionPerformed(evt);
			}
		});
		add(jAddColumnButton);

		// setAction comes first, so the action drives clicks and enabling; the icon and text set
		// after it override the ones the action supplies.
		jIdentifyButton.setAction(jIdentifyPlaceNames);
		jIdentifyButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
		jIdentifyButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/findlocationsinsource.png"))); // NOI18N
		jIdentifyButton.setText(NbBundle.getMessage(TableEditor.class, "TableEditor.jIdentifyButton.text")); // NOI18N
		jIdentifyButton.setMargin(new Insets(2, 4, 2, 6));
		add(jIdentifyButton);

		// As with the identify button, the field initializer has already built this action, so
		// setAction receives a non-null value here.
		jGatherLinkedDataButton.setAction(jGatherLinkedData);
		jGatherLinkedDataButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
		jGatherLinkedDataButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/findlocationsinsource.png"))); // NOI18N
		jGatherLinkedDataButton.setText(NbBundle.getMessage(TableEditor.class, "TableEditor.jGatherLinkedDataButton.text")); // NOI18N
		jGatherLinkedDataButton.setMargin(new Insets(2, 4, 2, 6));
		add(jGatherLinkedDataButton);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Unlike the reflected menu entries, this handler and the next change only the layer's styles
	 * and write no "style" key into the metadata before saving.
	 */
	private void jUseBasicStyleMenuItemActionPerformed(ActionEvent evt) { //GEN-FIRST:event_jUseBasicStyleMenuItemActionPerformed
		((GeoVectorLayer)layer()).clearStyles();
		((GeoVectorLayer)layer()).addStyle(Style.BasicStyle);
		repaint();
		saveMetaData();
	}//GEN-LAST:event_jUseBasicStyleMenuItemActionPerformed

	private void jUseBasicLabelStyleMenuItemActionPerformed(ActionEvent evt) { //GEN-FIRST:event_jUseBasicLabelStyleMenuItemActionPerformed
		((GeoVectorLayer)layer()).clearStyles();
		((GeoVectorLayer)layer()).addStyle(Style.BasicStyleWithLabels);
		repaint();
		saveMetaData();
	}//GEN-LAST:event_jUseBasicLabelStyleMenuItemActionPerformed

	private void jFilterButtonActionPerformed(ActionEvent evt) { //GEN-FIRST:event_jFilterButtonActionPerformed
		// Shows the filter panel in a modal dialog with no parent. The callback treats each
		// reported filter change as a data change, which also refreshes the Save button.
		JOptionPane.showMessageDialog(null, new DataSourceFilter(dataSource, e -> {
			saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());
		}), "Data Filter", JOptionPane.PLAIN_MESSAGE);
	}//GEN-LAST:event_jFilterButtonActionPerformed

	private void jSaveButtonActionPerformed(ActionEvent evt) { //GEN-FIRST:event_jSaveButtonActionPerformed
		// Only editable sources are written. After a successful write, saveMetaData recomputes the
		// Save button's state from hasUnsavedChanges.
		if(dataSource instanceof DataSource.ThatCanBeEdited editable) {
			try {
				editable.write();
				saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());
			} catch (IOException ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(null, "Can not save the data source to the file.", "Save Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}//GEN-LAST:event_jSaveButtonActionPerformed

	private void jAddRowButtonActionPerformed(ActionEvent evt) { //GEN-FIRST:event_jAddRowButtonActionPerformed
		// Row and column insertion apply only to CSV sources; for any other source this button and
		// the next do nothing.
		if(dataSource instanceof CSV csv) {
			csv.addRow(-1);
			saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());
		}
	}//GEN-LAST:event_jAddRowButtonActionPerformed

	private void jAddColumnButtonActionPerformed(ActionEvent evt) { //GEN-FIRST:event_jAddColumnButtonActionPerformed
		if(dataSource instanceof CSV csv) {
			csv.addColumn(-1);
			saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());
		}
	}//GEN-LAST:event_jAddColumnButtonActionPerformed

	// Analysis
	private final Action jIdentifyPlaceNames = new AnalysisAction(new IdentifyNamedLocations(
		() -> dataSource(),
		() -> this
	));
	
	/**
	 * Field initializers run before the constructor body, so both actions exist when
	 * initComponents calls setAction. The suppliers defer reading dataSource() and this until an
	 * analysis actually runs.
	 */
	private final Action jGatherLinkedData = new AnalysisAction(new GatherLinkedData(
		() -> dataSource(),
		() -> this
	));
	
	@Override
	public List<Component> getToolbarTools() {
		// The panel itself is the single toolbar component, so all of its buttons appear together.
		return List.of(this);
	}

	@Override
	public void saveMetaData() {
		// Style changes count as UI changes, not data changes.
		saveMetaData(new SidebarTreeEditor.EditUIChangeEvent());
	}
	
	@Override
	public void saveMetaData(SidebarTreeEditor.EditEvent e) {
		// Metadata is persisted before the button is refreshed and listeners are notified, so
		// listeners observe the saved state.
		DataSourceMetaDataPersistence.saveMetaData(dataSource);
		// The cast relies on the source being editable, as the constructor's parameter type
		// requires.
		jSaveButton.setEnabled(((DataSource.ThatCanBeEdited)dataSource).hasUnsavedChanges());
		notifyEditorListeners(e);
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton jAddColumnButton;
	private JButton jAddRowButton;
	private JButton jFilterButton;
	private JButton jGatherLinkedDataButton;
	private JButton jIdentifyButton;
	private JButton jSaveButton;
	private ToolPopupButton jStylePopupButton;
	/**
	 * Filled by the constructor with the reflected styles; the two generated menu items are built
	 * but then removed from it.
	 */
	private JPopupMenu jStylePopupMenu;
	private JMenuItem jUseBasicLabelStyleMenuItem;
	private JMenuItem jUseBasicStyleMenuItem;
	// End of variables declaration//GEN-END:variables

}
