/*
 * Builds a toolbar panel for a text data source shown on a map layer, offering a style menu and a
 * place-name identification action. The constructor replaces the generated style menu with one
 * entry per static Style value found by reflection. Choosing an entry restyles the layer, records
 * the style name in the source's metadata and saves it. Every change goes through
 * saveMetaData(EditEvent), which persists the metadata and notifies editor listeners; unlike the
 * table editor, there is no Save button to refresh.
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
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.AnalysisAction;
import org.cymetix.manager.resource.analysis.IdentifyNamedLocations;
import org.cymetix.manager.resource.geo.Style;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.sidebar.SidebarTreeEditor;
import org.cymetix.manager.util.ToolPopupButton;

public class TextEditor extends AbstractBasicEditor {
	
	/**
	 * The layer must be a GeoVectorLayer, because the style handlers cast layer() to that type.
	 */
	public TextEditor(DataSource.ThatCanBeEdited dataSource, Layer layer) {
		// The place-name action reads the source through a supplier only when it runs, so building
		// the components before the source is set does not matter here.
		initComponents();
		
		dataSource(dataSource);
		layer(layer);
		
		// Style
		jStylePopupMenu.removeAll();
		// The menu was cleared just above, dropping the two generated items. The stream keeps only
		// static fields of Style that hold a Style instance; unreadable fields map to null and are
		// filtered out.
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
				// The label is the lowercased style name; for example, a style named BASIC gives
				// "Use basic".
				JMenuItem jmi = new JMenuItem("Use " + style.name.toLowerCase());
				jmi.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png")));
				// Replaces all of the layer's styles with this one, then copies the metadata with
				// "style" set to the lowercased name. This overwrites any previous value while
				// keeping the other keys, and the change is saved afterwards.
				jmi.addActionListener(evt -> {
					((GeoVectorLayer)layer()).clearStyles();
					((GeoVectorLayer)layer()).addStyle(style);
					dataSource.metadata(
						Json.createObjectBuilder(dataSource.metadata())
							.add("style", style.name.toLowerCase())
							.build()
					);
					saveMetaData();
				});
				jStylePopupMenu.add(jmi);
			});
	}
	
	// <editor-fold defaultstate="collapsed" desc="Generated UI code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jStylePopupMenu = new JPopupMenu();
		jUseBasicStyleMenuItem = new JMenuItem();
		jUseBasicLabelStyleMenuItem = new JMenuItem();
		jStylePopupButton = new ToolPopupButton();
		jIdentifyButton = new JButton();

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

		// Left-aligned, with a 5 px horizontal gap, wider than the table toolbar's 3 px.
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

		jStylePopupButton.setText("STYLE"); // NOI18N
		jStylePopupButton.setHorizontalTextPosition(SwingConstants.LEADING);
		jStylePopupButton.setMargin(new Insets(4, 0, 4, 0));
		jStylePopupButton.setMaximumSize(new Dimension(38, 25));
		jStylePopupButton.setMinimumSize(new Dimension(34, 25));
		jStylePopupButton.setPopDown(true);
		jStylePopupButton.setPopupMenu(jStylePopupMenu);
		jStylePopupButton.setPreferredSize(new Dimension(60, 30));
		add(jStylePopupButton);

		// The action field is already initialised because field initializers run before the
		// constructor body; the icon and text set afterwards override the action's own on the
		// button.
		jIdentifyButton.setAction(jIdentifyPlaceNames);
		jIdentifyButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
		jIdentifyButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/findlocationsinsource.png"))); // NOI18N
		jIdentifyButton.setText("IDENTIFY PLACE NAMES");
		add(jIdentifyButton);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * This handler and the next change only the layer's styles; unlike the reflected menu entries,
	 * they write no "style" key to the metadata.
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

	// Analysis
	private final Action jIdentifyPlaceNames = new AnalysisAction(new IdentifyNamedLocations(
		() -> dataSource(),
		() -> this
	));
	
	@Override
	public List<Component> getToolbarTools() {
		return List.of(this);
	}

	@Override
	public void saveMetaData() {
		// Style changes are reported as UI changes, not data changes.
		saveMetaData(new SidebarTreeEditor.EditUIChangeEvent());
	}
	
	@Override
	public void saveMetaData(SidebarTreeEditor.EditEvent e) {
		// Metadata is persisted before listeners are notified, so they observe the saved state;
		// this editor has no save button to update.
		DataSourceMetaDataPersistence.saveMetaData(dataSource);
		notifyEditorListeners(e);
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton jIdentifyButton;
	private ToolPopupButton jStylePopupButton;
	private JPopupMenu jStylePopupMenu;
	private JMenuItem jUseBasicLabelStyleMenuItem;
	private JMenuItem jUseBasicStyleMenuItem;
	// End of variables declaration//GEN-END:variables

}
