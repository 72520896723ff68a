/*
 * Builds a Swing sidebar pane with three import routes: making a layer from a file, importing
 * factoids from a file, and importing factoids from a web service by type or by location. The
 * routes sit in white panels stacked in a GridBagLayout. The constructor calls initComponents to
 * build every component, then enables or disables the action buttons depending on whether the
 * current world is editable, and shows a warning when it is not. The file, by-type and by-location
 * handlers first let the world control layer check for an open editor and may stop there;
 * otherwise they open an importer as a Widebar or swap the sidebar pane. The file and by-type
 * routes then notify the close listener. The host sets the display position and registers close,
 * resize and edit listeners, and each kind of listener is held in a single field.
 */
package org.cymetix.manager.old;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import org.cymetix.kernal.Directory;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.sidebar.Sidebar;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarFullPane;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.Widebar;
import org.cymetix.manager.sidebar.action.SidebarActions;

/**
 * Its height is kept at or below the maximum height set in initComponents by formComponentResized,
 * and its clicks are consumed by formMouseClicked.
 */
public class ImportSidebar extends javax.swing.JPanel
implements SidebarFullPane, Sidebar.PartialHeightSidebar{

    /**
     * initComponents must run first, because every component field is null until it has built them
     * and the lines below read and change those fields.
     */
    public ImportSidebar(){
        initComponents();
        
        // Editability is read once, here; nothing else in the class reads it again, so a pane
        // built for a read-only world keeps its buttons disabled for its whole life.
        boolean isWorldEditable = Directory.getCurrentWorld().isEditable();
        jCreateLayerButton.setEnabled(isWorldEditable);
        jImportFileButton.setEnabled(isWorldEditable);
        jImportWebByTypeButton.setEnabled(isWorldEditable);
        jImportWebByLocationButton.setEnabled(isWorldEditable);
        // The label is hidden for editable worlds, so its placeholder text "Warning" from
        // initComponents is only replaced, and only ever seen, in the read-only case.
        jWarningLabel.setVisible(!isWorldEditable);
        if(!isWorldEditable){
            // The leading html body tag makes the JLabel render the text as HTML, which lets the
            // long message wrap to the sidebar width instead of being cut off on one line.
            jWarningLabel.setText("<html><body>This world is read only. Using the World menu above, create a new world with an editable timeline branched from the baseline world.");
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // A new GridBagConstraints is created before each add, so no setting such as fill, weight
        // or insets carries over from the previous component.
        java.awt.GridBagConstraints gridBagConstraints;

        jHeaderPanel = new javax.swing.JPanel();
        jNameLabel = new javax.swing.JLabel();
        jCloseButton = new javax.swing.JButton();
        jWarningLabel = new javax.swing.JLabel();
        jLayerPanel = new javax.swing.JPanel();
        jImportLabel2 = new javax.swing.JLabel();
        jLayerInputLabel = new javax.swing.JLabel();
        jLayerArrowLabel = new javax.swing.JLabel();
        jLayerOutputLabel = new javax.swing.JLabel();
        jCreateLayerButton = new javax.swing.JButton();
        // This spacer is 6 pixels high with a width that can stretch; it is added at row 51 of the
        // layer panel, below the button row and the info rows.
        filler4 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 6), new java.awt.Dimension(0, 6), new java.awt.Dimension(32767, 6));
        jImportPanel = new javax.swing.JPanel();
        jImportLabel = new javax.swing.JLabel();
        jLayerInputLabel1 = new javax.swing.JLabel();
        jLayerArrowLabel1 = new javax.swing.JLabel();
        jLayerOutputLabel1 = new javax.swing.JLabel();
        jImportFileButton = new javax.swing.JButton();
        filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 6), new java.awt.Dimension(0, 6), new java.awt.Dimension(32767, 6));
        jMoreInfoLabel2 = new javax.swing.JLabel();
        jAdvancedImportPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jImportLabel1 = new javax.swing.JLabel();
        jImportWebByTypeButton = new javax.swing.JButton();
        jImportWebByLocationButton = new javax.swing.JButton();
        jMoreInfoLabel1 = new javax.swing.JLabel();
        // This filler has zero preferred size but can grow vertically; at row 100 with weighty 1
        // it absorbs all spare height, which keeps the import panels packed at the top.
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));

        // A maximum height of 32767 leaves the height effectively unbounded, but
        // formComponentResized still uses this value as the cap when the pane is resized.
        setMaximumSize(new java.awt.Dimension(250, 32767));
        setMinimumSize(new java.awt.Dimension(200, 30));
        setPreferredSize(new java.awt.Dimension(300, 610));
        // Clicks on the pane's own background are routed to formMouseClicked, which consumes them.
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                formMouseClicked(evt);
            }
        });
        // Every resize goes through formComponentResized, which clamps the height to the maximum
        // size.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
        });
        setLayout(new java.awt.GridBagLayout());

        jHeaderPanel.setLayout(new java.awt.BorderLayout());

        jNameLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18)); // NOI18N
        jNameLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/069.png"))); // NOI18N
        jNameLabel.setText("Import New Objects");
        jNameLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
        jHeaderPanel.add(jNameLabel, java.awt.BorderLayout.LINE_START);

        jCloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Return to the search box.");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jCloseButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jCloseButton.setIconTextGap(0);
        jCloseButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jCloseButton.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        jCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        jHeaderPanel.add(jCloseButton, java.awt.BorderLayout.LINE_END);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Spanning both columns with weightx 1 makes the header take the full width, so the close
        // button at LINE_END sits at the right edge.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(jHeaderPanel, gridBagConstraints);

        jWarningLabel.setForeground(new java.awt.Color(153, 0, 51));
        jWarningLabel.setText("Warning");
        // Row 1 places the warning directly under the header; it has no fill, so it keeps its
        // preferred width.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        add(jWarningLabel, gridBagConstraints);

        jLayerPanel.setBackground(new java.awt.Color(255, 255, 255));
        jLayerPanel.setLayout(new java.awt.GridBagLayout());

        jImportLabel2.setFont(new java.awt.Font("Helvetica", 1, 12)); // NOI18N
        jImportLabel2.setForeground(new java.awt.Color(102, 102, 102));
        jImportLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/110.png"))); // NOI18N
        jImportLabel2.setText("CREATE A LAYER FROM A FILE:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // A gridwidth of 15 lets the title span columns 0 to 14, which covers the input, arrow and
        // output columns used by the rows below.
        gridBagConstraints.gridwidth = 15;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 8, 15, 8);
        jLayerPanel.add(jImportLabel2, gridBagConstraints);

        jLayerInputLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLayerInputLabel.setForeground(new java.awt.Color(102, 102, 102));
        jLayerInputLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/095.png"))); // NOI18N
        jLayerInputLabel.setText("<html><body>GeoJSON, GeoTIFF, CSV, GEDCOM, KML");
        jLayerInputLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLayerInputLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLayerInputLabel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // Weight 10 against 0.5 for the output label gives the input label most of the spare
        // width. For example, 21 spare pixels split as 20 to this column and 1 to column 10.
        gridBagConstraints.weightx = 10.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 15, 0, 0);
        jLayerPanel.add(jLayerInputLabel, gridBagConstraints);

        jLayerArrowLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLayerArrowLabel.setForeground(new java.awt.Color(102, 102, 102));
        jLayerArrowLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/113.png"))); // NOI18N
        jLayerArrowLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLayerArrowLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLayerArrowLabel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Columns 1 and 10 leave columns 2 to 9 empty; GridBagLayout gives empty columns no width,
        // so the arrow sits directly between input and output.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        jLayerPanel.add(jLayerArrowLabel, gridBagConstraints);

        jLayerOutputLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLayerOutputLabel.setForeground(new java.awt.Color(102, 102, 102));
        jLayerOutputLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLayerOutputLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/110.png"))); // NOI18N
        jLayerOutputLabel.setText("<html><body>Layer");
        jLayerOutputLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLayerOutputLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLayerOutputLabel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Column 10 places the output label at the right of the row, under which the Create button
        // is anchored in the same column.
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;
        jLayerPanel.add(jLayerOutputLabel, gridBagConstraints);

        jCreateLayerButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jCreateLayerButton.setText("Create");
        jCreateLayerButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreateLayerButton.setMargin(new java.awt.Insets(4, 4, 4, 4));
        jCreateLayerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCreateLayerButtonActionPerformed(evt);
            }
        });
        // Row 10 in column 10, anchored EAST, puts the button below the output label at the right
        // edge; ipadx 40 and ipady 6 enlarge it beyond its text size.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(4, 12, 4, 12);
        jLayerPanel.add(jCreateLayerButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 51;
        jLayerPanel.add(filler4, gridBagConstraints);

        // gridy is left at its default RELATIVE, so this panel is placed directly below the
        // component added before it. The order of the add calls, header, warning, then the three
        // panels, decides the vertical order.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLayerPanel, gridBagConstraints);

        // This panel repeats the layer panel's grid (title at row 1, input, arrow and output at
        // row 5, button at row 10, spacer at 51) and adds an info line at row 50.
        jImportPanel.setBackground(new java.awt.Color(255, 255, 255));
        jImportPanel.setLayout(new java.awt.GridBagLayout());

        jImportLabel.setFont(new java.awt.Font("Helvetica", 1, 12)); // NOI18N
        jImportLabel.setForeground(new java.awt.Color(102, 102, 102));
        jImportLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        jImportLabel.setText("IMPORT FACTOIDS FROM A FILE:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 15;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 8, 15, 8);
        jImportPanel.add(jImportLabel, gridBagConstraints);

        jLayerInputLabel1.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLayerInputLabel1.setForeground(new java.awt.Color(102, 102, 102));
        jLayerInputLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/095.png"))); // NOI18N
        jLayerInputLabel1.setText("<html><body>GeoJSON, CSV");
        jLayerInputLabel1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLayerInputLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLayerInputLabel1.setMaximumSize(new java.awt.Dimension(150, 100));
        // Unlike its counterpart in the layer panel, this input label has a fixed preferred size
        // of 130 by 50 and a maximum of 150 by 100, which limits how much it can grow.
        jLayerInputLabel1.setPreferredSize(new java.awt.Dimension(130, 50));
        jLayerInputLabel1.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 10.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 15, 0, 0);
        jImportPanel.add(jLayerInputLabel1, gridBagConstraints);

        jLayerArrowLabel1.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLayerArrowLabel1.setForeground(new java.awt.Color(102, 102, 102));
        jLayerArrowLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/113.png"))); // NOI18N
        jLayerArrowLabel1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLayerArrowLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLayerArrowLabel1.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        jImportPanel.add(jLayerArrowLabel1, gridBagConstraints);

        jLayerOutputLabel1.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLayerOutputLabel1.setForeground(new java.awt.Color(102, 102, 102));
        jLayerOutputLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLayerOutputLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        jLayerOutputLabel1.setText("<html><body>Factoids");
        jLayerOutputLabel1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLayerOutputLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLayerOutputLabel1.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // ipadx 75 widens the factoids output label by 75 pixels beyond its preferred width, which
        // pushes the arrow and input label further left.
        gridBagConstraints.ipadx = 75;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;
        jImportPanel.add(jLayerOutputLabel1, gridBagConstraints);

        jImportFileButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jImportFileButton.setText("Import");
        jImportFileButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jImportFileButton.setMargin(new java.awt.Insets(4, 4, 4, 4));
        jImportFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jImportFileButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(4, 12, 4, 12);
        jImportPanel.add(jImportFileButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 51;
        jImportPanel.add(filler3, gridBagConstraints);

        jMoreInfoLabel2.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jMoreInfoLabel2.setForeground(new java.awt.Color(102, 102, 102));
        jMoreInfoLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png"))); // NOI18N
        jMoreInfoLabel2.setText("<html><body>Factoids are Running Reality's native format for making world edits.");
        jMoreInfoLabel2.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Row 50 places the info line between the button row (10) and the spacer row (51),
        // spanning the same 15 columns as the title.
        gridBagConstraints.gridy = 50;
        gridBagConstraints.gridwidth = 15;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 15, 10, 5);
        jImportPanel.add(jMoreInfoLabel2, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jImportPanel, gridBagConstraints);

        jAdvancedImportPanel.setBackground(new java.awt.Color(255, 255, 255));
        jAdvancedImportPanel.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
        jLabel1.setForeground(new java.awt.Color(204, 153, 0));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel1.setText("ADVANCED FEATURES");
        gridBagConstraints = new java.awt.GridBagConstraints();
        // With gridx at its default, this heading goes on row 1 below the web-service title at row
        // 0. It fills horizontally, and its right text alignment makes it appear at the right
        // edge.
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 10);
        jAdvancedImportPanel.add(jLabel1, gridBagConstraints);

        jImportLabel1.setFont(new java.awt.Font("Helvetica", 1, 12)); // NOI18N
        jImportLabel1.setForeground(new java.awt.Color(102, 102, 102));
        jImportLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        jImportLabel1.setText("IMPORT FACTOIDS FROM A WEB SERVICE:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 8, 15, 8);
        jAdvancedImportPanel.add(jImportLabel1, gridBagConstraints);

        jImportWebByTypeButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jImportWebByTypeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/227.png"))); // NOI18N
        jImportWebByTypeButton.setText("Import by type...");
        jImportWebByTypeButton.setHorizontalAlignment(javax.swing.SwingConstants.LEADING);
        jImportWebByTypeButton.setMargin(new java.awt.Insets(4, 12, 4, 4));
        jImportWebByTypeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jImportWebByTypeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The two web-service buttons fill rows 2 and 3 across two columns with weightx 1, so they
        // stretch to the panel width with 12-pixel side insets.
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(4, 12, 4, 12);
        jAdvancedImportPanel.add(jImportWebByTypeButton, gridBagConstraints);

        jImportWebByLocationButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jImportWebByLocationButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/226.png"))); // NOI18N
        jImportWebByLocationButton.setText("Import by location...");
        jImportWebByLocationButton.setHorizontalAlignment(javax.swing.SwingConstants.LEADING);
        jImportWebByLocationButton.setMargin(new java.awt.Insets(4, 12, 4, 4));
        jImportWebByLocationButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jImportWebByLocationButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(4, 12, 4, 12);
        jAdvancedImportPanel.add(jImportWebByLocationButton, gridBagConstraints);

        jMoreInfoLabel1.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jMoreInfoLabel1.setForeground(new java.awt.Color(102, 102, 102));
        jMoreInfoLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png"))); // NOI18N
        jMoreInfoLabel1.setText("<html><body>Import historical objects found at sites like Wikipedia and OpenStreetMap.");
        jMoreInfoLabel1.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Row 9 puts the explanatory text below both buttons; gridwidth 5 exceeds the two columns
        // the buttons use.
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 15, 10, 5);
        jAdvancedImportPanel.add(jMoreInfoLabel1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jAdvancedImportPanel, gridBagConstraints);

        // Row 100 is well past every row used above, so the stretching filler is always the last
        // row of the pane.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 100;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        add(filler1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Mouse events on the child buttons go to the buttons themselves, so only clicks on the pane's
     * background or on components without their own mouse listeners reach this handler.
     */
    private void formMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
        evt.consume(); //prevent mouse click from propagating up
    }//GEN-LAST:event_formMouseClicked

    private void formComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
        // The height is capped at the maximum size. With the 32767 cap set in initComponents, a
        // resize to 610 leaves h at 610 and does nothing; only a height above 32767 is cut back.
        int h = Math.min(getHeight(), getMaximumSize().height);
        if(h != getHeight()){
            // setBounds fires componentResized again, but the height then equals h, so the second
            // call does nothing and no loop forms.
            setBounds(getX(), getY(), getWidth(), h);
            revalidate();
            repaint();
        }
    }//GEN-LAST:event_formComponentResized

    /**
     * The close request is sent as an ActionEvent with this pane as source, id 0 and command
     * "Close"; with no listener registered the click has no effect.
     */
    private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCloseButtonActionPerformed
        if(closeListener != null){
            closeListener.actionPerformed(new ActionEvent(
                this, 0, "Close"));
        }
    }//GEN-LAST:event_jCloseButtonActionPerformed

    /**
     * Opens the by-type web importer. The && short-circuits, so the user is only prompted when an
     * editing control is blocking, and an answer of 2 abandons the action.
     */
    private void jImportWebByTypeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jImportWebByTypeButtonActionPerformed
        // prompt user if popup editor is open
        if((ApplicationFrame.getApplicationFrame().getWorldControlLayer().isThereAnEditingBlockingControl()) &&
            (ApplicationFrame.getApplicationFrame().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor() ==
            2)){
            return;
        }
        
        // The importer is built with no Source argument, wrapped in a Widebar and added as a world
        // control through the display's world control layer.
        ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().addWorldControl(new Widebar(
                new org.cymetix.manager.object.create.ObjectImporter_Old()));
        
        // Close sidebar
        if(closeListener != null){
            // The close request is sent only after the importer has been added, so the host
            // replaces this pane once the new control exists.
            closeListener.actionPerformed(new ActionEvent(
                this, 0, "Close"));
        }
    }//GEN-LAST:event_jImportWebByTypeButtonActionPerformed

    /**
     * Opens the file importer, after the same open-editor check as the by-type handler.
     */
    private void jImportFileButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jImportFileButtonActionPerformed
        // prompt user if popup editor is open
        if((ApplicationFrame.getApplicationFrame().getWorldControlLayer().isThereAnEditingBlockingControl()) &&
            (ApplicationFrame.getApplicationFrame().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor() ==
            2)){
            return;
        }
        
        // The importer's Source starts at the user path; if anything in this construction throws
        // an IOException, the catch builds the importer again with the suggested user path. An
        // IOException thrown there is not caught and leaves this handler, so the close listener is
        // not notified.
        try{
            ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(new Widebar(
                new org.cymetix.manager.object.create.ObjectImporter_Old(
                    new org.cymetix.kernal.io.Source(org.cymetix.kernal.io.IOUtilities.getUserPath()))));
        }catch(IOException ex){
            // fall back to the suggested user path
            ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(new Widebar(
                new org.cymetix.manager.object.create.ObjectImporter_Old(
                    new org.cymetix.kernal.io.Source(org.cymetix.kernal.io.IOUtilities.getSuggestedUserPath()))));
        }
        
        // Close sidebar
        if(closeListener != null){
            closeListener.actionPerformed(new ActionEvent(
                this, 0, "Close"));
        }
    }//GEN-LAST:event_jImportFileButtonActionPerformed

    /**
     * Same open-editor check and abandon rule as the other import handlers.
     */
    private void jImportWebByLocationButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jImportWebByLocationButtonActionPerformed
        // prompt user if popup editor is open
        if((ApplicationFrame.getApplicationFrame().getWorldControlLayer().isThereAnEditingBlockingControl()) &&
            (ApplicationFrame.getApplicationFrame().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor() ==
            2)){
            return;
        }
        
        // Unlike the other two routes, this one replaces the sidebar's pane with the by-location
        // importer through SidebarActions and sends no close request.
        SidebarActions.getSidebar().setSidebarPane(
            new org.cymetix.manager.object.create.ObjectImporterByLocation());
    }//GEN-LAST:event_jImportWebByLocationButtonActionPerformed

    private void jCreateLayerButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCreateLayerButtonActionPerformed
        
    }//GEN-LAST:event_jCreateLayerButtonActionPerformed


    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler3;
    private javax.swing.Box.Filler filler4;
    private javax.swing.JPanel jAdvancedImportPanel;
    private javax.swing.JButton jCloseButton;
    private javax.swing.JButton jCreateLayerButton;
    private javax.swing.JPanel jHeaderPanel;
    private javax.swing.JButton jImportFileButton;
    private javax.swing.JLabel jImportLabel;
    private javax.swing.JLabel jImportLabel1;
    private javax.swing.JLabel jImportLabel2;
    private javax.swing.JPanel jImportPanel;
    private javax.swing.JButton jImportWebByLocationButton;
    private javax.swing.JButton jImportWebByTypeButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLayerArrowLabel;
    private javax.swing.JLabel jLayerArrowLabel1;
    private javax.swing.JLabel jLayerInputLabel;
    private javax.swing.JLabel jLayerInputLabel1;
    private javax.swing.JLabel jLayerOutputLabel;
    private javax.swing.JLabel jLayerOutputLabel1;
    private javax.swing.JPanel jLayerPanel;
    private javax.swing.JLabel jMoreInfoLabel1;
    private javax.swing.JLabel jMoreInfoLabel2;
    private javax.swing.JLabel jNameLabel;
    private javax.swing.JLabel jWarningLabel;
    // End of variables declaration//GEN-END:variables

    private DisplayPosition dp = null;
    /**
     * Returns null until the host calls setDisplayPosition.
     */
    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    /**
     * Replaces the stored position; no listener is notified of the change.
     */
    @Override
    public void setDisplayPosition(DisplayPosition displayPosition) {
        DisplayPosition olddp = dp;
        dp = displayPosition;
    }

    /**
     * Holds at most one close listener; the close button and the file and by-type import handlers
     * all report through it.
     */
    private ActionListener closeListener = null;
    @Override
    public void addCloseListener(ActionListener listener) {
        // Adding replaces any earlier listener rather than keeping both.
        closeListener = listener;
    }

    @Override
    public void removeCloseListener(ActionListener listener) {
        // Clears the stored listener whichever listener is passed in.
        closeListener = null;
    }

    /**
     * Holds at most one resize listener, replaced on add and cleared on remove in the same way as
     * the close listener.
     */
    private ActionListener resizeListener = null;
    @Override
    public void addResizeListener(ActionListener listener) {
        resizeListener = listener;
    }

    @Override
    public void removeResizeListener(ActionListener listener) {
        resizeListener = null;
    }

    /**
     * The listener that editRelayListener forwards edit events to.
     */
    private SidebarListener editListener = null;
    @Override
    public void addEditListener(SidebarListener listener) {
        // Replaces any earlier edit listener.
        editListener = listener;
    }

    @Override
    public void removeEditListener(SidebarListener listener) {
        editListener = null;
    }

    /**
     * Always false, so this pane never asks the host to block object selections while it is shown.
     */
    @Override
    public boolean getShouldBlockObjectSelections(){
        return false;
    }
    
    /**
     * Looks up editListener when each event arrives rather than capturing it at construction, so a
     * listener added or replaced later receives the events forwarded after that.
     */
    private final SidebarListener editRelayListener = new SidebarListener(){

        @Override
        public void actionPerformed(SidebarEvent e) {
            editListener.actionPerformed(e);
        }
        
    };
}
