package org.cymetix.manager;

import javax.swing.JFrame;

/**
 * The main application window. It holds a map display with a transparent layer of widgets on top
 * (timeline, 2D/3D switch, zoom, compass), a selection strip along the bottom, and the full menu
 * bar.
 */
public class ApplicationFrame extends JFrame {
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.ButtonGroup buttonGroup3;
    private javax.swing.ButtonGroup buttonGroup4;
    private javax.swing.ButtonGroup buttonGroup5;
    private javax.swing.ButtonGroup buttonGroup6;
    private javax.swing.ButtonGroup buttonGroup7;
    private javax.swing.JMenuItem jAddDataSourceMenuItem;
    private javax.swing.JMenuItem jAddLayerMenuItem;
    private javax.swing.JMenuItem jAddOSMLayerMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowCandidatesCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfCitiesCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfGeographyCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfNationsCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfNeighborhoodsCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfProvincesCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfRoadsCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowWikiContentCheckBoxMenuItem;
    private javax.swing.JMenuItem jCachedSynopsisGeneratorMenuItem;
    private javax.swing.JMenuItem jCheckSpecificSubmissionsMenuItem;
    private javax.swing.JMenuItem jCitationListMenuItem;
    private javax.swing.JMenuItem jCitationListMenuItem1;
    private javax.swing.JMenuItem jCloseWorldMenuItem;
    private javax.swing.JLabel jCompass;
    private javax.swing.JPanel jCompassPanel;
    private javax.swing.JMenuItem jCopyMenuItem;
    private javax.swing.JMenuItem jCreateObjectMenuItem;
    private javax.swing.JMenuItem jCustomizeTypeVisibilityMenuItem;
    private javax.swing.JMenuItem jCutMenuItem;
    private javax.swing.JMenuItem jDeploy2ServerMenuItem;
    private javax.swing.JMenuItem jDeployOnScreen2ServerMenuItem;
    private javax.swing.JMenuItem jDeploySelection2ServerMenuItem;
    private javax.swing.JMenuItem jDialogCreatorMenuItem;
    private javax.swing.JLayeredPane jDisplayLayeredPane;
    private javax.swing.JMenu jDisplayMenu;
    private javax.swing.JButton jDisplayModeButton;
    private javax.swing.JMenu jEditMenu;
    private javax.swing.JMenuItem jEmbeddingVectorTestMenuItem;
    private javax.swing.JMenu jEngineMenu;
    private javax.swing.JMenuItem jExportImageToFileMenuItem;
    private javax.swing.JMenuItem jExportMovieToFileMenuItem;
    private javax.swing.JMenuItem jExportWorldMenuItem;
    private javax.swing.JCheckBoxMenuItem jFillTerritoriesCheckBoxMenuItem;
    private javax.swing.JMenuItem jGotoAboutMenu;
    private javax.swing.JMenuItem jGotoDocumentationMenu;
    private javax.swing.JMenuItem jGotoHowToEditMenu;
    private javax.swing.JMenuItem jGotoProjectsMenu;
    private javax.swing.JMenuItem jGotoStyleGuideMenu;
    private javax.swing.JMenuItem jGotoTroubleshootingMenu;
    private javax.swing.JMenuItem jHeaderMenuItem;
    private javax.swing.JMenuItem jHeaderMenuItem1;
    private javax.swing.JMenuItem jHeaderMenuItem2;
    private javax.swing.JMenuItem jHeaderMenuItem3;
    private javax.swing.JMenuItem jHeaderMenuItem5;
    private javax.swing.JMenuItem jHeaderMenuItem6;
    private javax.swing.JMenuItem jHeaderMenuItem7;
    private javax.swing.JMenuItem jHeaderMenuItem8;
    private javax.swing.JMenu jHelpMenu;
    private javax.swing.JMenuItem jImportMenuItem;
    private javax.swing.JLabel jLatitudeLabel;
    private javax.swing.JLayeredPane jLayeredPane;
    private javax.swing.JLabel jLongitudeLabel;
    private javax.swing.JMenuItem jMemoryCheckMenuItem;
    private javax.swing.JMenu jMenu5;
    private javax.swing.JMenu jMenu7;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JPanel jModePanel;
    private javax.swing.JMenuItem jNewWorldMenuItem;
    private javax.swing.JMenuItem jOpenFolderMenuItem;
    private javax.swing.JMenuItem jOpenProjectFileMenuItem;
    private javax.swing.JMenuItem jOpenWorldFromLocalFileMenuItem;
    private javax.swing.JMenuItem jPasteMenuItem;
    private javax.swing.JMenuItem jPersonCreatorMenuItem;
    private javax.swing.JMenuItem jPreferencesMenuItem;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem1;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem2;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem3;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem4;
    private javax.swing.JMenu jRecentProjectFilesMenu;
    private javax.swing.JMenu jRecentWorldsMenu;
    private javax.swing.JMenuItem jReconstructMenuItem;
    private javax.swing.JMenuItem jReloadMenuItem;
    private javax.swing.JMenu jRenderMenu;
    private javax.swing.JMenuItem jReviewSpecificSubmissionMenuItem;
    private javax.swing.JCheckBoxMenuItem jRoadsAsNaturalCheckBoxMenuItem;
    private javax.swing.JMenuItem jSaveBinaryMenuItem;

    /**
     * Builds every child component, sets up layout and listeners, and assembles the menus, ending
     * with pack. Each listener only forwards its event to a handler method of this class. A
     * missing icon resource makes this method throw before the frame is complete.
     */
    private void initComponents() {
        this.buttonGroup1 = new javax.swing.ButtonGroup();
        this.buttonGroup2 = new javax.swing.ButtonGroup();
        this.buttonGroup3 = new javax.swing.ButtonGroup();
        this.buttonGroup4 = new javax.swing.ButtonGroup();
        this.buttonGroup5 = new javax.swing.ButtonGroup();
        this.buttonGroup6 = new javax.swing.ButtonGroup();
        this.buttonGroup7 = new javax.swing.ButtonGroup();
        this.jLayeredPane = new javax.swing.JLayeredPane();
        this.jWidgetLayerPanel = new javax.swing.JPanel();
        this.jTimelinePanel = new javax.swing.JPanel();
        this.jWorldTimelineManager = new org.cymetix.manager.WorldTimelineManager();
        this.jSpacerPanel = new javax.swing.JPanel();
        this.jModePanel = new javax.swing.JPanel();
        this.jDisplayModeButton = new javax.swing.JButton();
        this.jCompassPanel = new javax.swing.JPanel();
        this.jLongitudeLabel = new javax.swing.JLabel();
        this.jLatitudeLabel = new javax.swing.JLabel();
        this.jCompass = new javax.swing.JLabel();
        this.jZoomPanel = new javax.swing.JPanel();
        this.jZoomLabel = new javax.swing.JLabel();
        this.jZoomSlider = new javax.swing.JSlider();
        this.jZoomInButton = new javax.swing.JButton();
        this.jZoomOutButton = new javax.swing.JButton();
        this.jDisplayLayeredPane = new javax.swing.JLayeredPane();
        this.jWorldSelectionManager = new org.cymetix.manager.SelectionManager();
        this.jMenuBar1 = new javax.swing.JMenuBar();
        this.jWorldMenu = new javax.swing.JMenu();
        this.jNewWorldMenuItem = new javax.swing.JMenuItem();
        this.jOpenWorldFromLocalFileMenuItem = new javax.swing.JMenuItem();
        this.jSaveWorldMenuItem = new javax.swing.JMenuItem();
        this.jCloseWorldMenuItem = new javax.swing.JMenuItem();
        this.jRecentWorldsMenu = new javax.swing.JMenu();
        this.jSubscribedProjectsMenu = new javax.swing.JMenu();
        this.jShowProjectsMenuItem = new javax.swing.JMenuItem();
        this.jSeparator11 = new javax.swing.JPopupMenu.Separator();
        this.jAddDataSourceMenuItem = new javax.swing.JMenuItem();
        this.jSeparator18 = new javax.swing.JPopupMenu.Separator();
        this.jExportWorldMenuItem = new javax.swing.JMenuItem();
        this.jSeparator19 = new javax.swing.JPopupMenu.Separator();
        this.jOpenProjectFileMenuItem = new javax.swing.JMenuItem();
        this.jRecentProjectFilesMenu = new javax.swing.JMenu();
        this.jSeparator10 = new javax.swing.JPopupMenu.Separator();
        this.jHeaderMenuItem7 = new javax.swing.JMenuItem();
        this.jShowMyFactoidsMenuItem = new javax.swing.JMenuItem();
        this.jSubTypeListMenuItem = new javax.swing.JMenuItem();
        this.jCitationListMenuItem = new javax.swing.JMenuItem();
        this.jSeparator12 = new javax.swing.JPopupMenu.Separator();
        this.jOpenFolderMenuItem = new javax.swing.JMenuItem();
        this.jEditMenu = new javax.swing.JMenu();
        this.jCutMenuItem = new javax.swing.JMenuItem();
        this.jCopyMenuItem = new javax.swing.JMenuItem();
        this.jPasteMenuItem = new javax.swing.JMenuItem();
        this.jSeparator13 = new javax.swing.JPopupMenu.Separator();
        this.jCreateObjectMenuItem = new javax.swing.JMenuItem();
        this.jImportMenuItem = new javax.swing.JMenuItem();
        this.jSeparator9 = new javax.swing.JPopupMenu.Separator();
        this.jShareContributionsMenuItem = new javax.swing.JMenuItem();
        this.jSeparator8 = new javax.swing.JPopupMenu.Separator();
        this.jEngineMenu = new javax.swing.JMenu();
        this.jSeparator24 = new javax.swing.JPopupMenu.Separator();
        this.jReloadMenuItem = new javax.swing.JMenuItem();
        this.jSeparator5 = new javax.swing.JPopupMenu.Separator();
        this.jReconstructMenuItem = new javax.swing.JMenuItem();
        this.jSaveBinaryMenuItem = new javax.swing.JMenuItem();
        this.jShowReconstructLogMenuItem = new javax.swing.JMenuItem();
        this.jSeparator15 = new javax.swing.JPopupMenu.Separator();
        this.jDeploy2ServerMenuItem = new javax.swing.JMenuItem();
        this.jDeploySelection2ServerMenuItem = new javax.swing.JMenuItem();
        this.jDeployOnScreen2ServerMenuItem = new javax.swing.JMenuItem();
        this.jSeparator6 = new javax.swing.JPopupMenu.Separator();
        this.jSyncSubmissionStatusMenuItem = new javax.swing.JMenuItem();
        this.jCheckSpecificSubmissionsMenuItem = new javax.swing.JMenuItem();
        this.jReviewSpecificSubmissionMenuItem = new javax.swing.JMenuItem();
        this.jToolsMenu = new javax.swing.JMenu();
        this.jVisibilityPredictorMenuItem = new javax.swing.JMenuItem();
        this.jCachedSynopsisGeneratorMenuItem = new javax.swing.JMenuItem();
        this.jPersonCreatorMenuItem = new javax.swing.JMenuItem();
        this.jDialogCreatorMenuItem = new javax.swing.JMenuItem();
        this.jTile3DCreatorMenuItem = new javax.swing.JMenuItem();
        this.jMemoryCheckMenuItem = new javax.swing.JMenuItem();
        this.jEmbeddingVectorTestMenuItem = new javax.swing.JMenuItem();
        this.jSeparator28 = new javax.swing.JPopupMenu.Separator();
        this.jPreferencesMenuItem = new javax.swing.JMenuItem();
        this.jDisplayMenu = new javax.swing.JMenu();
        this.jHeaderMenuItem5 = new javax.swing.JMenuItem();
        this.jShowGridOverlayMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAddLayerMenuItem = new javax.swing.JMenuItem();
        this.jAddOSMLayerMenuItem = new javax.swing.JMenuItem();
        this.jSeparator14 = new javax.swing.JPopupMenu.Separator();
        this.jHeaderMenuItem6 = new javax.swing.JMenuItem();
        this.jRenderMenu = new javax.swing.JMenu();
        this.jRadioButtonMenuItem1 = new javax.swing.JRadioButtonMenuItem();
        this.jRadioButtonMenuItem2 = new javax.swing.JRadioButtonMenuItem();
        this.jRadioButtonMenuItem3 = new javax.swing.JRadioButtonMenuItem();
        this.jRadioButtonMenuItem4 = new javax.swing.JRadioButtonMenuItem();
        this.jSeparator23 = new javax.swing.JPopupMenu.Separator();
        this.jUseHiDPICheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShowLabelsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShowAnimationsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jFillTerritoriesCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jRoadsAsNaturalCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jSelectionMenu = new javax.swing.JMenu();
        this.jHeaderMenuItem3 = new javax.swing.JMenuItem();
        this.jAllowWikiContentCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowCandidatesCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jSeparator21 = new javax.swing.JPopupMenu.Separator();
        this.jHeaderMenuItem8 = new javax.swing.JMenuItem();
        this.jAllowSelectionOfGeographyCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowSelectionOfNationsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowSelectionOfCitiesCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowSelectionOfProvincesCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowSelectionOfNeighborhoodsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowSelectionOfRoadsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jSeparator25 = new javax.swing.JPopupMenu.Separator();
        this.jHeaderMenuItem = new javax.swing.JMenuItem();
        this.jMenu5 = new javax.swing.JMenu();
        this.jHeaderMenuItem2 = new javax.swing.JMenuItem();
        this.jShowPeopleCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShowBuildingsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jCustomizeTypeVisibilityMenuItem = new javax.swing.JMenuItem();
        this.jMenu7 = new javax.swing.JMenu();
        this.jHeaderMenuItem1 = new javax.swing.JMenuItem();
        this.jShowVirtualStreetsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShowVirtualBuildingsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShowArmySoldiersCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShareMenu = new javax.swing.JMenu();
        this.jShareHeader1MenuItem = new javax.swing.JMenuItem();
        this.jShareLocationToWebsiteMenuItem = new javax.swing.JMenuItem();
        this.jShareLocationToClipboardMenuItem = new javax.swing.JMenuItem();
        this.jShareImageToClipboardMenuItem = new javax.swing.JMenuItem();
        this.jExportImageToFileMenuItem = new javax.swing.JMenuItem();
        this.jExportMovieToFileMenuItem = new javax.swing.JMenuItem();
        this.jSeparator17 = new javax.swing.JPopupMenu.Separator();
        this.jShareHeader1MenuItem1 = new javax.swing.JMenuItem();
        this.jSuggestLocationAsHighlightMenuItem = new javax.swing.JMenuItem();
        this.jSuggestLocationAsEditMenuItem = new javax.swing.JMenuItem();
        this.jSpacer2Menu = new javax.swing.JMenu();
        this.jHelpMenu = new javax.swing.JMenu();
        this.jGotoAboutMenu = new javax.swing.JMenuItem();
        this.jSeparator3 = new javax.swing.JPopupMenu.Separator();
        this.jGotoDocumentationMenu = new javax.swing.JMenuItem();
        this.jGotoHowToEditMenu = new javax.swing.JMenuItem();
        this.jGotoStyleGuideMenu = new javax.swing.JMenuItem();
        this.jSeparator20 = new javax.swing.JPopupMenu.Separator();
        this.jShowTipsMenu = new javax.swing.JMenuItem();
        this.jGotoTroubleshootingMenu = new javax.swing.JMenuItem();
        this.jShowLogsMenuItem = new javax.swing.JMenuItem();
        this.jSeparator2 = new javax.swing.JPopupMenu.Separator();
        this.jGotoProjectsMenu = new javax.swing.JMenuItem();
        this.jSeparator16 = new javax.swing.JPopupMenu.Separator();
        this.jSubTypeListMenuItem1 = new javax.swing.JMenuItem();
        this.jCitationListMenuItem1 = new javax.swing.JMenuItem();

        // Closing the window does nothing by itself. The frame stays open unless formWindowClosing
        // disposes it or ends the program, so any shutdown or save-before-exit step has to live in
        // that handler. Switching to DISPOSE_ON_CLOSE or EXIT_ON_CLOSE would close the window even
        // when the handler tries to keep it open.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setTitle("Running Reality");
        // The frame cannot be resized below 800x600. pack and the widget grid are both bounded by
        // this size.
        this.setMinimumSize(new java.awt.Dimension(800, 600));
        this.setName("ApplicationFrame");
        // The frame's content is placed in a layered pane with fixed bounds, so a resize changes
        // nothing inside it unless formComponentResized acts on the event.
        this.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                ApplicationFrame.this.formComponentResized(evt);
            }
        });
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                ApplicationFrame.this.formWindowClosing(evt);
            }
        });
        // A KeyListener on the frame fires only while the frame itself holds keyboard focus. Keys
        // typed while a child component such as the zoom slider has focus never reach these
        // handlers. keyTyped delivers characters, and keyReleased delivers key codes on release.
        this.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                ApplicationFrame.this.formKeyReleased(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                ApplicationFrame.this.formKeyTyped(evt);
            }
        });
        // Every panel on the widget layer is made non-opaque, so the map on the lower layer shows
        // through around the widgets. Making any of them opaque would paint its background over
        // the map.
        this.jWidgetLayerPanel.setOpaque(false);
        this.jWidgetLayerPanel.setLayout(new java.awt.GridBagLayout());
        // While opaque is false Swing does not fill this black background. The colour shows only
        // if the panel is later made opaque.
        this.jTimelinePanel.setBackground(new java.awt.Color(0, 0, 0));
        this.jTimelinePanel.setOpaque(false);
        this.jTimelinePanel.setLayout(new java.awt.GridBagLayout());
        // The timeline manager fills the timeline panel across 12 columns with weightx 1. Any
        // extra width goes to it, while its height stays at its preferred height because weighty
        // is 0.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 12;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        this.jTimelinePanel.add(this.jWorldTimelineManager, gridBagConstraints);

        // The timeline panel takes row 0 across all 12 columns of the widget grid, so it runs
        // along the top above the right-hand widgets. Row 1 holds no component and therefore
        // collapses to zero height.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 12;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        this.jWidgetLayerPanel.add(this.jTimelinePanel, gridBagConstraints);

        this.jSpacerPanel.setEnabled(false);
        this.jSpacerPanel.setFocusable(false);
        this.jSpacerPanel.setOpaque(false);
        // The spacer fills columns 0 to 8 and rows 2 to 10, and its weight of 5 in both directions
        // takes most of the spare space. That pushes the mode button, zoom panel and compass
        // against the right edge. Its gridwidth and gridheight are what give the widget grid its
        // 12 columns and its rows, so shrinking them changes where the right-hand widgets end up.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 9;
        gridBagConstraints.gridheight = 9;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 5.0;
        gridBagConstraints.weighty = 5.0;
        this.jWidgetLayerPanel.add(this.jSpacerPanel, gridBagConstraints);

        // PAGE_AXIS stacks the panel's children top to bottom. The panel holds only the mode
        // button.
        this.jModePanel.setLayout(new javax.swing.BoxLayout(this.jModePanel, javax.swing.BoxLayout.PAGE_AXIS));

        // Style 1 is Font.BOLD, and the 0 used elsewhere is Font.PLAIN. When a named family is not
        // installed, Java falls back to the Dialog logical font, so the look differs between
        // platforms.
        this.jDisplayModeButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        this.jDisplayModeButton.setText("3D");
        this.jDisplayModeButton.setToolTipText("Switch between 2D and 3D display mode.");
        this.jDisplayModeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        // The minimum, preferred and maximum sizes are all 36x36, so BoxLayout cannot stretch or
        // squeeze the button whatever its text is.
        this.jDisplayModeButton.setMaximumSize(new java.awt.Dimension(36, 36));
        this.jDisplayModeButton.setMinimumSize(new java.awt.Dimension(36, 36));
        this.jDisplayModeButton.setPreferredSize(new java.awt.Dimension(36, 36));
        this.jDisplayModeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jDisplayModeButtonActionPerformed(evt);
            }
        });
        this.jModePanel.add(this.jDisplayModeButton);

        // The mode button panel is in column 11, row 2, just above the zoom panel in row 3. The
        // 18-pixel top inset and 8-pixel right inset keep it clear of the timeline row and the
        // frame edge.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 11;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(18, 0, 0, 8);
        this.jWidgetLayerPanel.add(this.jModePanel, gridBagConstraints);

        this.jCompassPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.jCompassPanel.setMinimumSize(new java.awt.Dimension(102, 102));
        this.jCompassPanel.setOpaque(false);
        this.jCompassPanel.setPreferredSize(new java.awt.Dimension(105, 105));
        // With a null layout each child keeps exactly the bounds set after it is added. The
        // longitude and latitude labels (20,30 and 20,50, each 60x20) lie inside the compass image
        // at 1,1 sized 102x102, so all three overlap on purpose.
        this.jCompassPanel.setLayout(null);

        this.jLongitudeLabel.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        this.jLongitudeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.jLongitudeLabel.setText("-75lon");
        this.jLongitudeLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        this.jLongitudeLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                ApplicationFrame.this.jLongitudeLabelMouseClicked(evt);
            }
        });
        // Swing paints children in reverse order of addition, so the labels added before the
        // compass image are drawn on top of it. The labels also have their own mouse listeners, so
        // a click inside a label's rectangle goes to that label and not to the compass. Adding the
        // compass first would hide both labels behind the image.
        this.jCompassPanel.add(this.jLongitudeLabel);
        this.jLongitudeLabel.setBounds(20, 30, 60, 20);

        this.jLatitudeLabel.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        this.jLatitudeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.jLatitudeLabel.setText("+45lat");
        this.jLatitudeLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        this.jLatitudeLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                ApplicationFrame.this.jLatitudeLabelMouseClicked(evt);
            }
        });
        this.jCompassPanel.add(this.jLatitudeLabel);
        this.jLatitudeLabel.setBounds(20, 50, 60, 20);

        // getResource returns null when the path is not on the classpath, and new ImageIcon with a
        // null URL throws. A missing or renamed icon file therefore aborts initComponents and the
        // frame is never built. The leading slash makes the path absolute from the classpath root,
        // not relative to this class's package.
        this.jCompass.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/Compass.png"))); // NOI18N
        this.jCompass.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.jCompass.setFocusable(false);
        // For a click, mousePressed and mouseReleased both run before mouseClicked. mouseClicked
        // is not delivered when the mouse moves between press and release, so press and release
        // see drags that the click handler never does.
        this.jCompass.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                ApplicationFrame.this.jCompassMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                ApplicationFrame.this.jCompassMouseReleased(evt);
            }
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                ApplicationFrame.this.jCompassMouseClicked(evt);
            }
        });
        this.jCompassPanel.add(this.jCompass);
        // The image spans x and y from 1 to 103, inside the 1-pixel empty border. The preferred
        // panel size of 105 leaves room for it. At the 102x102 minimum the right and bottom edges
        // can be cut off.
        this.jCompass.setBounds(1, 1, 102, 102);

        // The compass spans columns 10 and 11, so it can be wider than the 50-pixel zoom column
        // above it. It is anchored SOUTHEAST so it hugs the lower right corner of its cell.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        this.jWidgetLayerPanel.add(this.jCompassPanel, gridBagConstraints);

        // The 94-pixel minimum height is the smallest the zoom panel can shrink to when the widget
        // grid runs short of height. 226 pixels is its normal height.
        this.jZoomPanel.setMinimumSize(new java.awt.Dimension(50, 94));
        this.jZoomPanel.setOpaque(false);
        this.jZoomPanel.setPreferredSize(new java.awt.Dimension(50, 226));
        this.jZoomPanel.setLayout(new java.awt.GridBagLayout());

        this.jZoomLabel.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        this.jZoomLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.jZoomLabel.setText("Zoom");
        this.jZoomLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        this.jZoomLabel.setMaximumSize(new java.awt.Dimension(50, 13));
        this.jZoomLabel.setMinimumSize(new java.awt.Dimension(50, 13));
        this.jZoomLabel.setPreferredSize(new java.awt.Dimension(50, 13));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        // Rows 1 to 3 of the zoom panel hold nothing and collapse. With weighty 0.5 on the label
        // row and 1.0 on the slider row, the label row still receives a third of any spare height,
        // and the label sits at the bottom of that row, just above the slider.
        this.jZoomPanel.add(this.jZoomLabel, gridBagConstraints);

        this.jZoomSlider.setForeground(new java.awt.Color(255, 255, 255));
        // With JSlider's default range of 0 to 100, major ticks fall at 0, 20, 40, 60, 80 and 100,
        // and minor ticks every 5, which gives 21 tick positions in all. Changing the range
        // without changing these spacings changes how many ticks are drawn.
        this.jZoomSlider.setMajorTickSpacing(20);
        this.jZoomSlider.setMinorTickSpacing(5);
        // On a vertical slider the minimum is at the bottom and the maximum at the top.
        this.jZoomSlider.setOrientation(javax.swing.SwingConstants.VERTICAL);
        this.jZoomSlider.setPaintTicks(true);
        this.jZoomSlider.setFocusCycleRoot(true);
        this.jZoomSlider.setMaximumSize(new java.awt.Dimension(37, 250));
        // stateChanged fires on every value change. That includes each step of a drag and any
        // setValue made in code, so code that sets the slider value also runs
        // jZoomSliderStateChanged. getValueIsAdjusting tells drag steps apart from the final
        // value.
        this.jZoomSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                ApplicationFrame.this.jZoomSliderStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 1.0;
        // The zoom panel is 50 pixels wide, and these 10-pixel side insets leave 30 pixels for the
        // slider. That is below the slider's 37-pixel maximum width, so the slider is squeezed to
        // fit.
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
        this.jZoomPanel.add(this.jZoomSlider, gridBagConstraints);

        this.jZoomInButton.setFont(new java.awt.Font("Arial Black", 0, 8)); // NOI18N
        this.jZoomInButton.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/zoom_in.png"))); // NOI18N
        this.jZoomInButton.setBorderPainted(false);
        this.jZoomInButton.setContentAreaFilled(false);
        this.jZoomInButton.setIconTextGap(0);
        this.jZoomInButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        this.jZoomInButton.setMaximumSize(new java.awt.Dimension(20, 20));
        this.jZoomInButton.setMinimumSize(new java.awt.Dimension(20, 20));
        this.jZoomInButton.setPreferredSize(new java.awt.Dimension(20, 20));
        this.jZoomInButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jZoomInButtonActionPerformed(evt);
            }
        });
        // The zoom-in button sits in column 0, anchored SOUTHEAST, and zoom-out sits in column 1,
        // anchored SOUTHWEST. The two 20-pixel buttons therefore meet in the middle of the
        // 50-pixel panel, under the slider.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        this.jZoomPanel.add(this.jZoomInButton, gridBagConstraints);

        this.jZoomOutButton.setFont(new java.awt.Font("Arial Black", 0, 8)); // NOI18N
        this.jZoomOutButton.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/zoom_out.png"))); // NOI18N
        this.jZoomOutButton.setBorderPainted(false);
        this.jZoomOutButton.setContentAreaFilled(false);
        this.jZoomOutButton.setIconTextGap(0);
        this.jZoomOutButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        this.jZoomOutButton.setMaximumSize(new java.awt.Dimension(20, 20));
        this.jZoomOutButton.setMinimumSize(new java.awt.Dimension(20, 20));
        this.jZoomOutButton.setPreferredSize(new java.awt.Dimension(20, 20));
        this.jZoomOutButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jZoomOutButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        this.jZoomPanel.add(this.jZoomOutButton, gridBagConstraints);

        // The zoom panel sits in column 11, row 3. Its weighty of 10 is larger than the spacer's
        // 5, so row 3 gets most of the extra height, and fill VERTICAL lets the panel, and with it
        // the slider, grow into that height. The bottom inset keeps 10 pixels between the panel
        // and the compass row.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 11;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weighty = 10.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
        this.jWidgetLayerPanel.add(this.jZoomPanel, gridBagConstraints);

        // setLayer has to come before add. JLayeredPane reads the layer when the child is
        // inserted, and calling setLayer afterwards does not move a child that is already there.
        // Layer 3 is above the default layer 0 used by jDisplayLayeredPane, so the widgets paint
        // over the map.
        this.jLayeredPane.setLayer(this.jWidgetLayerPanel, 3);
        this.jLayeredPane.add(this.jWidgetLayerPanel);
        // JLayeredPane has no layout manager, so these bounds stay fixed at 900x640 until code
        // sets them again. Nothing in this method ties them to the frame size; the
        // componentResized listener registered above is the hook that runs when the frame changes
        // size.
        this.jWidgetLayerPanel.setBounds(0, 0, 900, 640);

        // A JLayeredPane fills its background only when it is opaque, so this colour appears only
        // if opaque is switched on for this pane.
        this.jDisplayLayeredPane.setBackground(new java.awt.Color(153, 204, 255));
        this.jDisplayLayeredPane.setPreferredSize(new java.awt.Dimension(1000, 800));
        this.jLayeredPane.add(this.jDisplayLayeredPane);
        // Added without setLayer, so this pane sits on the default layer 0, below the widget
        // layer. It starts 64 pixels down, which leaves a 64-pixel band at the top of the pane
        // that the display does not cover. Its 1000x800 bounds match its preferred size, and like
        // the widget panel they do not follow the frame size on their own.
        this.jDisplayLayeredPane.setBounds(0, 64, 1000, 800);

        this.getContentPane().add(this.jLayeredPane, java.awt.BorderLayout.CENTER);

        // In BorderLayout.SOUTH the height used is the preferred height, which is 0 here. The
        // selection manager takes no vertical space until its preferred height is raised, and its
        // width always stretches to the frame width. The 480 minimum width only affects the
        // frame's overall minimum.
        this.jWorldSelectionManager.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 0));
        this.jWorldSelectionManager.setMinimumSize(new java.awt.Dimension(480, 0));
        this.jWorldSelectionManager.setPreferredSize(new java.awt.Dimension(480, 0));
        this.getContentPane().add(this.jWorldSelectionManager, java.awt.BorderLayout.SOUTH);

        this.jWorldMenu.setText("World");

        // META_DOWN_MASK is the Command key on macOS. On other platforms these accelerators need a
        // Meta key that many keyboards do not expose, so the shortcuts may not be reachable there.
        // This one needs Shift as well.
        this.jNewWorldMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_B, java.awt.event.InputEvent.SHIFT_DOWN_MASK | java.awt.event.InputEvent.META_DOWN_MASK));
        this.jNewWorldMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_branch.png"))); // NOI18N
        this.jNewWorldMenuItem.setMnemonic('B');
        this.jNewWorldMenuItem.setText("New world...");
        this.jNewWorldMenuItem.setToolTipText("Create a new editable world with a timeline that branches off the baseline");
        // A 28-pixel minimum height gives this item a taller row than the default. The other items
        // given 100x28 get the same treatment.
        this.jNewWorldMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jNewWorldMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jNewWorldMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jNewWorldMenuItem);

        this.jOpenWorldFromLocalFileMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_branches.png"))); // NOI18N
        this.jOpenWorldFromLocalFileMenuItem.setText("Open world...");
        this.jOpenWorldFromLocalFileMenuItem.setToolTipText("Open a world from a file");
        this.jOpenWorldFromLocalFileMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jOpenWorldFromLocalFileMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jOpenWorldFromLocalFileMenuItem);

        // This item is disabled and has no action. It only tells the user that edits are saved as
        // they are made. Enabling it would show an item that does nothing when chosen.
        this.jSaveWorldMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_branches.png"))); // NOI18N
        this.jSaveWorldMenuItem.setText("Save world (automatic)");
        this.jSaveWorldMenuItem.setToolTipText("World edits are saved automatically as each edit is made.");
        this.jSaveWorldMenuItem.setEnabled(false);
        this.jWorldMenu.add(this.jSaveWorldMenuItem);

        this.jCloseWorldMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_branches.png"))); // NOI18N
        this.jCloseWorldMenuItem.setText("Close world");
        this.jCloseWorldMenuItem.setToolTipText("Close the current world and return to the baseline Reality world");
        // This item starts disabled. It is usable only after other code enables it, for example
        // when a non-baseline world is open.
        this.jCloseWorldMenuItem.setEnabled(false);
        this.jCloseWorldMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCloseWorldMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jCloseWorldMenuItem);

        this.jRecentWorldsMenu.setText("Recent worlds");
        this.jWorldMenu.add(this.jRecentWorldsMenu);

        this.jSubscribedProjectsMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/project.png"))); // NOI18N
        this.jSubscribedProjectsMenu.setText("Subscribed projects");
        this.jWorldMenu.add(this.jSubscribedProjectsMenu);

        this.jShowProjectsMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/project.png"))); // NOI18N
        this.jShowProjectsMenuItem.setText("Show all projects...");
        this.jShowProjectsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowProjectsMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jShowProjectsMenuItem);
        this.jWorldMenu.add(this.jSeparator11);

        this.jAddDataSourceMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_D, java.awt.event.InputEvent.META_DOWN_MASK));
        // FlatSVGIcon takes a class-loader style path with no leading slash, unlike the
        // getClass().getResource paths used for the PNG icons. Keep that difference when moving
        // icons between the two loaders.
        this.jAddDataSourceMenuItem.setIcon(new com.formdev.flatlaf.extras.FlatSVGIcon("org/cymetix/manager/palette/feather/file_plus_icon.svg")); // NOI18N
        this.jAddDataSourceMenuItem.setMnemonic('D');
        this.jAddDataSourceMenuItem.setText("Add data source...");
        this.jAddDataSourceMenuItem.setToolTipText("");
        this.jAddDataSourceMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jAddDataSourceMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jAddDataSourceMenuItem);
        this.jWorldMenu.add(this.jSeparator18);

        this.jExportWorldMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/100.png"))); // NOI18N
        this.jExportWorldMenuItem.setText("Export World");
        this.jExportWorldMenuItem.setToolTipText("");
        this.jExportWorldMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jExportWorldMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jExportWorldMenuItem);
        this.jWorldMenu.add(this.jSeparator19);

        this.jOpenProjectFileMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/project.png"))); // NOI18N
        this.jOpenProjectFileMenuItem.setText("Open project tutorial file...");
        this.jOpenProjectFileMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jOpenProjectFileMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jOpenProjectFileMenuItem);

        this.jRecentProjectFilesMenu.setText("Recent project tutorial files");
        this.jWorldMenu.add(this.jRecentProjectFilesMenu);
        this.jWorldMenu.add(this.jSeparator10);

        // A disabled plain menu item with a small font serves as a section caption. Being disabled
        // means it cannot be chosen and fires no action. The same pattern is repeated for the
        // other header items.
        this.jHeaderMenuItem7.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem7.setText("Show the data for the currently selected world:");
        this.jHeaderMenuItem7.setEnabled(false);
        this.jWorldMenu.add(this.jHeaderMenuItem7);

        this.jShowMyFactoidsMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jShowMyFactoidsMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        this.jShowMyFactoidsMenuItem.setMnemonic('F');
        this.jShowMyFactoidsMenuItem.setText("Show factoid data...");
        this.jShowMyFactoidsMenuItem.setToolTipText("Show the factoids you have added to this world, and edit, archive, and save them.");
        this.jShowMyFactoidsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowMyFactoidsMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jShowMyFactoidsMenuItem);

        this.jSubTypeListMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_T, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jSubTypeListMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/227.png"))); // NOI18N
        this.jSubTypeListMenuItem.setText("Show types and subtypes...");
        this.jSubTypeListMenuItem.setToolTipText("Show the list of types, their icons, descriptions, and dynamic subtype information. Edit subtypes from here.");
        this.jSubTypeListMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSubTypeListMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jSubTypeListMenuItem);

        this.jCitationListMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_I, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jCitationListMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); // NOI18N
        this.jCitationListMenuItem.setMnemonic('I');
        this.jCitationListMenuItem.setText("Show all citations...");
        this.jCitationListMenuItem.setToolTipText("Show the full list of citations used throughout this world.");
        this.jCitationListMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCitationListMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jCitationListMenuItem);
        this.jWorldMenu.add(this.jSeparator12);

        this.jOpenFolderMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jOpenFolderMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/feather/folder_icon.png"))); // NOI18N
        this.jOpenFolderMenuItem.setMnemonic('O');
        this.jOpenFolderMenuItem.setText("Open world's folder...");
        this.jOpenFolderMenuItem.setToolTipText("Open the world's folder containing the files for factoids, logs, and data sources");
        this.jOpenFolderMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jOpenFolderMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jOpenFolderMenuItem);

        this.jMenuBar1.add(this.jWorldMenu);

        this.jEditMenu.setText("Edit");

        this.jCutMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jCutMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/material/cut.png"))); // NOI18N
        this.jCutMenuItem.setMnemonic('X');
        this.jCutMenuItem.setText("Cut");
        this.jCutMenuItem.setEnabled(false);
        this.jEditMenu.add(this.jCutMenuItem);

        this.jCopyMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jCopyMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/material/copy.png"))); // NOI18N
        this.jCopyMenuItem.setMnemonic('C');
        this.jCopyMenuItem.setText("Copy");
        this.jCopyMenuItem.setEnabled(true);
        this.jCopyMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCopyMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jCopyMenuItem);

        this.jPasteMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jPasteMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/material/paste.png"))); // NOI18N
        this.jPasteMenuItem.setMnemonic('V');
        this.jPasteMenuItem.setText("Paste");
        // Paste starts disabled while Copy starts enabled. Something outside this method must
        // enable Paste before its handler can run.
        this.jPasteMenuItem.setEnabled(false);
        this.jPasteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jPasteMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jPasteMenuItem);
        this.jEditMenu.add(this.jSeparator13);

        this.jCreateObjectMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jCreateObjectMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
        this.jCreateObjectMenuItem.setMnemonic('N');
        this.jCreateObjectMenuItem.setText("Create new object...");
        this.jCreateObjectMenuItem.setToolTipText("");
        this.jCreateObjectMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCreateObjectMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jCreateObjectMenuItem);

        // This item has the same label and icon as jAddDataSourceMenuItem in the World menu, but
        // it calls jImportMenuItemActionPerformed. The two entries do not share a handler, so a
        // change to one does not reach the other.
        this.jImportMenuItem.setIcon(new com.formdev.flatlaf.extras.FlatSVGIcon("org/cymetix/manager/palette/feather/file_plus_icon.svg")); // NOI18N
        this.jImportMenuItem.setText("Add data source...");
        this.jImportMenuItem.setToolTipText("");
        this.jImportMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jImportMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jImportMenuItem);
        this.jEditMenu.add(this.jSeparator9);

        this.jShareContributionsMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/028.png"))); // NOI18N
        this.jShareContributionsMenuItem.setText("Submit my factoids as history...");
        this.jShareContributionsMenuItem.setToolTipText("Submit the factoids you have edited to the website to be included in the baseline world that everyone sees.");
        // Submission starts disabled, so jShareContributionsMenuItemActionPerformed cannot run
        // until other code enables this item.
        this.jShareContributionsMenuItem.setEnabled(false);
        this.jShareContributionsMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jShareContributionsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShareContributionsMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jShareContributionsMenuItem);
        this.jEditMenu.add(this.jSeparator8);

        this.jEngineMenu.setText("History engine");
        this.jEngineMenu.add(this.jSeparator24);

        this.jReloadMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/206.png"))); // NOI18N
        this.jReloadMenuItem.setText("Reload this world...");
        this.jReloadMenuItem.setToolTipText("Reload the world, using the baseline as a start then re-injecting my contributions.");
        this.jReloadMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jReloadMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jReloadMenuItem);
        this.jEngineMenu.add(this.jSeparator5);

        this.jReconstructMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/155.png"))); // NOI18N
        this.jReconstructMenuItem.setText("Reconstruct this world...");
        this.jReconstructMenuItem.setToolTipText("Reconstruct the world from the beginning, including the baseline factoids.");
        this.jReconstructMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jReconstructMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jReconstructMenuItem);

        this.jSaveBinaryMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/155.png"))); // NOI18N
        this.jSaveBinaryMenuItem.setText("Save new binary for this world...");
        this.jSaveBinaryMenuItem.setToolTipText("Reload the world, using the baseline as a start then re-injecting my contributions.");
        this.jSaveBinaryMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSaveBinaryMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jSaveBinaryMenuItem);

        this.jShowReconstructLogMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/228.png"))); // NOI18N
        this.jShowReconstructLogMenuItem.setText("Show reconstruction logs...");
        this.jShowReconstructLogMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowReconstructLogMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jShowReconstructLogMenuItem);
        this.jEngineMenu.add(this.jSeparator15);

        this.jDeploy2ServerMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/221.png"))); // NOI18N
        this.jDeploy2ServerMenuItem.setText("Deploy world to a model server...");
        this.jDeploy2ServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jDeploy2ServerMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jDeploy2ServerMenuItem);

        this.jDeploySelection2ServerMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/221.png"))); // NOI18N
        this.jDeploySelection2ServerMenuItem.setText("Deploy selection to a model server...");
        this.jDeploySelection2ServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jDeploySelection2ServerMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jDeploySelection2ServerMenuItem);

        this.jDeployOnScreen2ServerMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/221.png"))); // NOI18N
        this.jDeployOnScreen2ServerMenuItem.setText("Deploy on-screen to a model server...");
        this.jDeployOnScreen2ServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jDeployOnScreen2ServerMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jDeployOnScreen2ServerMenuItem);
        this.jEngineMenu.add(this.jSeparator6);

        this.jSyncSubmissionStatusMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        this.jSyncSubmissionStatusMenuItem.setText("Synchronize submission status...");
        // The same action command string is set on all three submission items, so code that
        // dispatches on getActionCommand cannot tell them apart. Each item has its own listener,
        // and that listener is what selects the handler.
        this.jSyncSubmissionStatusMenuItem.setActionCommand("Manually synchronize my contributions...");
        this.jSyncSubmissionStatusMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSyncSubmissionStatusMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jSyncSubmissionStatusMenuItem);

        this.jCheckSpecificSubmissionsMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        this.jCheckSpecificSubmissionsMenuItem.setText("Check a specific submission...");
        this.jCheckSpecificSubmissionsMenuItem.setActionCommand("Manually synchronize my contributions...");
        this.jCheckSpecificSubmissionsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCheckSpecificSubmissionsMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jCheckSpecificSubmissionsMenuItem);

        this.jReviewSpecificSubmissionMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        this.jReviewSpecificSubmissionMenuItem.setText("Review a specific submission...");
        this.jReviewSpecificSubmissionMenuItem.setActionCommand("Manually synchronize my contributions...");
        this.jReviewSpecificSubmissionMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jReviewSpecificSubmissionMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jReviewSpecificSubmissionMenuItem);

        // The engine menu is a submenu of Edit, not a top-level menu, and the tools menu below it
        // is one too.
        this.jEditMenu.add(this.jEngineMenu);

        this.jToolsMenu.setText("Tools");

        this.jVisibilityPredictorMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/159.png"))); // NOI18N
        this.jVisibilityPredictorMenuItem.setText("Visibility Predictor");
        this.jVisibilityPredictorMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jVisibilityPredictorMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jVisibilityPredictorMenuItem);

        this.jCachedSynopsisGeneratorMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/112.png"))); // NOI18N
        this.jCachedSynopsisGeneratorMenuItem.setText("Cached Synopsis Generator");
        this.jCachedSynopsisGeneratorMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCachedSynopsisGeneratorMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jCachedSynopsisGeneratorMenuItem);

        // This icon comes from the model's demography package, not from the manager's palette.
        // Moving or renaming that resource breaks this menu item as well.
        this.jPersonCreatorMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/model/demography/Person.png"))); // NOI18N
        this.jPersonCreatorMenuItem.setText("Person Creator");
        this.jPersonCreatorMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jPersonCreatorMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jPersonCreatorMenuItem);

        this.jDialogCreatorMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/080.png"))); // NOI18N
        this.jDialogCreatorMenuItem.setText("Dialog Creator");
        this.jDialogCreatorMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jDialogCreatorMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jDialogCreatorMenuItem);

        this.jTile3DCreatorMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/024.png"))); // NOI18N
        this.jTile3DCreatorMenuItem.setText("Tile 3D Creator");
        this.jTile3DCreatorMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jTile3DCreatorMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jTile3DCreatorMenuItem);

        this.jMemoryCheckMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png"))); // NOI18N
        this.jMemoryCheckMenuItem.setText("Check Memory");
        this.jMemoryCheckMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jMemoryCheckMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jMemoryCheckMenuItem);

        this.jEmbeddingVectorTestMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/140.png"))); // NOI18N
        this.jEmbeddingVectorTestMenuItem.setText("Embedding Vector Test");
        this.jEmbeddingVectorTestMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jEmbeddingVectorTestMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jEmbeddingVectorTestMenuItem);

        this.jEditMenu.add(this.jToolsMenu);
        this.jEditMenu.add(this.jSeparator28);

        this.jPreferencesMenuItem.setText("Preferences...");
        this.jPreferencesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jPreferencesMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jPreferencesMenuItem);

        this.jMenuBar1.add(this.jEditMenu);

        this.jDisplayMenu.setMnemonic('D');
        this.jDisplayMenu.setText("View");

        this.jHeaderMenuItem5.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem5.setText("Guide preferences:");
        this.jHeaderMenuItem5.setEnabled(false);
        this.jDisplayMenu.add(this.jHeaderMenuItem5);

        // The grid overlay check box is the only check box in the View menu with its own action
        // listener, so toggling it calls jShowGridOverlayMenuItemActionPerformed right away.
        this.jShowGridOverlayMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_G, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jShowGridOverlayMenuItem.setMnemonic('G');
        this.jShowGridOverlayMenuItem.setText("Show coordinate grid");
        this.jShowGridOverlayMenuItem.setToolTipText("Show a guide grid in meters.");
        this.jShowGridOverlayMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/grid_overlay_action.png"))); // NOI18N
        this.jShowGridOverlayMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowGridOverlayMenuItemActionPerformed(evt);
            }
        });
        this.jDisplayMenu.add(this.jShowGridOverlayMenuItem);

        this.jAddLayerMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jAddLayerMenuItem.setIcon(new com.formdev.flatlaf.extras.FlatSVGIcon("org/cymetix/manager/palette/feather/map_icon.svg")); // NOI18N
        this.jAddLayerMenuItem.setMnemonic('L');
        this.jAddLayerMenuItem.setText("Add a map layer");
        this.jAddLayerMenuItem.setToolTipText("");
        this.jAddLayerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jAddLayerMenuItemActionPerformed(evt);
            }
        });
        this.jDisplayMenu.add(this.jAddLayerMenuItem);

        this.jAddOSMLayerMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jAddOSMLayerMenuItem.setIcon(new com.formdev.flatlaf.extras.FlatSVGIcon("org/cymetix/manager/palette/feather/map_icon.svg")); // NOI18N
        this.jAddOSMLayerMenuItem.setMnemonic('S');
        this.jAddOSMLayerMenuItem.setText("Add an OpenStreetMap layer");
        this.jAddOSMLayerMenuItem.setToolTipText("");
        this.jAddOSMLayerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jAddOSMLayerMenuItemActionPerformed(evt);
            }
        });
        this.jDisplayMenu.add(this.jAddOSMLayerMenuItem);
        this.jDisplayMenu.add(this.jSeparator14);

        this.jHeaderMenuItem6.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem6.setText("Global visibility preferences:");
        this.jHeaderMenuItem6.setEnabled(false);
        this.jDisplayMenu.add(this.jHeaderMenuItem6);

        this.jRenderMenu.setText("Map rendering detail level");

        // buttonGroup1 keeps at most one of the four detail-level radio items selected, and item 1
        // starts selected. All four are disabled, so the user cannot change the choice from this
        // menu.
        this.buttonGroup1.add(this.jRadioButtonMenuItem1);
        this.jRadioButtonMenuItem1.setSelected(true);
        this.jRadioButtonMenuItem1.setText("Set detail level automatically");
        this.jRadioButtonMenuItem1.setEnabled(false);
        this.jRenderMenu.add(this.jRadioButtonMenuItem1);

        this.buttonGroup1.add(this.jRadioButtonMenuItem2);
        this.jRadioButtonMenuItem2.setText("High detail");
        this.jRadioButtonMenuItem2.setEnabled(false);
        this.jRenderMenu.add(this.jRadioButtonMenuItem2);

        this.buttonGroup1.add(this.jRadioButtonMenuItem3);
        this.jRadioButtonMenuItem3.setText("Medium detail");
        this.jRadioButtonMenuItem3.setEnabled(false);
        this.jRenderMenu.add(this.jRadioButtonMenuItem3);

        this.buttonGroup1.add(this.jRadioButtonMenuItem4);
        this.jRadioButtonMenuItem4.setText("Low detail, fastest rendering");
        this.jRadioButtonMenuItem4.setEnabled(false);
        this.jRenderMenu.add(this.jRadioButtonMenuItem4);
        this.jRenderMenu.add(this.jSeparator23);

        // These check boxes have no listeners here. Their ticked state matters only where other
        // code reads isSelected(), and they all start ticked.
        this.jUseHiDPICheckBoxMenuItem.setSelected(true);
        this.jUseHiDPICheckBoxMenuItem.setText("Use HiDPI rendering?");
        this.jUseHiDPICheckBoxMenuItem.setToolTipText("Modern laptops and monitors have extra high Dots Per Inch (DPI) pixels for nicer graphics.");
        this.jRenderMenu.add(this.jUseHiDPICheckBoxMenuItem);

        this.jShowLabelsCheckBoxMenuItem.setSelected(true);
        this.jShowLabelsCheckBoxMenuItem.setText("Show labels? (global setting)");
        this.jRenderMenu.add(this.jShowLabelsCheckBoxMenuItem);

        this.jShowAnimationsCheckBoxMenuItem.setSelected(true);
        this.jShowAnimationsCheckBoxMenuItem.setText("Show animations (uses more CPU)?");
        this.jRenderMenu.add(this.jShowAnimationsCheckBoxMenuItem);

        this.jFillTerritoriesCheckBoxMenuItem.setSelected(true);
        this.jFillTerritoriesCheckBoxMenuItem.setText("Fill territories (slower rendering)?");
        this.jRenderMenu.add(this.jFillTerritoriesCheckBoxMenuItem);

        this.jRoadsAsNaturalCheckBoxMenuItem.setSelected(true);
        this.jRoadsAsNaturalCheckBoxMenuItem.setText("Roads use natural color (vs street map color)");
        this.jRenderMenu.add(this.jRoadsAsNaturalCheckBoxMenuItem);

        this.jDisplayMenu.add(this.jRenderMenu);

        this.jSelectionMenu.setText("Advanced object selection");

        this.jHeaderMenuItem3.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem3.setText("These features reach out to internet sources:");
        this.jHeaderMenuItem3.setEnabled(false);
        this.jSelectionMenu.add(this.jHeaderMenuItem3);

        this.jAllowWikiContentCheckBoxMenuItem.setSelected(true);
        this.jAllowWikiContentCheckBoxMenuItem.setText("Show Wikipedia content in sidebar panels? ");
        this.jSelectionMenu.add(this.jAllowWikiContentCheckBoxMenuItem);

        // This box starts unticked, unlike the Wikipedia option above it, so OpenStreetMap
        // candidates stay off until the user turns them on.
        this.jAllowCandidatesCheckBoxMenuItem.setText("Show candidate objects from OpenStreetMap?");
        this.jSelectionMenu.add(this.jAllowCandidatesCheckBoxMenuItem);
        this.jSelectionMenu.add(this.jSeparator21);

        this.jHeaderMenuItem8.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem8.setText("These features can simplify edits in tight regions:");
        this.jHeaderMenuItem8.setEnabled(false);
        this.jSelectionMenu.add(this.jHeaderMenuItem8);

        // The selection check boxes all start unticked. None has a listener here, so each acts
        // only through code that reads its state.
        this.jAllowSelectionOfGeographyCheckBoxMenuItem.setText("Allow selection of geographic objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfGeographyCheckBoxMenuItem);

        this.jAllowSelectionOfNationsCheckBoxMenuItem.setText("Allow selection of nation objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfNationsCheckBoxMenuItem);

        this.jAllowSelectionOfCitiesCheckBoxMenuItem.setText("Allow selection of city objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfCitiesCheckBoxMenuItem);

        this.jAllowSelectionOfProvincesCheckBoxMenuItem.setText("Allow selection of province objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfProvincesCheckBoxMenuItem);

        this.jAllowSelectionOfNeighborhoodsCheckBoxMenuItem.setText("Allow selection of neighborhood objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfNeighborhoodsCheckBoxMenuItem);

        this.jAllowSelectionOfRoadsCheckBoxMenuItem.setText("Allow selection of road objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfRoadsCheckBoxMenuItem);

        this.jDisplayMenu.add(this.jSelectionMenu);
        this.jDisplayMenu.add(this.jSeparator25);

        this.jHeaderMenuItem.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem.setText("Object visibility preferences:");
        this.jHeaderMenuItem.setEnabled(false);
        this.jDisplayMenu.add(this.jHeaderMenuItem);

        this.jMenu5.setText("Explicit object detail level");

        this.jHeaderMenuItem2.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem2.setText("Show which types of explicit objects?");
        this.jHeaderMenuItem2.setEnabled(false);
        this.jMenu5.add(this.jHeaderMenuItem2);

        this.jShowPeopleCheckBoxMenuItem.setSelected(true);
        this.jShowPeopleCheckBoxMenuItem.setText("Show people");
        this.jMenu5.add(this.jShowPeopleCheckBoxMenuItem);

        this.jShowBuildingsCheckBoxMenuItem.setSelected(true);
        this.jShowBuildingsCheckBoxMenuItem.setText("Show buildings");
        this.jMenu5.add(this.jShowBuildingsCheckBoxMenuItem);

        this.jCustomizeTypeVisibilityMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_T, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jCustomizeTypeVisibilityMenuItem.setText("Customize...");
        this.jCustomizeTypeVisibilityMenuItem.setToolTipText("Open the list of types for detailed visibility control.");
        this.jCustomizeTypeVisibilityMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCustomizeTypeVisibilityMenuItemActionPerformed(evt);
            }
        });
        this.jMenu5.add(this.jCustomizeTypeVisibilityMenuItem);

        this.jDisplayMenu.add(this.jMenu5);

        this.jMenu7.setText("Inferred object detail level");

        this.jHeaderMenuItem1.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem1.setText("Show which inferred virtual objects?");
        this.jHeaderMenuItem1.setEnabled(false);
        this.jMenu7.add(this.jHeaderMenuItem1);

        this.jShowVirtualStreetsCheckBoxMenuItem.setSelected(true);
        this.jShowVirtualStreetsCheckBoxMenuItem.setText("Show city streets");
        this.jMenu7.add(this.jShowVirtualStreetsCheckBoxMenuItem);

        this.jShowVirtualBuildingsCheckBoxMenuItem.setSelected(true);
        this.jShowVirtualBuildingsCheckBoxMenuItem.setText("Show city buildings");
        this.jMenu7.add(this.jShowVirtualBuildingsCheckBoxMenuItem);

        this.jShowArmySoldiersCheckBoxMenuItem.setSelected(true);
        this.jShowArmySoldiersCheckBoxMenuItem.setText("Show army soldiers individually");
        this.jMenu7.add(this.jShowArmySoldiersCheckBoxMenuItem);

        this.jDisplayMenu.add(this.jMenu7);

        this.jMenuBar1.add(this.jDisplayMenu);

        this.jShareMenu.setText("Share");

        this.jShareHeader1MenuItem.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jShareHeader1MenuItem.setText("Share the history you are viewing with others:");
        this.jShareHeader1MenuItem.setEnabled(false);
        this.jShareMenu.add(this.jShareHeader1MenuItem);

        this.jShareLocationToWebsiteMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/184.png"))); // NOI18N
        this.jShareLocationToWebsiteMenuItem.setText("Go to this location on the web...");
        this.jShareLocationToWebsiteMenuItem.setToolTipText("Go to this location on the web version of Running Reality, using a URL that can be shared with others.");
        this.jShareLocationToWebsiteMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jShareLocationToWebsiteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShareLocationToWebsiteMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jShareLocationToWebsiteMenuItem);

        this.jShareLocationToClipboardMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/material/copy.png"))); // NOI18N
        this.jShareLocationToClipboardMenuItem.setText("Copy this location to clipboard");
        this.jShareLocationToClipboardMenuItem.setToolTipText("Copy the current location you are exploring to your clipboard so you can paste it into an email or something else you are writing.");
        this.jShareLocationToClipboardMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jShareLocationToClipboardMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShareLocationToClipboardMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jShareLocationToClipboardMenuItem);

        this.jShareImageToClipboardMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/material/copy.png"))); // NOI18N
        this.jShareImageToClipboardMenuItem.setText("Copy screenshot to clipboard");
        this.jShareImageToClipboardMenuItem.setToolTipText("Copy the current location you are exploring to your clipboard so you can paste it into an email or something else you are writing.");
        this.jShareImageToClipboardMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jShareImageToClipboardMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShareImageToClipboardMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jShareImageToClipboardMenuItem);

        this.jExportImageToFileMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/100.png"))); // NOI18N
        this.jExportImageToFileMenuItem.setText("Export screenshot to file");
        this.jExportImageToFileMenuItem.setToolTipText("Export the current location you are exploring to a file so you can load it into an email or something else you are writing.");
        this.jExportImageToFileMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jExportImageToFileMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jExportImageToFileMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jExportImageToFileMenuItem);

        this.jExportMovieToFileMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/100.png"))); // NOI18N
        this.jExportMovieToFileMenuItem.setText("Export movie to file");
        this.jExportMovieToFileMenuItem.setToolTipText("Export the current location, animating it between two dates, and saving it to a file.");
        this.jExportMovieToFileMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jExportMovieToFileMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jExportMovieToFileMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jExportMovieToFileMenuItem);
        this.jShareMenu.add(this.jSeparator17);

        this.jShareHeader1MenuItem1.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jShareHeader1MenuItem1.setText("Share a suggestion with the project team:");
        this.jShareHeader1MenuItem1.setEnabled(false);
        this.jShareMenu.add(this.jShareHeader1MenuItem1);

        this.jSuggestLocationAsHighlightMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/157.png"))); // NOI18N
        this.jSuggestLocationAsHighlightMenuItem.setText("Suggest current location as a highlight...");
        this.jSuggestLocationAsHighlightMenuItem.setToolTipText("Suggest that the location you are viewing is noteworthy and interesting enough to be a Running Reality highlight.");
        this.jSuggestLocationAsHighlightMenuItem.setEnabled(false);
        this.jSuggestLocationAsHighlightMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jSuggestLocationAsHighlightMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSuggestLocationAsHighlightMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jSuggestLocationAsHighlightMenuItem);

        this.jSuggestLocationAsEditMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/157.png"))); // NOI18N
        this.jSuggestLocationAsEditMenuItem.setText("Suggest current location needs editing...");
        this.jSuggestLocationAsEditMenuItem.setToolTipText("Suggest that there is something at the location you are viewing that needs editing, fixing, updating, or correcting.");
        this.jSuggestLocationAsEditMenuItem.setEnabled(false);
        this.jSuggestLocationAsEditMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jSuggestLocationAsEditMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSuggestLocationAsEditMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jSuggestLocationAsEditMenuItem);

        this.jMenuBar1.add(this.jShareMenu);

        // A menu with a blank title and no items shows as an empty slot in the menu bar, which
        // sets the Help menu apart from the Share menu.
        this.jSpacer2Menu.setText(" ");
        this.jMenuBar1.add(this.jSpacer2Menu);

        this.jHelpMenu.setText("Help");

        this.jGotoAboutMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoAboutMenu.setText("About Running Reality...");
        this.jGotoAboutMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoAboutMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoAboutMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoAboutMenu);
        this.jHelpMenu.add(this.jSeparator3);

        this.jGotoDocumentationMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoDocumentationMenu.setText("Show all documentation...");
        this.jGotoDocumentationMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoDocumentationMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoDocumentationMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoDocumentationMenu);

        this.jGotoHowToEditMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoHowToEditMenu.setText("How to Edit...");
        this.jGotoHowToEditMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoHowToEditMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoHowToEditMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoHowToEditMenu);

        this.jGotoStyleGuideMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoStyleGuideMenu.setText("Editing Style Guide...");
        this.jGotoStyleGuideMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoStyleGuideMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoStyleGuideMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoStyleGuideMenu);
        this.jHelpMenu.add(this.jSeparator20);

        this.jShowTipsMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        this.jShowTipsMenu.setText("Show application tips...");
        this.jShowTipsMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jShowTipsMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowTipsMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jShowTipsMenu);

        this.jGotoTroubleshootingMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoTroubleshootingMenu.setText("Troubleshooting the application...");
        this.jGotoTroubleshootingMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoTroubleshootingMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoTroubleshootingMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoTroubleshootingMenu);

        this.jShowLogsMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/228.png"))); // NOI18N
        this.jShowLogsMenuItem.setText("Show application logs...");
        this.jShowLogsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowLogsMenuItemActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jShowLogsMenuItem);
        this.jHelpMenu.add(this.jSeparator2);

        this.jGotoProjectsMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoProjectsMenu.setText("What history project could I work on?");
        this.jGotoProjectsMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoProjectsMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoProjectsMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoProjectsMenu);
        this.jHelpMenu.add(this.jSeparator16);

        // This entry is separate from jSubTypeListMenuItem in the World menu. It has a different
        // label, its own handler and no accelerator, though it uses the same icon.
        this.jSubTypeListMenuItem1.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/227.png"))); // NOI18N
        this.jSubTypeListMenuItem1.setText("Show symbols for types and subtypes...");
        this.jSubTypeListMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSubTypeListMenuItem1ActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jSubTypeListMenuItem1);

        // This entry shows the same label as jCitationListMenuItem in the World menu but has its
        // own handler, jCitationListMenuItem1ActionPerformed, and no accelerator.
        this.jCitationListMenuItem1.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); // NOI18N
        this.jCitationListMenuItem1.setText("Show all citations...");
        this.jCitationListMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCitationListMenuItem1ActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jCitationListMenuItem1);

        this.jMenuBar1.add(this.jHelpMenu);

        // The menu bar must be installed before pack so that its height is counted in the frame
        // size.
        this.setJMenuBar(this.jMenuBar1);

        // pack sizes the frame from the preferred sizes of everything added above, so it has to
        // stay the last step. The 800x600 minimum still limits how small the frame can become.
        this.pack();
    }

}
