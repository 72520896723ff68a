/*
 * Builds a Swing panel for creating a Style for an object subtype, with a 3D pattern editor in the
 * centre and a side panel for the region and date-range conditions. The constructor builds the
 * widgets, fills the region list, binds the panel to a fresh Style and sets the pattern editor's
 * view. Edits go straight into the bound Style: each change in the region combo writes
 * conditions.region, and the date fields write conditions.fromDate and toDate when Enter is
 * pressed or when Create is pressed. Create parses both dates again, adds the style to the subtype
 * given to setSubType, writes it through the current world's persistence, and then fires "Create"
 * and "CLOSE_EVENT". The WorldControl members store the display position, layer and activation
 * state, and they route the close, activation and creation listeners through the panel's own
 * property-change support.
 */
package org.cymetix.manager.util.view;

import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Style;
import org.cymetix.api.data.WorldRegion;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.model.world.planet.PlanetMap;

/**
 * A WorldControl that edits a Style rather than a map object; callers listen for "CLOSE_EVENT" to
 * remove it and for "Create" to learn that a style was saved.
 */
public class StyleEditor extends javax.swing.JPanel implements WorldControl {

    /**
     * Creates new form StyleEditor
     */
    public StyleEditor() {
        // This must run first, because every later step reads or changes the widgets that it
        // creates.
        initComponents();
        // Replaces the three placeholder "Region" strings from initComponents with a blank entry
        // followed by each WorldRegion, before setStyle selects anything.
        initRegions();
        // The field initializer has already set style to a new Style, so this takes the non-null
        // branch of setStyle: it attaches an empty Pattern3D and empties the "From date" and "To
        // date" placeholder texts.
        setStyle(style);
        // Starts in edit mode, which shows the region combo and the Create button and hides the
        // region text field and the Edit button.
        setEditable(true);
        
        DisplayPosition style_dp = new DisplayPosition();
        style_dp.setLocation(0, 0);
        // The zoom is a tenth of a full turn (2π/10 ≈ 0.628) divided by PlanetMap.EARTH's
        // equatorial circumference and then by 1000; the pattern editor's view is centred on
        // location (0, 0).
        style_dp.setZoom((Math.PI*2d/10d)/PlanetMap.EARTH.getCircumferenceAtEquator()/1000d);
        // This position belongs to the pattern editor only; the panel's own WorldControl position
        // in dp stays separate and starts as null.
        jPattern3DEditor.setDisplayPosition(style_dp);
        jPattern3DEditor.configureForInMapUse(false);
    }
    
    
    
    
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
 
    
    
    
    
    
     /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jEditPanel = new javax.swing.JPanel();
        jPattern3DEditor = new org.cymetix.manager.object.edit.Pattern3DEditor();
        jStyleMetaDataPanel = new javax.swing.JPanel();
        jTitlebar = new javax.swing.JPanel();
        jTitleLabel = new javax.swing.JLabel();
        jCloseButton = new javax.swing.JButton();
        jControlPanel = new javax.swing.JPanel();
        filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        jEditButton = new javax.swing.JButton();
        jCreateButton = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        jTypeLabel = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jRegionTextField = new javax.swing.JTextField();
        jRegionComboBox = new javax.swing.JComboBox();
        jTimelineEstimatorLabel = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jFromDateTextField = new javax.swing.JTextField();
        jToDateTextField = new javax.swing.JTextField();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));
        jTimelineEstimatorLabel1 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();

        // BorderLayout puts the pattern editor in the centre and the metadata panel on the west
        // side, so the editor takes all the width the metadata panel does not use.
        setPreferredSize(new java.awt.Dimension(600, 600));
        setLayout(new java.awt.BorderLayout());

        jEditPanel.setOpaque(false);
        jEditPanel.setLayout(new java.awt.BorderLayout());
        jEditPanel.add(jPattern3DEditor, java.awt.BorderLayout.CENTER);

        add(jEditPanel, java.awt.BorderLayout.CENTER);

        jStyleMetaDataPanel.setOpaque(false);
        jStyleMetaDataPanel.setPreferredSize(new java.awt.Dimension(300, 414));
        jStyleMetaDataPanel.setLayout(new java.awt.GridBagLayout());

        jTitlebar.setMinimumSize(new java.awt.Dimension(120, 35));
        jTitlebar.setOpaque(false);
        jTitlebar.setPreferredSize(new java.awt.Dimension(120, 40));
        jTitlebar.setLayout(new java.awt.GridBagLayout());

        jTitleLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18)); // NOI18N
        jTitleLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jTitleLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/288.png"))); // NOI18N
        jTitleLabel.setText("Create New Style");
        jTitleLabel.setMinimumSize(new java.awt.Dimension(150, 25));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jTitlebar.add(jTitleLabel, gridBagConstraints);

        jCloseButton.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jCloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Cancel creation of an object.");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setFocusPainted(false);
        jCloseButton.setFocusable(false);
        jCloseButton.setMaximumSize(new java.awt.Dimension(25, 25));
        jCloseButton.setMinimumSize(new java.awt.Dimension(25, 25));
        jCloseButton.setPreferredSize(new java.awt.Dimension(25, 25));
        jCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Column 20 leaves the close button at the right edge of the title bar, because the title
        // label in column 0 has weightx 1 and takes all the spare width.
        gridBagConstraints.gridx = 20;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jTitlebar.add(jCloseButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        jStyleMetaDataPanel.add(jTitlebar, gridBagConstraints);

        jControlPanel.setLayout(new java.awt.GridBagLayout());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // filler2 has weightx 1 and is the only weighted cell in column 0, so it takes the free
        // width and pushes the Edit and Create buttons to the right.
        jControlPanel.add(filler2, gridBagConstraints);

        jEditButton.setFont(new java.awt.Font("Lucida Grande", 0, 11)); // NOI18N
        jEditButton.setText("Edit");
        jEditButton.setToolTipText("Edit this style.");
        jEditButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jEditButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
        jControlPanel.add(jEditButton, gridBagConstraints);

        jCreateButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jCreateButton.setText("Create");
        jCreateButton.setToolTipText("Save this style.");
        jCreateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCreateButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 10);
        jControlPanel.add(jCreateButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jStyleMetaDataPanel.add(jControlPanel, gridBagConstraints);

        jLabel6.setFont(new java.awt.Font("Helvetica", 1, 12)); // NOI18N
        jLabel6.setForeground(new java.awt.Color(102, 102, 102));
        jLabel6.setText("Type:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(30, 5, 0, 10);
        jStyleMetaDataPanel.add(jLabel6, gridBagConstraints);

        jTypeLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jTypeLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/basic/world/structure/Building.png"))); // NOI18N
        jTypeLabel.setText("Building :: Castle");
        jTypeLabel.setToolTipText("");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(30, 0, 0, 10);
        jStyleMetaDataPanel.add(jTypeLabel, gridBagConstraints);

        jLabel4.setFont(new java.awt.Font("Helvetica", 1, 12)); // NOI18N
        jLabel4.setForeground(new java.awt.Color(102, 102, 102));
        jLabel4.setText("Region:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 15;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(30, 5, 0, 10);
        jStyleMetaDataPanel.add(jLabel4, gridBagConstraints);

        jRegionTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jRegionTextField.setText("Region");
        jRegionTextField.setToolTipText("The region of the world where this style was prevalent.");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 15, 0, 10);
        jStyleMetaDataPanel.add(jRegionTextField, gridBagConstraints);

        jRegionComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        // This placeholder model is replaced by initRegions as soon as the constructor runs.
        jRegionComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Region", "Region", "Region" }));
        jRegionComboBox.setToolTipText("The region of the world where this style was prevalent.");
        jRegionComboBox.setMaximumSize(new java.awt.Dimension(140, 27));
        // JComboBox sends one event for the deselected item and one for the selected item, so a
        // single change runs the handler twice; each run reads the current selection, so both runs
        // give the same result.
        jRegionComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jRegionComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 17;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 15, 0, 10);
        jStyleMetaDataPanel.add(jRegionComboBox, gridBagConstraints);

        jTimelineEstimatorLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jTimelineEstimatorLabel.setForeground(new java.awt.Color(102, 102, 102));
        jTimelineEstimatorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png"))); // NOI18N
        jTimelineEstimatorLabel.setText("<html><body>An <u>optional</u> parameter that narrows down the region of the world where you would see this style.");
        jTimelineEstimatorLabel.setPreferredSize(new java.awt.Dimension(200, 60));
        jTimelineEstimatorLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 18;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 24, 5, 5);
        jStyleMetaDataPanel.add(jTimelineEstimatorLabel, gridBagConstraints);

        jLabel5.setFont(new java.awt.Font("Helvetica", 1, 12)); // NOI18N
        jLabel5.setForeground(new java.awt.Color(102, 102, 102));
        jLabel5.setText("Date Range:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(30, 5, 0, 10);
        jStyleMetaDataPanel.add(jLabel5, gridBagConstraints);

        jFromDateTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jFromDateTextField.setText("From date");
        jFromDateTextField.setToolTipText("The date after which this style appeared, or leave blank.");
        // A JTextField fires its action only when Enter is pressed; a value typed without pressing
        // Enter reaches the Style only when Create calls this handler.
        jFromDateTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFromDateTextFieldActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 22;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 50;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 10);
        jStyleMetaDataPanel.add(jFromDateTextField, gridBagConstraints);

        jToDateTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jToDateTextField.setText("To date");
        jToDateTextField.setToolTipText("The date by which the style was no longer in use, or blank if it persists to today.");
        jToDateTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToDateTextFieldActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 23;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 50;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 10);
        jStyleMetaDataPanel.add(jToDateTextField, gridBagConstraints);

        // Row 100 sits below every other row; with weighty 50, against weight 1 on each of the two
        // hint labels, the filler takes 50/52 of any extra height, which keeps the form rows
        // grouped near the top.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 100;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 50.0;
        jStyleMetaDataPanel.add(filler1, gridBagConstraints);

        jTimelineEstimatorLabel1.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jTimelineEstimatorLabel1.setForeground(new java.awt.Color(102, 102, 102));
        jTimelineEstimatorLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png"))); // NOI18N
        jTimelineEstimatorLabel1.setText("<html><body>A pair of <u>optional</u> parameters that narrow down the years in which you would see this style. Years are in the format 200AD or 1200BC.");
        jTimelineEstimatorLabel1.setPreferredSize(new java.awt.Dimension(200, 50));
        jTimelineEstimatorLabel1.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 24;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(15, 24, 5, 5);
        jStyleMetaDataPanel.add(jTimelineEstimatorLabel1, gridBagConstraints);

        jLabel1.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jLabel1.setText("From ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Rows 22 and 23 pair the "From" and "To" captions in column 0 with the date fields in
        // columns 1 to 3.
        gridBagConstraints.gridy = 22;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 18, 0, 0);
        jStyleMetaDataPanel.add(jLabel1, gridBagConstraints);

        jLabel2.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jLabel2.setText("To");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 23;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 18, 0, 0);
        jStyleMetaDataPanel.add(jLabel2, gridBagConstraints);

        add(jStyleMetaDataPanel, java.awt.BorderLayout.WEST);
    }// </editor-fold>//GEN-END:initComponents

    private void jFromDateTextFieldActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jFromDateTextFieldActionPerformed
    {//GEN-HEADEREND:event_jFromDateTextFieldActionPerformed
        // Empty text means no lower bound. Any other text, including a lone space, goes to
        // CalendarDate.fromString2, and the result is stored in its fixed-date form. Any exception
        // from parsing, or from a null style, is caught here, and the earlier stored value is
        // kept.
        try {
            if(jFromDateTextField.getText().length()==0)
                getStyle().conditions.fromDate = null;
            else {
                CalendarDate validDate = CalendarDate.fromString2(jFromDateTextField.getText());
                getStyle().conditions.fromDate = validDate.toFixedDate();
            }
        } catch(Exception e) {
            // The flag is only ever set here and in the to-date handler;
            // jCreateButtonActionPerformed clears it before calling both handlers, so a rejection
            // caused by an earlier Enter press does not block a later Create.
            dateRejected = true;
            JOptionPane.showMessageDialog(this, "Dates must be in one of these formats:\n    01/01/2000\n    01/01/1000BC\n    1900\n    900BC\nor be blank.", "Improper date format", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jFromDateTextFieldActionPerformed

    /**
     * This mirrors the from-date handler for the upper bound; empty text stores null, which the
     * tooltip describes as a style that persists to today.
     */
    private void jToDateTextFieldActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jToDateTextFieldActionPerformed
    {//GEN-HEADEREND:event_jToDateTextFieldActionPerformed
        
        try {
            if(jToDateTextField.getText().length()==0) {
                getStyle().conditions.toDate = null;
            } else {
                CalendarDate validDate = CalendarDate.fromString2(jToDateTextField.getText());
                getStyle().conditions.toDate = validDate.toFixedDate();
            }
        } catch(Exception e) {
            dateRejected = true;
            JOptionPane.showMessageDialog(this, "Dates must be in one of these formats:\n    01/01/2000\n    01/01/1000BC\n    1900\n    900BC\nor be blank.", "Improper date format", JOptionPane.ERROR_MESSAGE);
        }
        
    }//GEN-LAST:event_jToDateTextFieldActionPerformed

    private void jEditButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jEditButtonActionPerformed
    {//GEN-HEADEREND:event_jEditButtonActionPerformed
        // The Edit button is visible only in read-only mode, so pressing it switches the panel
        // back to edit mode.
        setEditable(true);
        // Calling setEditable changes which widgets are visible, so the metadata panel is
        // validated to lay out the new set.
        jStyleMetaDataPanel.validate();
    }//GEN-LAST:event_jEditButtonActionPerformed

    private void jCreateButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCreateButtonActionPerformed
    {//GEN-HEADEREND:event_jCreateButtonActionPerformed
        // create the style:
        try {
            // Both date handlers below report failure only through this flag, so it has to start
            // out false.
            dateRejected = false;
            // The handlers do not read the event, so null is passed. Both run even when the first
            // fails, so two bad dates show two dialogs.
            jFromDateTextFieldActionPerformed(null);
            jToDateTextFieldActionPerformed(null);  
            if(dateRejected) return;
        
            // The style is added to the subtype before the file write. If the write throws, the
            // style stays attached to the subtype in memory and an error dialog is shown. With no
            // subtype set, this call throws and ends up in the same dialog.
            getSubType().addStyle(getStyle());

            World w = Directory.getCurrentWorld();
            w.persistence().myFactoidsXMLFile().writeSubType(getSubType(), getStyle());
            // Each property fires because false and true differ. "Create" fires before
            // "CLOSE_EVENT", so creation listeners see the new style before close listeners remove
            // the panel.
            firePropertyChange("Create", false , true);
            firePropertyChange("CLOSE_EVENT", false, true);
        } catch(Exception e) {
            // The exception's text is appended to the message, so the dialog shows the exception
            // type as well as its detail.
            JOptionPane.showMessageDialog(this, "Could not save this subtype's style: "+e, "File error", JOptionPane.ERROR_MESSAGE);
        }
        
    }//GEN-LAST:event_jCreateButtonActionPerformed

    private void jRegionComboBoxItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jRegionComboBoxItemStateChanged
    {//GEN-HEADEREND:event_jRegionComboBoxItemStateChanged
        // With no style bound there is nowhere to store the choice, and the text field is left as
        // it is.
        if(getStyle()==null) return;
        
        // Only a String is ever the blank first entry added by initRegions, so choosing it, or
        // having nothing selected, clears the region. Any other entry is a WorldRegion and is
        // copied into the style.
        if(jRegionComboBox.getSelectedItem()!=null && !(jRegionComboBox.getSelectedItem() instanceof String)) {
            getStyle().conditions.region = (WorldRegion)jRegionComboBox.getSelectedItem();
            // The read-only text field is kept in step with the combo, so switching to read-only
            // mode shows the same region.
            jRegionTextField.setText(jRegionComboBox.getSelectedItem().toString());
        } else {
            getStyle().conditions.region = null;
            jRegionTextField.setText("");
        }
        
    }//GEN-LAST:event_jRegionComboBoxItemStateChanged

    private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCloseButtonActionPerformed
    {//GEN-HEADEREND:event_jCloseButtonActionPerformed
        // Closing only fires the event; nothing is written to the Style or the subtype, but edits
        // already applied to the bound Style stay in it.
        firePropertyChange("CLOSE_EVENT", false, true);
    }//GEN-LAST:event_jCloseButtonActionPerformed
    
    
    
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
 
    
    
    
    

    // <editor-fold defaultstate="collapsed" desc="WorldControl">
    
    @Override
    public RRObject getObject()
    {
        // The panel edits a Style rather than an RRObject, so it reports no object, and setObject
        // ignores its argument.
        return null;
    }

    @Override
    public final void setObject(RRObject object)
    {
    }

    /**
     * The display position given by the WorldControl host; the constructor never sets it, so it
     * stays null until setDisplayPosition is called.
     */
    private DisplayPosition dp;
    
    @Override
    public DisplayPosition getDisplayPosition()
    {
        return dp;
    }

    @Override
    public void setDisplayPosition(DisplayPosition displayPosition)
    {
        this.dp = displayPosition;
    }

    private WorldControlLayer worldControlLayer;
    
    @Override
    public WorldControlLayer getWorldControlLayer()
    {
        return worldControlLayer;
    }

    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer)
    {
        // Setting the same layer again returns early; setting a new layer only stores it and fires
        // no event.
        if(this.worldControlLayer==worldControlLayer) return;
            
        this.worldControlLayer = worldControlLayer;
    }
    
    /**
     * The preferred layer depth starts at -400 and stays there until setPreferredLayerDepth
     * changes it.
     */
    private int layer = -400;
    
    @Override
    public void setPreferredLayerDepth(int layer)
    {
        this.layer = layer;
    }

    @Override
    public int getPreferredLayerDepth()
    {
        return this.layer;
    }
    
    @Override
    public boolean getShouldBlockObjectSelections()
    {
        // The result is always true, so selecting objects on the map is blocked while this control
        // is shown.
        return true;
    }
    
    private boolean isActive = false;
    
    @Override
    public boolean isActive()
    {
        return isActive;
    }
    
    @Override
    public void setActive(boolean newValue)
    {
        boolean oldValue = isActive;
        isActive = newValue;
        // Component.firePropertyChange skips boolean values that are equal, so setting the same
        // state again notifies no one.
        firePropertyChange("ACTIVATION_EVENT", oldValue, newValue);
    }
    
    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener)
    {
        // Close listeners are registered under the same property name that both the close button
        // and Create fire.
        addPropertyChangeListener("CLOSE_EVENT", listener);
    }

    @Override
    public synchronized void removeCloseListener(PropertyChangeListener listener)
    {
        removePropertyChangeListener("CLOSE_EVENT", listener);
    }

    @Override
    public void addActivationListener(PropertyChangeListener listener)
    {
        addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    @Override
    public void removeActivationListener(PropertyChangeListener listener)
    {
        removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    public synchronized void addCreationListener(PropertyChangeListener listener) {
        // Creation listeners hear "Create", which only a successful Create fires.
        addPropertyChangeListener("Create", listener);
    }

    public synchronized void removeCreationListener(PropertyChangeListener listener) {
        removePropertyChangeListener("Create", listener);
    }
    
    
// </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Style Configuration"> 

    
   
    public RRObjectType getType()
    {
        // Returns null when no subtype is set, instead of failing.
        return subtype==null? null: subtype.getType();
    }
    
    private RRObjectSubType subtype = null;
    
    public RRObjectSubType getSubType()
    {
        return subtype;
    }

    public void setSubType(RRObjectSubType subtype)
    {
        // The subtype is stored before the label is updated; getSubType supplies the target that
        // Create adds the style to and writes to.
        this.subtype = subtype;
        if(subtype==null) {
            jTypeLabel.setText("");
            jTypeLabel.setIcon(null);
        } else {
            jTypeLabel.setText(subtype.getType().shortName()+" :: "+subtype.shortName());
            // When the subtype has no icon of its own, the icon of its parent type is used.
            jTypeLabel.setIcon(subtype.icon()==null? new ImageIcon(subtype.getType().icon()): new ImageIcon(subtype.icon()));
        }
    }
    
    /**
     * Starts as a new Style, so the constructor's setStyle call binds a non-null style.
     */
    private Style style = new Style();
    
    /**
     * Set by either date handler when parsing fails, and read by Create to stop before saving.
     */
    private boolean dateRejected = false;
            
    public Style getStyle()
    {
        return style;
    }
    
    /**
     * This method is final because the constructor calls it, and a subclass override would
     * otherwise run before the subclass was set up.
     */
    public final void setStyle(Style style)
    {
        // The style is assigned before the widgets are set, because selecting a combo item fires
        // the region handler, which writes into getStyle().
        this.style = style;
        // A null style clears every field and hands the pattern editor no data; the region handler
        // then returns early because no style is bound.
        if(style==null) {
            jRegionComboBox.setSelectedItem(null);
            jRegionTextField.setText("");
            jToDateTextField.setText("");
            jFromDateTextField.setText("");
            jPattern3DEditor.setData((Pattern3D) null);
        } else {
            // ensure there's a pattern3d ready to go:
            if(getStyle().pattern3d==null) getStyle().pattern3d = new Pattern3D();
            
            // Selecting the stored region fires the region handler, which writes that same region
            // back into the style and fills the region text field.
            jRegionComboBox.setSelectedItem(style.conditions.region==null? null: style.conditions.region);
            jRegionTextField.setText(style.conditions.region==null? "": style.conditions.region.name());
            // Dates are shown as year strings. Create parses the field text again, so the stored
            // date becomes whatever fromString2 makes of that year text.
            jToDateTextField.setText(style.conditions.toDate==null? "": style.conditions.toDate.toYearString());
            jFromDateTextField.setText(style.conditions.fromDate==null? "": style.conditions.fromDate.toYearString());
            
            jPattern3DEditor.setData(style.pattern3d);
        }
    }
    
    private void setEditable(boolean isEditable)
    {
        // The region text field and the combo swap places: the combo shows in edit mode, and the
        // text field shows in read-only mode.
        jRegionTextField.setEditable(isEditable);
        jRegionTextField.setVisible(!isEditable);
        jRegionComboBox.setVisible(isEditable);
        jToDateTextField.setEditable(isEditable);
        jFromDateTextField.setEditable(isEditable);
        jPattern3DEditor.setEditing(isEditable);
        // The Edit and Create buttons also swap, so only one of them shows at a time; every call
        // to this method in this class passes true.
        jEditButton.setVisible(!isEditable);
        jCreateButton.setVisible(isEditable);
    }

    private void initRegions()
    {
        DefaultComboBoxModel dlm = new DefaultComboBoxModel();
        
        // A blank first entry lets the user pick no region; the region handler maps this String to
        // a null region.
        dlm.addElement("");
        
        for(WorldRegion r: WorldRegion.values()) {
            dlm.addElement(r);
        }
        // Setting a new model replaces the placeholder model from initComponents.
        jRegionComboBox.setModel(dlm);
    }

    private boolean determineWhetherStylesCanBeAdded(RRObjectSubType subtype)
    {
        // Returns false when there is no subtype or when the current world is not editable, and
        // true otherwise.
        if(subtype==null) return false;
        if(!Directory.getCurrentWorld().isEditable()) return false;
        return true;
    }

 
 // </editor-fold>




    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler2;
    private javax.swing.JButton jCloseButton;
    private javax.swing.JPanel jControlPanel;
    private javax.swing.JButton jCreateButton;
    private javax.swing.JButton jEditButton;
    private javax.swing.JPanel jEditPanel;
    private javax.swing.JTextField jFromDateTextField;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    /**
     * Holds and edits the style's Pattern3D, and receives the display position set in the
     * constructor.
     */
    private org.cymetix.manager.object.edit.Pattern3DEditor jPattern3DEditor;
    /**
     * The combo's model holds the blank String followed by every WorldRegion from initRegions.
     */
    private javax.swing.JComboBox jRegionComboBox;
    private javax.swing.JTextField jRegionTextField;
    private javax.swing.JPanel jStyleMetaDataPanel;
    private javax.swing.JLabel jTimelineEstimatorLabel;
    private javax.swing.JLabel jTimelineEstimatorLabel1;
    private javax.swing.JLabel jTitleLabel;
    private javax.swing.JPanel jTitlebar;
    private javax.swing.JTextField jToDateTextField;
    private javax.swing.JLabel jTypeLabel;
    // End of variables declaration//GEN-END:variables




}
