/*
 * Builds a Swing form that fills Latitude and Longitude columns of a table-backed data source by
 * following GeoNames and Pleiades URL fields marked in its data layout. config inspects the data
 * source, records the first layout position of each URL field kind and enables the matching
 * checkboxes. perform then reads those positions and the checkbox states on a virtual thread.
 * GeoNames is queried first, and Pleiades only for rows still lacking a latitude. config must run
 * before perform: the position fields start empty, and an empty position skips its pass.
 */
package org.cymetix.manager.resource.analysis;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Cursor;
import java.util.HashMap;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.geocoder.GeoNames;
import org.cymetix.manager.resource.parse.geocoder.Pleiades;
import org.cymetix.manager.sidebar.SidebarTreeEditor;

/**
 * The Name, Usage and Icon annotations carry the title, description and palette icon for this
 * analysis as metadata on the class.
 */
@AbstractAnalysis.Name("Gather Linked Data")
@AbstractAnalysis.Usage("Garther data from linked data sources, such as geocoder URLs.")
@DataSource.Icon("/org/cymetix/manager/palette/iconfinder/findlocationsinsource.png")
public class GatherLinkedData extends AbstractAnalysis
{
  /**
   * Named by the simple class name, so log records show "GatherLinkedData" rather than the fully
   * qualified name.
   */
  private static final Logger log = Logger.getLogger(GatherLinkedData.class.getSimpleName());

  /**
   * Shown as the dialog icon by both checkbox listeners when the local geocoder databases are
   * reported as not installed.
   */
  ImageIcon icon_addon = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/puzzle_32.png"));

  /**
   * The suppliers are handed to the superclass, which exposes them as dataSource and editor. Every
   * later method calls get() on them instead of caching the result, so it sees whatever the
   * suppliers return at that moment.
   */
  public GatherLinkedData(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor)
  {
    super(dataSource, editor);
    initComponents();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    // Creates every widget before any layout or property call below, because the later blocks
    // refer to these fields across panels.
    buttonGroup1 = new javax.swing.ButtonGroup();
    jHeaderPanel = new javax.swing.JPanel();
    jLabel1 = new javax.swing.JLabel();
    jLabel2 = new javax.swing.JLabel();
    jGeocoderPanel = new javax.swing.JPanel();
    jFollowGN = new javax.swing.JCheckBox();
    jFollowPL = new javax.swing.JCheckBox();
    jFollowWiki = new javax.swing.JCheckBox();
    jFollowRDF = new javax.swing.JCheckBox();
    jLabel14 = new javax.swing.JLabel();
    jNameIdentificationPanel = new javax.swing.JPanel();
    jLabel7 = new javax.swing.JLabel();
    jLabel8 = new javax.swing.JLabel();
    jCollectLocationData = new javax.swing.JRadioButton();
    jCollectAllData = new javax.swing.JRadioButton();
    jInputOutputPanel = new javax.swing.JPanel();
    jLabel10 = new javax.swing.JLabel();
    jLabel11 = new javax.swing.JLabel();
    jLabel12 = new javax.swing.JLabel();
    jOutputNewColumns = new javax.swing.JCheckBox();
    jSourceLabel = new javax.swing.JLabel();
    jLimitTo50 = new javax.swing.JCheckBox();

    // The form is a GridBagLayout. The header spans three columns in row 0, the input/output panel
    // spans two columns in row 1, and the geocoder and name panels sit side by side in row 2.
    setLayout(new java.awt.GridBagLayout());

    // All visible texts come from the class's NetBeans resource bundle by key, so wording changes
    // belong in the bundle, not here.
    jLabel1.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jLabel1.text")); // NOI18N

    jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/findlocationsinsource_large.png"))); // NOI18N
    jLabel2.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jLabel2.text")); // NOI18N

    // Places the large icon on the left and the fixed 566×65 description label on the right, with
    // a stretchable gap between them so the label stays right-aligned.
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

    java.awt.GridBagConstraints gridBagConstraints;
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    add(jHeaderPanel, gridBagConstraints);

    jGeocoderPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jGeocoderPanel.border.title"))); // NOI18N
    jGeocoderPanel.setLayout(new java.awt.GridBagLayout());

    // Selected before its item listener is attached further down, so constructing the form never
    // triggers the geocoder installation check.
    jFollowGN.setSelected(true);
    jFollowGN.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jFollowGN.text")); // NOI18N
    jFollowGN.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        jFollowGNItemStateChanged(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
    jGeocoderPanel.add(jFollowGN, gridBagConstraints);

    // Also pre-selected before its listener is added, for the same reason as the GeoNames
    // checkbox.
    jFollowPL.setSelected(true);
    jFollowPL.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jFollowPL.text")); // NOI18N
    jFollowPL.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        jFollowPLItemStateChanged(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
    jGeocoderPanel.add(jFollowPL, gridBagConstraints);

    // Disabled and never re-enabled in this class. config only toggles the GeoNames and Pleiades
    // boxes, even though it also records a Wikipedia position.
    jFollowWiki.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jFollowWiki.text")); // NOI18N
    jFollowWiki.setEnabled(false);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
    jGeocoderPanel.add(jFollowWiki, gridBagConstraints);

    // Disabled like the Wikipedia box. config records a URI position, but perform has no pass that
    // reads it.
    jFollowRDF.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jFollowRDF.text")); // NOI18N
    jFollowRDF.setEnabled(false);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
    jGeocoderPanel.add(jFollowRDF, gridBagConstraints);

    // The weighty of 1.0 and the SOUTH anchor push this hint label to the bottom of the geocoder
    // panel, whatever the panel's height.
    jLabel14.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
    jLabel14.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jLabel14.text")); // NOI18N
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

    // Weights of 1.0 on both axes let the geocoder panel share the extra space of row 2 with the
    // name identification panel.
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(20, 6, 6, 0);
    add(jGeocoderPanel, gridBagConstraints);

    jNameIdentificationPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jNameIdentificationPanel.border.title"))); // NOI18N
    jNameIdentificationPanel.setLayout(new java.awt.GridBagLayout());

    jLabel7.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jLabel7.text")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(10, 11, 0, 0);
    jNameIdentificationPanel.add(jLabel7, gridBagConstraints);

    jLabel8.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jLabel8.text")); // NOI18N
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

    // Both radio buttons join buttonGroup1, so selecting one deselects the other. Location data is
    // the default, and the all-data choice is disabled.
    buttonGroup1.add(jCollectLocationData);
    jCollectLocationData.setSelected(true);
    jCollectLocationData.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jCollectLocationData.text")); // NOI18N
    jCollectLocationData.setToolTipText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jCollectLocationData.toolTipText")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(14, 10, 0, 10);
    jNameIdentificationPanel.add(jCollectLocationData, gridBagConstraints);

    buttonGroup1.add(jCollectAllData);
    jCollectAllData.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jCollectAllData.text")); // NOI18N
    jCollectAllData.setActionCommand(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jCollectAllData.actionCommand")); // NOI18N
    jCollectAllData.setEnabled(false);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(14, 10, 0, 10);
    jNameIdentificationPanel.add(jCollectAllData, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(20, 12, 6, 6);
    add(jNameIdentificationPanel, gridBagConstraints);

    // The input/output panel shows the source icon in column 0, an arrow image in column 2 and the
    // output options in column 3, each image spanning four rows.
    jInputOutputPanel.setLayout(new java.awt.GridBagLayout());

    jLabel10.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jLabel10.text")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
    jInputOutputPanel.add(jLabel10, gridBagConstraints);

    jLabel11.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jLabel11.text")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    jInputOutputPanel.add(jLabel11, gridBagConstraints);

    jLabel12.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/113.png"))); // NOI18N
    jLabel12.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jLabel12.text")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridheight = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 40, 0, 40);
    jInputOutputPanel.add(jLabel12, gridBagConstraints);

    jOutputNewColumns.setSelected(true);
    jOutputNewColumns.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jOutputNewColumns.text")); // NOI18N
    // No gridy is set, so GridBagLayout uses RELATIVE and puts the box in the row after the
    // previous component added to this panel.
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    jInputOutputPanel.add(jOutputNewColumns, gridBagConstraints);

    jSourceLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/feather/folder_icon.png"))); // NOI18N
    jSourceLabel.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jSourceLabel.text")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridheight = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
    gridBagConstraints.weighty = 1.0;
    jInputOutputPanel.add(jSourceLabel, gridBagConstraints);

    // Unselected by default. When checked, perform stops each lookup loop early; see the row > 50
    // test there.
    jLimitTo50.setText(org.openide.util.NbBundle.getMessage(GatherLinkedData.class, "GatherLinkedData.jLimitTo50.text")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    jInputOutputPanel.add(jLimitTo50, gridBagConstraints);

    // A weighty of 0.5 gives this row half the vertical stretch weight of the panels in row 2.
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
   * Runs on every item-state change, but acts only when the box becomes selected. It checks the
   * same local geocoder database path as the Pleiades listener. The dialog passed to then appears
   * in the not-installed case, and the chain ends with thenInstall.
   */
  private void jFollowGNItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jFollowGNItemStateChanged
  {//GEN-HEADEREND:event_jFollowGNItemStateChanged

    if (jFollowGN.isSelected()) {
      // check to see if the local geocoder databases are installed
      InstalledFile.check("addons/geocoders/geocoding.db/")
              .ifNotInstalled().then(() -> {
        JOptionPane.showMessageDialog(null, """
                The optional local geocoder databases\s
                have not yet been installed. The installer\s
                will now restart so you can do that. Try this\s
                analysis again once the installation is completed.""",
                "Install Optional Components",
                JOptionPane.INFORMATION_MESSAGE, icon_addon);
      }).thenInstall();
    }
  }//GEN-LAST:event_jFollowGNItemStateChanged

  /**
   * Mirrors the GeoNames listener exactly. Selecting either box runs the same install check on the
   * same database path.
   */
  private void jFollowPLItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jFollowPLItemStateChanged
  {//GEN-HEADEREND:event_jFollowPLItemStateChanged

    if (jFollowPL.isSelected()) {
      // check to see if the local geocoder databases are installed
      InstalledFile.check("addons/geocoders/geocoding.db/")
              .ifNotInstalled().then(() -> {
        JOptionPane.showMessageDialog(null, """
                The optional local geocoder databases\s
                have not yet been installed. The installer\s
                will now restart so you can do that. Try this\s
                analysis again once the installation is completed.""",
                "Install Optional Components",
                JOptionPane.INFORMATION_MESSAGE, icon_addon);
      }).thenInstall();
    }
  }//GEN-LAST:event_jFollowPLItemStateChanged

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.ButtonGroup buttonGroup1;
  private javax.swing.JRadioButton jCollectAllData;
  private javax.swing.JRadioButton jCollectLocationData;
  private javax.swing.JCheckBox jFollowGN;
  private javax.swing.JCheckBox jFollowPL;
  private javax.swing.JCheckBox jFollowRDF;
  private javax.swing.JCheckBox jFollowWiki;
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
  private javax.swing.JCheckBox jLimitTo50;
  private javax.swing.JPanel jNameIdentificationPanel;
  private javax.swing.JCheckBox jOutputNewColumns;
  private javax.swing.JLabel jSourceLabel;
  // End of variables declaration//GEN-END:variables
  DataSource.ThatCanBeTagged ds;

  /**
   * All of these are filled only by config. If config finds no layout, they keep these empty
   * defaults, both checkboxes are disabled and perform runs neither lookup pass.
   */
  boolean hasDataLayoutWithNameField = false;
  Optional<RecordPosition> position_GeoNamesField = Optional.empty();
  Optional<RecordPosition> position_PleiadesField = Optional.empty();
  Optional<RecordPosition> position_WikipediaField = Optional.empty();
  Optional<RecordPosition> position_URIField = Optional.empty();

  /**
   * Reads the current data source, shows its icon, and records where the layout keeps each URL
   * field kind. It then enables the GeoNames and Pleiades checkboxes only when a matching position
   * exists, so the user can only request a pass that perform can actually run.
   */
  @Override
  protected void config()
  {
    // make sure the data source can be tagged
    if (!(dataSource.get() instanceof DataSource.ThatCanBeTagged)) {
      // On a non-taggable source, the method returns before the checkboxes are touched, so they
      // keep the enabled state set by initComponents.
      JOptionPane.showMessageDialog(null, "The data can not be parsed.", "Data Format Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

    // set the icon
    ds = (DataSource.ThatCanBeTagged) dataSource.get();

    // The Icon annotation value picks the loader. A path ending in ".svg" becomes a FlatSVGIcon,
    // any other path goes through Source.getIcon into an ImageIcon, and a class without the
    // annotation gets the generic document SVG.
    if (ds.getClass().getAnnotation(DataSource.Icon.class) != null) {

      if (ds.getClass().getAnnotation(DataSource.Icon.class).value().endsWith(".svg")) {
        jSourceLabel.setIcon(new FlatSVGIcon(ds.getClass().getAnnotation(DataSource.Icon.class).value()));
      } else {
        jSourceLabel.setIcon(new javax.swing.ImageIcon(Source.getIcon(ds.getClass().getAnnotation(DataSource.Icon.class).value())));
      }
    } else {
      jSourceLabel.setIcon(new FlatSVGIcon("org/cymetix/manager/palette/feather/file_document_icon.svg"));
    }

    // The pattern variable binds only when the source can use a layout and the layout is non-null.
    // Otherwise the positions stay empty from their declarations.
    if (dataSource.get() instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl && dsl.layout() != null) {

      // anyMatch is true if at least one layout field is a NameField. No other code in this class
      // reads the flag.
      hasDataLayoutWithNameField = dsl.layout().datalayout.stream().anyMatch(field -> field instanceof DataLayout.NameField);
      // Each of these four lines keeps the position of the first field of its kind whose position
      // is non-null. With two GeoNames URL fields, only the earlier one in datalayout is followed,
      // and a field with a null position is skipped rather than yielding an empty Optional.
      position_GeoNamesField = dsl.layout().datalayout.stream().filter(field -> field instanceof DataLayout.GeoNamesURLField).filter(field -> field.position != null).map(field -> field.position).findFirst();
      position_PleiadesField = dsl.layout().datalayout.stream().filter(field -> field instanceof DataLayout.PleiadesURLField).filter(field -> field.position != null).map(field -> field.position).findFirst();
      position_WikipediaField = dsl.layout().datalayout.stream().filter(field -> field instanceof DataLayout.WikipediaURLField).filter(field -> field.position != null).map(field -> field.position).findFirst();
      position_URIField = dsl.layout().datalayout.stream().filter(field -> field instanceof DataLayout.URILocationField).filter(field -> field.position != null).map(field -> field.position).findFirst();
    }

    // geonames
    jFollowGN.setEnabled(position_GeoNamesField.isPresent());
    // The tooltip explains why the box is disabled when no position was found. When a position was
    // found, it tells the user that the marked field will be used.
    jFollowGN.setToolTipText(position_GeoNamesField.isPresent() ?
            "Use the pre-identified data field that contains the URIs." :
            "No data layout has been created that marks data fields that contain the URI data.");


    // pleiades
    jFollowPL.setEnabled(position_PleiadesField.isPresent());
    jFollowPL.setToolTipText(position_PleiadesField.isPresent() ?
            "Use the pre-identified data field that contains the URIs." :
            "No data layout has been created that marks data fields that contain the URI data.");

    String where1 = ds instanceof DataSource.ThatHasATable ? "as a column" : "as a property";
    String where2 = ds instanceof DataSource.ThatHasATable ? "as columns" : "as properties";
  }

  /**
   * Starts the lookup work on a virtual thread and returns at once. The event thread stays
   * responsive while the loops sleep between requests, and every Swing update from the worker is
   * posted with invokeLater.
   */
  @Override
  protected void perform()
  {
    // use a progress bar to show the progress of the calculations
    ProgressMonitor pm = new ProgressMonitor(null, "Processing Links", "", 0, 1000);
    pm.setProgress(0);


    new HashMap<>();

    // Thread.ofVirtual requires Java 21 or later.
    Thread.ofVirtual().start(() -> {
      log.info("Starting processing links...");

      // The wait cursor is set at the start and reset at the end, outside the try/catch, so it is
      // restored on both success and failure.
      SwingUtilities.invokeLater(() -> ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));


      try {
        // The data source is read again here rather than using ds. Only a table-backed source with
        // a non-null layout enters the lookup block; any other source skips straight to the save
        // step.
        Object current = dataSource.get();

        if (current instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl
                && (dsl.layout() != null
                && dsl instanceof DataSource.ThatHasATable dst)) {

          // The returned indexes are where both passes write their coordinates. Pleiades also
          // reads the latitude index to decide whether a row still needs a lookup.
          int column_latitude = dst.addColumn("Latitude");
          int column_longitude = dst.addColumn("Longitude");

          // The model is fetched after the two columns are added, so the indexes returned above
          // refer to columns present in the model that is read and written below.
          TableModel table = dst.toTable();
          
          // The maximum counts the rows once per present URL field, whatever the checkbox state.
          // For example, 120 rows with both fields present gives a maximum of 240.
          SwingUtilities.invokeLater(() -> pm.setMaximum(table.getRowCount() * ((position_GeoNamesField.isPresent() ? 1 : 0) + (position_PleiadesField.isPresent() ? 1 : 0))));

          int progress0 = 0;


          // A pass needs both a recorded position and a checked box. The box is read from the
          // worker thread at this moment, not when perform was called.
          if (position_GeoNamesField.isPresent() && jFollowGN.isSelected()) {
            var position = position_GeoNamesField.get();

            SwingUtilities.invokeLater(() -> pm.setNote("Processing GeoNames links..."));
            // The cast assumes a column position. Any other RecordPosition subtype throws
            // ClassCastException, which reaches the outer catch and shows the parse-error dialog.
            int column_geonames = ((RecordPosition.Column) position).index;

            for (int row = 0; row < table.getRowCount(); row++) {

              try {
                // The effectively final copy is needed because the lambdas below capture the row,
                // and the loop variable changes.
                int row_final = row;
                // A null cell makes toString throw. The per-row catch prints the stack trace and
                // the loop moves on to the next row.
                String url_candidate = table.getValueAt(row, column_geonames).toString();
                GeoNames.lookupCoordinate(url_candidate).ifPresent(c -> {
                  // Math.toDegrees treats the looked-up values as radians, so the columns hold
                  // degrees. A latitude of π/4 is stored as 45.0.
                  table.setValueAt(Math.toDegrees(c.latitude), row_final, column_latitude);
                  table.setValueAt(Math.toDegrees(c.longitude), row_final, column_longitude);
                });


                // Only changes the note shown to the user. The loop still continues at its normal
                // pace.
                if (GeoNames.isRateLimitTriggered) {
                  SwingUtilities.invokeLater(() -> pm.setNote("GeoNames rate limit has been triggered."));
                }


                // The test runs after the current row is processed, so with the limit on, rows 0
                // to 51 are looked up, 52 rows in all.
                if(jLimitTo50.isSelected() && row > 50) {
                  break;
                }

                // update the progress monitor every few rows
                if ((row_final & 7) == 7) {
                  SwingUtilities.invokeLater(() -> pm.setProgress(row_final + progress0));
                }

                // Pauses between requests: 500 ms per row when the table has more than 50 rows,
                // otherwise 100 ms. For 200 rows, that adds about 100 seconds.
                Thread.sleep(table.getRowCount() > 50 ? 500 : 100);
              } catch (Exception e) {
                // Catching per row keeps one bad cell or failed lookup from ending the pass. The
                // exception from sleep is also caught here.
                e.printStackTrace();
              }
            }
          }

          // The Pleiades progress starts after the GeoNames share. With 120 rows and a GeoNames
          // field present, progress1 is 120, even if the GeoNames box was unchecked.
          int progress1 = progress0 + table.getRowCount() * (position_GeoNamesField.isPresent() ? 1 : 0);


          // Same gating as the GeoNames pass, so an unchecked box or an absent position skips it.
          if (position_PleiadesField.isPresent() && jFollowPL.isSelected()) {
            var position = position_PleiadesField.get();

            SwingUtilities.invokeLater(() -> pm.setNote("Processing Pleiades links..."));
            int column_pleiades = ((RecordPosition.Column) position).index;

            for (int row = 0; row < table.getRowCount(); row++) {

              try {
                int row_final = row;
                table.getValueAt(row_final, column_latitude);

                // Rows whose latitude is already set, for example by the GeoNames pass, are
                // skipped, so GeoNames results take precedence. Skipped rows do not sleep, reach
                // the limit test or update progress.
                if(table.getValueAt(row_final, column_latitude) == null
                        || table.getValueAt(row_final, column_latitude).toString().isEmpty()) {

                  // Null cells throw here and are handled by the same per-row catch as in the
                  // GeoNames pass.
                  String url_candidate = table.getValueAt(row, column_pleiades).toString();
                  Pleiades.lookupCoordinate(url_candidate).ifPresent(c -> {
                    table.setValueAt(Math.toDegrees(c.latitude), row_final, column_latitude);
                    table.setValueAt(Math.toDegrees(c.longitude), row_final, column_longitude);
                  });


                  if (Pleiades.isRateLimitTriggered) {
                    SwingUtilities.invokeLater(() -> pm.setNote("Pleiades rate limit has been triggered."));
                  }


                  // Inside the lookup branch, the row > 50 test is reached only by rows that
                  // needed a lookup, so already-filled rows cannot trigger the break.
                  if(jLimitTo50.isSelected() && row > 50) {
                    break;
                  }

                  // update the progress monitor every few rows
                  if ((row_final & 7) == 7) {
                    SwingUtilities.invokeLater(() -> pm.setProgress(row_final + progress1));
                  }

                  // Shorter pauses than the GeoNames pass: 100 ms per looked-up row for tables
                  // over 50 rows, otherwise 10 ms.
                  Thread.sleep(table.getRowCount() > 50 ? 100 : 10);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }

          int progress2 = progress1 + table.getRowCount() * (position_PleiadesField.isPresent() ? 1 : 0);
        }

        // Reached on every normal path, including sources that skipped the lookup block, so the
        // save below runs even when nothing was looked up.
        log.info("Completed processing links.");

        // save the changed data
        SwingUtilities.invokeLater(() -> {
          // Posted to the event thread so the editor saves its metadata after the table changes,
          // signalled with a fresh EditDataChangeEvent.
          editor.get().saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());

        });


      } catch (Exception ex) {
        // Exceptions that escape the per-row catches land here: the table setup, a bad position
        // cast, or the save itself. They are reported to the user and logged before cleanup.
        JOptionPane.showMessageDialog(null, "The data can not be parsed.\n" + ex.getMessage(), "Data Format Error", JOptionPane.ERROR_MESSAGE);
        log.severe(ex.getMessage());
        ex.printStackTrace();
      }

      // close the progress-monitor

      SwingUtilities.invokeLater(() -> pm.close());
      // Runs after the try/catch whatever the outcome, so the monitor is closed and the default
      // cursor is restored even after an error.
      SwingUtilities.invokeLater(() -> ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)));
    });
  }


}
