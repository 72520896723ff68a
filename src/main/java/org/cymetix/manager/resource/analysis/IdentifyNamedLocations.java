/*
 * A Swing form that finds place names in a data source and tags them with cross references to
 * located objects. config() must run before perform(): it stores the source in ds and sets the
 * three layout flags, and perform() reads both. perform() runs two chained background stages. The
 * first gathers candidate names, either from the layout's name column or from the source's tokens,
 * and looks them up in the ticked geocoders. The results go into one shared map keyed by word. The
 * second stage applies that map to the source as cross references and, for tables, can write
 * latitude and longitude columns.
 */
package org.cymetix.manager.resource.analysis;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Cursor;
import java.awt.event.ItemEvent;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.geocoder.GeoNames;
import org.cymetix.manager.resource.parse.geocoder.Pleiades;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.resource.type.RDF;
import org.cymetix.manager.sidebar.SidebarTreeEditor;
import org.cymetix.model.demography.Person;
import org.cymetix.model.technology.vehicle.Ship;

@AbstractAnalysis.Name("Identify Place Names")
@AbstractAnalysis.Usage("Add a new feature from a polygon showing the extent of (filtered) features in another data source.")
@DataSource.Icon("/org/cymetix/manager/palette/iconfinder/findlocationsinsource.png")
public class IdentifyNamedLocations extends AbstractAnalysis {

	/**
	 * Named by the simple class name, so log records show IdentifyNamedLocations without its
	 * package.
	 */
	private static final Logger log = Logger.getLogger(IdentifyNamedLocations.class.getSimpleName());
	
	/**
	 * Shared by the three install dialogs in the item listeners, so the image is loaded once per
	 * form rather than per dialog.
	 */
	ImageIcon icon_addon = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/puzzle_32.png"));

	/**
	 * Creates new form IdentifyNamedLocations
	 */
	public IdentifyNamedLocations(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor) {
		// The superclass keeps both suppliers; config() and perform() call dataSource.get() and
		// editor.get() each time, so they see whatever the suppliers return at that moment.
		super(dataSource, editor);
		// The components are built after super(), and config() later depends on them existing
		// because it changes their state.
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jHeaderPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jGeocoderPanel = new javax.swing.JPanel();
        jRRGeocoder = new javax.swing.JCheckBox();
        jGNGeocoder = new javax.swing.JCheckBox();
        jPLGeocoder = new javax.swing.JCheckBox();
        jLabel14 = new javax.swing.JLabel();
        jNameIdentificationPanel = new javax.swing.JPanel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jNameField = new javax.swing.JRadioButton();
        jBasicWords = new javax.swing.JRadioButton();
        jMultiWords = new javax.swing.JRadioButton();
        jInputOutputPanel = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jLabel12 = new javax.swing.JLabel();
        jOutputHyperlinks = new javax.swing.JCheckBox();
        jOutputIDs = new javax.swing.JCheckBox();
        jOutputLocations = new javax.swing.JCheckBox();
        jSourceLabel = new javax.swing.JLabel();

        // The outer grid has the header at row 0 across three columns, the input/output panel at
        // row 1 across two columns, and the two option panels side by side at row 2.
        setLayout(new java.awt.GridBagLayout());

        jLabel1.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jLabel1.text")); // NOI18N

        jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/findlocationsinsource_large.png"))); // NOI18N
        jLabel2.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jLabel2.text")); // NOI18N

        javax.swing.GroupLayout jHeaderPanelLayout = new javax.swing.GroupLayout(jHeaderPanel);
        jHeaderPanel.setLayout(jHeaderPanelLayout);
        jHeaderPanelLayout.setHorizontalGroup(
            jHeaderPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jHeaderPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 26, Short.MAX_VALUE)
                .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 566, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jHeaderPanelLayout.setVerticalGroup(
            jHeaderPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jHeaderPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jHeaderPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Each component gets a fresh GridBagConstraints, because GridBagLayout copies the
        // constraints when the component is added.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        add(jHeaderPanel, gridBagConstraints);

        jGeocoderPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jGeocoderPanel.border.title"))); // NOI18N
        jGeocoderPanel.setLayout(new java.awt.GridBagLayout());

        // Only the local world lookup starts ticked, and it has no listener. The other two
        // geocoders trigger an install check only when the user ticks them.
        jRRGeocoder.setSelected(true);
        jRRGeocoder.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jRRGeocoder.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        jGeocoderPanel.add(jRRGeocoder, gridBagConstraints);

        jGNGeocoder.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jGNGeocoder.text")); // NOI18N
        // The item listener fires on both select and deselect. The handler acts only on select.
        jGNGeocoder.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jGNGeocoderItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        jGeocoderPanel.add(jGNGeocoder, gridBagConstraints);

        jPLGeocoder.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jPLGeocoder.text")); // NOI18N
        jPLGeocoder.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jPLGeocoderItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        jGeocoderPanel.add(jPLGeocoder, gridBagConstraints);

        // Row 5 with weighty 1.0 and a SOUTH anchor takes the spare height, so this label sits at
        // the bottom of the panel under the checkboxes in rows 0 to 2.
        jLabel14.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/puzzle_32.png"))); // NOI18N
        jLabel14.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jLabel14.text")); // NOI18N
        jLabel14.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jLabel14.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(30, 10, 10, 10);
        jGeocoderPanel.add(jLabel14, gridBagConstraints);

        // The geocoder options sit in column 0 of row 2, next to the name identification options
        // in column 1.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(20, 6, 6, 0);
        add(jGeocoderPanel, gridBagConstraints);

        jNameIdentificationPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jNameIdentificationPanel.border.title"))); // NOI18N
        jNameIdentificationPanel.setLayout(new java.awt.GridBagLayout());

        jLabel7.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 11, 0, 0);
        jNameIdentificationPanel.add(jLabel7, gridBagConstraints);

        jLabel8.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/puzzle_32.png"))); // NOI18N
        jLabel8.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jLabel8.text")); // NOI18N
        jLabel8.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jLabel8.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(30, 10, 10, 10);
        jNameIdentificationPanel.add(jLabel8, gridBagConstraints);

        // The three name modes share one ButtonGroup, so selecting one deselects the others. This
        // one starts selected, and config() may move the selection to basic words.
        buttonGroup1.add(jNameField);
        jNameField.setSelected(true);
        jNameField.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jNameField.text")); // NOI18N
        jNameField.setActionCommand(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jNameField.actionCommand")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(14, 10, 0, 10);
        jNameIdentificationPanel.add(jNameField, gridBagConstraints);

        buttonGroup1.add(jBasicWords);
        jBasicWords.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jBasicWords.text")); // NOI18N
        jBasicWords.setToolTipText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jBasicWords.toolTipText")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(14, 10, 0, 10);
        jNameIdentificationPanel.add(jBasicWords, gridBagConstraints);

        buttonGroup1.add(jMultiWords);
        jMultiWords.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jMultiWords.text")); // NOI18N
        jMultiWords.setToolTipText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jMultiWords.toolTipText")); // NOI18N
        // Only the multi-word mode has a listener, because only it needs the optional machine
        // learning components.
        jMultiWords.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jMultiWordsItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        jNameIdentificationPanel.add(jMultiWords, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(20, 12, 6, 6);
        add(jNameIdentificationPanel, gridBagConstraints);

        jInputOutputPanel.setLayout(new java.awt.GridBagLayout());

        jLabel10.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jLabel10.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
        jInputOutputPanel.add(jLabel10, gridBagConstraints);

        jLabel11.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jLabel11.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        jInputOutputPanel.add(jLabel11, gridBagConstraints);

        // Spans rows 1 to 4 in column 2, between the source label in column 0 and the output
        // checkboxes in column 3.
        jLabel12.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/113.png"))); // NOI18N
        jLabel12.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jLabel12.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 40, 0, 40);
        jInputOutputPanel.add(jLabel12, gridBagConstraints);

        // Hyperlink output starts ticked. The ID and location outputs start disabled, and config()
        // decides whether they are shown and usable.
        jOutputHyperlinks.setSelected(true);
        jOutputHyperlinks.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jOutputHyperlinks.text")); // NOI18N
        // No gridy is set, so it stays RELATIVE and each of the three output checkboxes goes below
        // the last component added to column 3.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jInputOutputPanel.add(jOutputHyperlinks, gridBagConstraints);

        jOutputIDs.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jOutputIDs.text")); // NOI18N
        jOutputIDs.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jInputOutputPanel.add(jOutputIDs, gridBagConstraints);

        jOutputLocations.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jOutputLocations.text")); // NOI18N
        jOutputLocations.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jInputOutputPanel.add(jOutputLocations, gridBagConstraints);

        // This default icon is replaced in config() by the source's own icon or a generic document
        // icon.
        jSourceLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/feather/folder_icon.png"))); // NOI18N
        jSourceLabel.setText(org.openide.util.NbBundle.getMessage(IdentifyNamedLocations.class, "IdentifyNamedLocations.jSourceLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        jInputOutputPanel.add(jSourceLabel, gridBagConstraints);

        // The input/output panel spans columns 0 and 1 of row 1. Its weighty of 0.5 gives it half
        // the vertical stretch of the option panels below.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(20, 6, 0, 6);
        add(jInputOutputPanel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Ticking the box checks for the local geocoder databases. If they are missing, the chain
	 * shows the notice and then starts the install. Unticking does nothing because isSelected() is
	 * false then.
	 */
	private void jGNGeocoderItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jGNGeocoderItemStateChanged
		if (jGNGeocoder.isSelected())
			InstalledFile.check("addons/geocoders/geocoding.db/").ifNotInstalled().then(() -> {
				JOptionPane.showMessageDialog(null, 
					"The optional local geocoder databases \n"
					+ "have not yet been installed. The installer \n"
					+ "will now restart so you can do that. Try this \n"
					+ "analysis again once the installation is completed.",
					"Install Optional Components", 
					JOptionPane.INFORMATION_MESSAGE, 
					icon_addon);
			}).thenInstall();
	}//GEN-LAST:event_jGNGeocoderItemStateChanged

	/**
	 * Uses the same database folder as the GeoNames box, so ticking either one leads to the same
	 * install check.
	 */
	private void jPLGeocoderItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jPLGeocoderItemStateChanged
		if (jPLGeocoder.isSelected())
			InstalledFile.check("addons/geocoders/geocoding.db/").ifNotInstalled().then(() -> {
				JOptionPane.showMessageDialog(null, 
					"The optional local geocoder databases \n"
					+ "have not yet been installed. The installer \n"
					+ "will now restart so you can do that. Try this \n"
					+ "analysis again once the installation is completed.",
					"Install Optional Components", 
					JOptionPane.INFORMATION_MESSAGE, 
					icon_addon);
			}).thenInstall();
	}//GEN-LAST:event_jPLGeocoderItemStateChanged

	/**
	 * Runs the install check for the machine learning components when the multi-word mode is
	 * chosen. Clicking another radio button deselects this one, which fires the listener again,
	 * but the isSelected() guard makes that a no-op.
	 */
	private void jMultiWordsItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jMultiWordsItemStateChanged
		if (jMultiWords.isSelected())
			InstalledFile.check("addons/machinelearning/opennlp/").ifNotInstalled().then(() -> {
				JOptionPane.showMessageDialog(null, 
					"The optional machine learning components \n"
					+ "have not yet been installed. The installer \n"
					+ "will now restart so you can do that. Try this \n"
					+ "analysis again once the installation is completed.",
					"Install Optional Components", 
					JOptionPane.INFORMATION_MESSAGE, 
					icon_addon);
			}).thenInstall();
	}//GEN-LAST:event_jMultiWordsItemStateChanged

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JRadioButton jBasicWords;
    private javax.swing.JCheckBox jGNGeocoder;
    private javax.swing.JPanel jGeocoderPanel;
    private javax.swing.JPanel jHeaderPanel;
    private javax.swing.JPanel jInputOutputPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JRadioButton jMultiWords;
    private javax.swing.JRadioButton jNameField;
    private javax.swing.JPanel jNameIdentificationPanel;
    /**
     * Read in the second stage of perform() to decide whether the found tags are applied to the
     * source.
     */
    private javax.swing.JCheckBox jOutputHyperlinks;
    private javax.swing.JCheckBox jOutputIDs;
    /**
     * Read in the second stage of perform(). Rows are written only when the source is a table.
     */
    private javax.swing.JCheckBox jOutputLocations;
    private javax.swing.JCheckBox jPLGeocoder;
    private javax.swing.JCheckBox jRRGeocoder;
    private javax.swing.JLabel jSourceLabel;
    // End of variables declaration//GEN-END:variables

	DataSource.ThatCanBeTagged ds;
	
	/**
	 * Set by config() from the source's layout and read in config() and perform(). They stay false
	 * when the source has no layout, which disables the name-field mode.
	 */
	boolean hasDataLayoutWithNameField = false;
	boolean hasDataLayoutWithGeoNamesField = false;
	boolean hasDataLayoutWithPleiadesField = false;

	/**
	 * Inspects the current source and adapts the form to it. It must run before perform(), which
	 * depends on ds and the three flags being set here.
	 */
	@Override
	protected void config() {

		// A source that cannot be tagged ends configuration here. ds keeps its previous value and
		// no control is changed.
		if (!(dataSource.get() instanceof DataSource.ThatCanBeTagged)) {
			JOptionPane.showMessageDialog(null, "The data can not be parsed.",
				"Data Format Error", JOptionPane.ERROR_MESSAGE);
			return;
		} else
			ds = (DataSource.ThatCanBeTagged) dataSource.get();
		
		// Icon choice by the source class's Icon annotation: a value ending in ".svg" becomes a
		// FlatSVGIcon, any other value is loaded through Source.getIcon, and no annotation gives
		// the generic document icon.
		if (ds.getClass().getAnnotation(DataSource.Icon.class) != null)
			if (ds.getClass().getAnnotation(DataSource.Icon.class).value().endsWith(".svg"))
				jSourceLabel.setIcon(new FlatSVGIcon(ds.getClass().getAnnotation(DataSource.Icon.class).value()));
			else jSourceLabel.setIcon(new ImageIcon(Source.getIcon(ds.getClass().getAnnotation(DataSource.Icon.class).value())));
		else jSourceLabel.setIcon(new FlatSVGIcon("org/cymetix/manager/palette/feather/file_document_icon.svg"));
		
		// Only a source that can use a layout and has a non-null one sets the flags. Each flag is
		// a separate scan that is true if any field of that kind exists.
		if (dataSource.get() instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl && dsl.layout() != null) {
			hasDataLayoutWithNameField = dsl.layout().datalayout.stream()
				.anyMatch(field -> field instanceof DataLayout.NameField);
			hasDataLayoutWithGeoNamesField = dsl.layout().datalayout.stream()
				.anyMatch(field -> field instanceof DataLayout.GeoNamesURLField);
			hasDataLayoutWithPleiadesField = dsl.layout().datalayout.stream()
				.anyMatch(field -> field instanceof DataLayout.PleiadesURLField);
		}
		// The name-field mode is usable only when the layout marks a name field. The tooltip
		// explains why when it is not.
		jNameField.setEnabled(hasDataLayoutWithNameField);
		jNameField.setToolTipText(hasDataLayoutWithNameField ? 
			"Use the pre-identified data field that contains the record names." : 
			"No data layout has been created that marks data fields that contain the name data.");
		// Without this switch the disabled name-field button would stay selected. perform() would
		// then take the token path, where neither word mode is selected, and
		// identifyProperNamesFromTokens would return an empty stream, so no names would be found.
		if (!hasDataLayoutWithNameField)
			jBasicWords.setSelected(true);
		
		// Wording for the output labels: tables say "as a column" and "as columns", other sources
		// say "as a property" and "as properties".
		String where1 = ds instanceof DataSource.ThatHasATable ? "as a column" : "as a property";
		String where2 = ds instanceof DataSource.ThatHasATable ? "as columns" : "as properties";
		
		// Shown for tables, RDF and GeoJSON sources but disabled here in every case. The tooltip
		// depends on whether the layout already holds geocoder URL fields.
		jOutputIDs.setVisible(ds instanceof DataSource.ThatHasATable || ds instanceof RDF || ds instanceof GeoJSON);
		jOutputIDs.setEnabled(false);
		jOutputIDs.setText("Generate catalog URLs %s (Modifies the source)".formatted(where1));
		jOutputIDs.setToolTipText(!hasDataLayoutWithGeoNamesField && !hasDataLayoutWithPleiadesField ? 
			"Creates a column for each geocoder with the URL of the named object in that geocoder's database." : 
			"Data fields already exist for the geocoder URL data.");
		
		// Shown for tables and RDF but enabled only for a table whose layout marks a name field,
		// because the location step reads names from that column.
		jOutputLocations.setVisible(ds instanceof DataSource.ThatHasATable || ds instanceof RDF);
		jOutputLocations.setEnabled(ds instanceof DataSource.ThatHasATable && hasDataLayoutWithNameField);
		jOutputLocations.setText("Generate latitude and longitude %s (Modifies the source)".formatted(where2));
	}
	
	/**
	 * Does its work off the event thread so the form stays responsive. The progress monitor counts
	 * from 0 to 1000, in steps of 20 and 100 while gathering names, then 300, 600 and 1000 after
	 * each geocoder.
	 */
	@Override
	protected void perform() {

		ProgressMonitor pm = new ProgressMonitor(null, 
			"Processing Names", 
			"", 
			0, 1000);
		pm.setProgress(0);

		// Shared by both stages, keyed by the matched word. The second stage starts only after the
		// first completes, so it sees every entry the first one put.
		HashMap<String, Tag> tags = new HashMap<>();

		// Runs on the common fork-join pool. Every Swing change inside is passed to invokeLater so
		// it happens on the event thread.
		CompletableFuture.runAsync(() -> {
			
			try {
				// The wait cursor is reset in the finally block, so it is restored on both success
				// and failure.
				SwingUtilities.invokeLater(() -> ApplicationFrame.getApplicationFrame()
						.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));

				// When names come from the layout, they are the cells of a table's name column
				// without their links. A source with no table has no column to read, so it stays
				// empty.
				List<String> words;

				//identify names
				if (hasDataLayoutWithNameField && jNameField.isSelected()) {
					//don't look for names since they've already been identified in the layout
					if (ds instanceof DataSource.ThatHasATable dst) {
						// The cells are read through the table model. The name column is the first
						// NameField's column index, or column 0 if none is found.
						TableModel table = dst.toTable();
						int col_name = dst.layout().datalayout.stream().filter(field -> field instanceof DataLayout.NameField)
							.map(field -> ((RecordPosition.Column) field.position).index).findFirst().orElse(0);
						// The regex strips every tag from a cell, so "<a href=...>Rome</a>"
						// becomes "Rome". A null cell throws on toString() and ends the stage in
						// the catch block.
						words = IntStream.range(0, table.getRowCount())
							.mapToObj(row -> table.getValueAt(row, col_name).toString().replaceAll("<[^>]*>", "")).toList();
					} else
						words = List.of();
				} else {
					// Without a layout name field, the names are found among all of the source's
					// tokens.
					Stream<String> tokens = ds.tokens();
					SwingUtilities.invokeLater(() -> pm.setProgress(20));

					// toList() consumes the stream here. words must be assigned exactly once so
					// the lambdas below can capture it.
					words = identifyProperNamesFromTokens(tokens).toList();
					// The Supplier form of log.info builds the message only if INFO is logged.
					log.info(() -> "Found %d words that appear to be proper names.".formatted(words.size()));
					
					SwingUtilities.invokeLater(() -> pm.setProgress(100));
				}

				//deal with geocoder URLs already associated with these names
				if (hasDataLayoutWithGeoNamesField) {
					
				}
				if (hasDataLayoutWithPleiadesField) {
					
				}
				
				//running reality world
				if (jRRGeocoder.isSelected()) {
					// Local world matches go in first and without a containsKey check, so they
					// take precedence over both external geocoders. A word repeated in the list
					// simply replaces its own entry.
					log.info("Searching RRObjects in this World for matches.");
					
					// flatMap drops words that lookupWithRR returns as an empty stream.
					words.stream()
							.flatMap(word -> lookupWithRR(word))
							.forEach(ref -> tags.put(ref.word, ref));
				}
				// Progress advances even when a geocoder box is unticked, so the bar always
				// reaches 1000.
				SwingUtilities.invokeLater(() -> pm.setProgress(300));

				if (jPLGeocoder.isSelected()) {
					// Pleiades receives the whole word list and adds only words not yet tagged. If
					// "Athens" matched in the local world, that match is kept and the Pleiades one
					// is ignored.
					log.info("Searching the Pleiades geocoder database for matches.");
					
					Pleiades.lookup(words)
							.filter(ref -> !tags.containsKey(ref.word))
							.forEach(ref -> tags.put(ref.word, ref));
				}
				SwingUtilities.invokeLater(() -> pm.setProgress(600));

				if (jGNGeocoder.isSelected()) {
					// GeoNames runs last and likewise fills only gaps, so its results never
					// replace earlier ones.
					log.info("Searching the Geonames geocoder database for matches.");
					
					GeoNames.lookup(words)
							.filter(ref -> !tags.containsKey(ref.word))
							.forEach(ref -> tags.put(ref.word, ref));
				}
				SwingUtilities.invokeLater(() -> pm.setProgress(1000));
				
				log.info(() -> "Found %d names that match to locations.".formatted(tags.size()));
			} catch (Exception ex) {
				// The dialog is shown from the worker thread. Rethrowing as CompletionException
				// completes the future exceptionally, so the following thenRunAsync stage does not
				// run and no partial tags are applied.
				JOptionPane.showMessageDialog(null, "The data can not be parsed.\n" + ex.getMessage(),
					"Data Format Error", JOptionPane.ERROR_MESSAGE);
				log.severe(ex.getMessage());
				ex.printStackTrace();
				throw new CompletionException(ex);
			} finally {
				// Runs on both success and failure, so the cursor is restored and the monitor
				// closed either way.
				SwingUtilities.invokeLater(() -> ApplicationFrame.getApplicationFrame()
						.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)));
				SwingUtilities.invokeLater(() -> pm.close());
			}
			
		}).thenRunAsync(() -> {
			
			//apply to data source
			try {
				// Applies the tags only when hyperlinks are wanted and the source supplied now can
				// be tagged. The change is then saved through the editor.
				if (jOutputHyperlinks.isSelected()
						&& dataSource.get() instanceof DataSource.ThatCanBeTagged) {
					log.info(() -> "Creating cross references for the names that match to locations."
						.formatted(tags.size()));
					((DataSource.ThatCanBeTagged) dataSource.get()).applyTags(tags);
					
					editor.get().saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());
				}
			} catch (Exception ex) {
				// A failure here is reported but not rethrown, so the location step below still
				// runs.
				JOptionPane.showMessageDialog(null, "The cross references can not\nbe applied to this data source.\n" + ex.getMessage(),
					"Data Format Error", JOptionPane.ERROR_MESSAGE);
				log.severe(ex.getMessage());
				ex.printStackTrace();
			}
			
			//apply external data to data source
			try {
				
				// Only table sources get coordinate columns. For other sources the step does
				// nothing.
				if (jOutputLocations.isSelected()) {
					if (dataSource.get() instanceof DataSource.ThatHasATable dst) {
						TableModel table = dst.toTable();
						
						//append 2 columns for the lat and lon values to the source
						dst.addColumn(-1);
						dst.addColumn(-1);
						
						int col_name = 0;
						// The last two indices are the appended columns: a table growing from 5 to
						// 7 columns gives col_lat 5 and col_lon 6.
						int col_lat = table.getColumnCount()-2;
						int col_lon = table.getColumnCount()-1;
						
						// Without a layout name field, names are read from column 0. Otherwise the
						// first NameField's column is used, or 0 if none is found.
						if (hasDataLayoutWithNameField)
							col_name = dst.layout().datalayout.stream().filter(field -> field instanceof DataLayout.NameField)
								.map(field -> (DataLayout.NameField) field)
								.map(field -> ((RecordPosition.Column) field.position).index)
								.findFirst().orElse(0);
						
						for (int row = 0; row < table.getRowCount(); row++) {
							// The cell text, without the links that the cross references put
							// around the names, must equal the tag key exactly for a match. Rows
							// with no match, a tag that is not a CrossReference, or no coordinate
							// keep their new cells untouched.
							String name = table.getValueAt(row, col_name).toString().replaceAll("<[^>]*>", "");
							// An exact, case-sensitive key lookup. "Rome " with a trailing space
							// would not match a tag stored under "Rome".
							Tag tag = tags.get(name);
							if (tag != null && tag instanceof CrossReference ref
									&& ref.coord != null) {
								// The coordinates are held in radians and are written out in
								// degrees, so a latitude of 0.7297 becomes about 41.81.
								table.setValueAt(Math.toDegrees(ref.coord.latitude), row, col_lat);
								table.setValueAt(Math.toDegrees(ref.coord.longitude), row, col_lon);
							}
						}
					}
				}
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(null, "The cross references can not\nbe applied to this data source.\n" + ex.getMessage(),
					"Data Format Error", JOptionPane.ERROR_MESSAGE);
				log.severe(ex.getMessage());
				ex.printStackTrace();
			}
			
			// Runs whatever the two output steps did, because both of their catch blocks handle
			// their own exceptions.
			editor.get().saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());
		});
	}
	
	/**
	 * Returns a stream of zero or one cross references, which suits the flatMap in perform(). Any
	 * exception becomes an empty stream, so one failing word does not stop the others.
	 */
	private Stream<CrossReference> lookupWithRR(String word) {
		try {
			// The object is found by the word alone, in whichever world is current.
			RRObject o = Directory.getCurrentWorld().object(word);
			if (o == null)
				return Stream.empty();
			// Ships and people are skipped, because the result is meant to be a place. The type is
			// compared by reference against each TYPE constant.
			if (o.type() == Ship.TYPE || o.type() == Person.TYPE)
				return Stream.empty();
			
			// The timeline's current date is used when the object exists on it. Otherwise the
			// object's latest date with real data is used, so an object that has ceased to exist
			// still gets its last known position.
			CalendarDate date = ApplicationFrame.getApplicationFrame()
				.getWorldTimelineManager().getCurrentDate();
			if (!o.existsOn(date))
				date = o.timeline().getLatestDateOfRealData();

			// Objects with no position on that date, marked by the NOWHERE constant, produce no
			// reference.
			if (o.stateOn(date).coordinate() == Coordinate.NOWHERE)
				return Stream.empty();

			// The reference keeps the word as its key, the position, the object itself and a
			// citation for the local world.
			CrossReference ref = new CrossReference(word, o.stateOn(date).coordinate(), o, Citation.lookup("Running Reality"));
			return Stream.of(ref);
		} catch (Exception e) {
			return Stream.empty();
		}
	}

	/**
	 * Narrows the source's tokens to proper-name candidates. It keeps uncommon words whose first
	 * character is upper case, so "Rome" stays and "rome" is dropped. The stream stays lazy until
	 * perform() collects it.
	 */
	private Stream<String> identifyProperNamesFromTokens(Stream<String> tokens) {
		Stream<String> filteredTokens = ParseUtilities.identifyUncommonWords(tokens)
				.filter(word -> Character.isUpperCase(word.charAt(0)));
		
		// Basic mode returns the candidates as they are. Multi-word mode passes them to OpenNLP.
		// With neither mode selected the result is empty, so config() moves the selection off the
		// name-field mode when it is unusable.
		if (jBasicWords.isSelected())
			return filteredTokens;
		else if (jMultiWords.isSelected())
			return OpenNLP.identifyProperNamesFromTokens(filteredTokens);
		else
			return Stream.of();
	}
}
