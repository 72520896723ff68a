/*
 * Builds and positions a floating toolbar drawn over the map. It shows either a default panel of
 * object-creation, import, factoid and submit buttons, or a panel of tools handed in by callers.
 * The constructor creates both panels, gives them a wrapping flow layout, attaches to the world
 * control layer, then fills and shows the default panel. Changes to the visible panel, its
 * contents or the layer's size end in configureBounds, which places the toolbar at a fixed offset,
 * caps its width to the space left in the layer and grows its height when buttons wrap onto extra
 * rows. Creation and import actions report through one relay listener to whichever edit listener
 * is currently registered.
 */
package org.cymetix.manager.object.edit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.SubmissionManagementUtilities;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.object.action.CreateObjectAction;
import org.cymetix.manager.resource.project.ProjectAssistant;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.action.ShowWorldData;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Battle;
import org.cymetix.model.organization.military.War;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Armor;
import org.cymetix.model.technology.vehicle.Artillery;
import org.cymetix.model.technology.vehicle.Cavalry;
import org.cymetix.model.technology.vehicle.FieldHeadquarters;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.technology.vehicle.MechanizedInfantry;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;
import org.cymetix.model.world.location.Site;
import org.cymetix.model.world.planet.Bay;
import org.cymetix.model.world.planet.Beach;
import org.cymetix.model.world.planet.Forest;
import org.cymetix.model.world.planet.Lake;
import org.cymetix.model.world.planet.Mountain;
import org.cymetix.model.world.planet.Park;
import org.cymetix.model.world.planet.Plaza;
import org.cymetix.model.world.planet.Storm;
import org.cymetix.model.world.planet.Tree;
import org.cymetix.model.world.planet.TreeLine;
import org.cymetix.model.world.route.RailLine;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.Stream;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.FieldFortification;

/**
 * This is an in-map toolbar. It shows either the default tools (tools
 * that create objects) or a set of tools supplied by the caller.
 * 
 */
public final class InMapToolbar extends javax.swing.JPanel implements WorldControl {

    /**
     * The first three constants fix the toolbar's left edge: 20 + 300 + 20 puts it at x = 340 in
     * the world control layer, and TOOLBAR_Y puts its top at y = 30.
     */
    private static final int MAP_LEFT_MARGIN = 20;
    private static final int SIDEBAR_WIDTH_RESERVATION = 300;
    private static final int TOOLBAR_X_GAP = 20;
    private static final int TOOLBAR_Y = 30;
    /**
     * Space kept free between the toolbar's right edge and the layer's right edge when
     * getToolbarWidth caps the width.
     */
    private static final int TOOLBAR_RIGHT_MARGIN = 20;
    /**
     * Height of one row of tools; creation buttons and caller-supplied tools are given this
     * preferred height.
     */
    private static final int TOOLBAR_ROW_HEIGHT = 38;
    /**
     * Added to the tool panel's measured height to get the toolbar height, so a single row gives
     * 38 + 2 = 40.
     */
    private static final int TOOLBAR_VERTICAL_PADDING = 2;
    /**
     * Width used when no real width is known or when a single-row size is wanted; it is so wide
     * that the wrapping layout keeps the tools of this toolbar on one row.
     */
    private static final int NO_WRAP_WIDTH = 1_000_000;
    
    
    /**
     * Designer-built components. initDefaultTools later removes everything from jAddPanel and
     * re-adds only the factoid, create-object, import and submit buttons, so the typed creation
     * buttons, fillers and label created here do not appear after construction.
     */
    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler2;
    private javax.swing.Box.Filler filler3;
    /**
     * Holds the default tools; getActiveToolPanel picks it whenever it is visible, even if
     * jOtherPanel is visible too.
     */
    private javax.swing.JPanel jAddPanel;
    private javax.swing.JButton jCreatObjectButton;
    private javax.swing.JButton jCreateArmyButton;
    private javax.swing.JButton jCreateBuildingButton;
    private javax.swing.JButton jCreateCityButton;
    private javax.swing.JButton jCreateCulturalGroupButton;
    private javax.swing.JButton jCreateNationButton;
    private javax.swing.JButton jCreateNeighborhoodButton;
    private javax.swing.JButton jCreatePersonButton;
    private javax.swing.JButton jCreateProvinceButton;
    private javax.swing.JButton jCreateRoadButton;
    private javax.swing.JButton jCreateShipButton;
    private javax.swing.JButton jFactoidsButton;
    private javax.swing.JButton jImportButton;
    private javax.swing.JLabel jLabel1;
    /**
     * Holds caller-supplied tools added by showTools; showDefaultTools and clearTools empty it.
     */
    private javax.swing.JPanel jOtherPanel;
    private javax.swing.JButton jSubmitButton;
    
    
    /**
     * Order matters here. The panels must exist before their layouts are replaced. The layouts
     * must be replaced after initComponents, or its plain FlowLayouts and fixed sizes would
     * remain. The default tools are built last, so the final configureBounds measures the real
     * buttons.
     */
    public InMapToolbar(DisplayPosition displayPosition, WorldControlLayer worldControlLayer) {
        initComponents();
        configureWrappingToolbarLayout();
        setDisplayPosition(displayPosition);
        setWorldControlLayer(worldControlLayer);
        initDefaultTools();
        showDefaultTools();
    }

    /**
     * Swaps both panels to WrappingFlowLayout with zero gaps and relaxes the size limits set in
     * initComponents. The toolbar can then shrink to 1 pixel wide and grow to as many rows as the
     * tools need, while the minimum height still leaves room for one row plus padding.
     */
    private void configureWrappingToolbarLayout() {
        setMinimumSize(new Dimension(1, TOOLBAR_ROW_HEIGHT + TOOLBAR_VERTICAL_PADDING));
        setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

        jAddPanel.setLayout(new WrappingFlowLayout(FlowLayout.LEFT, 0, 0));
        jAddPanel.setMinimumSize(new Dimension(1, TOOLBAR_ROW_HEIGHT));
        jAddPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

        jOtherPanel.setLayout(new WrappingFlowLayout(FlowLayout.LEFT, 0, 0));
        jOtherPanel.setMinimumSize(new Dimension(1, TOOLBAR_ROW_HEIGHT));
        jOtherPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
    }
    
    /**
     * Creates the designer layout: two panels side by side in a GridBagLayout, the default panel
     * in column 0 and the caller-tool panel in column 1, each with 10-pixel left and right insets
     * that getToolPanelHorizontalInsets later adds into width calculations. The actions built here
     * receive editRelayListener, which is already set because field initializers run before the
     * constructor body calls this method.
     */
    private void initComponents() {
        jAddPanel = new javax.swing.JPanel();
        jFactoidsButton = new javax.swing.JButton();
        jCreatObjectButton = new javax.swing.JButton();
        jImportButton = new javax.swing.JButton();
        jSubmitButton = new javax.swing.JButton();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 32767));
        jCreateNationButton = new javax.swing.JButton();
        jCreateProvinceButton = new javax.swing.JButton();
        jCreateCulturalGroupButton = new javax.swing.JButton();
        filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 32767));
        jCreateCityButton = new javax.swing.JButton();
        jCreateNeighborhoodButton = new javax.swing.JButton();
        jCreateBuildingButton = new javax.swing.JButton();
        jCreateRoadButton = new javax.swing.JButton();
        filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 32767));
        jCreatePersonButton = new javax.swing.JButton();
        jCreateShipButton = new javax.swing.JButton();
        jCreateArmyButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        jOtherPanel = new javax.swing.JPanel();

        setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // These fixed limits are overridden by configureWrappingToolbarLayout, which the
        // constructor calls right after this method.
        setMaximumSize(new java.awt.Dimension(32767, 30 + TOOLBAR_VERTICAL_PADDING * 2));
        setMinimumSize(new java.awt.Dimension(200, 30 + TOOLBAR_VERTICAL_PADDING * 2));
        setLayout(new java.awt.GridBagLayout());

        jAddPanel.setMinimumSize(new java.awt.Dimension(300, 36));
        jAddPanel.setOpaque(false);
        jAddPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        jFactoidsButton.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
        jFactoidsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        jFactoidsButton.setToolTipText("Show all factoid edits, types, and citations.");
        jFactoidsButton.setBorderPainted(false);
        jFactoidsButton.setContentAreaFilled(false);
        jFactoidsButton.setFocusable(false);
        jFactoidsButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jFactoidsButton.setMargin(new java.awt.Insets(2, 0, 2, 0));
        jFactoidsButton.setName("Import"); // NOI18N
        jFactoidsButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jFactoidsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFactoidsButtonActionPerformed(evt);
            }
        });
        jAddPanel.add(jFactoidsButton);

        // Label-only action with no object type, unlike the typed CreateObjectAction instances
        // below; it still reports through the relay listener.
        jCreatObjectButton.setAction(new org.cymetix.manager.object.action.CreateObjectAction("Create object").addListener(editRelayListener));
        jCreatObjectButton.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
        jCreatObjectButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
        jCreatObjectButton.setText("");
        jCreatObjectButton.setToolTipText("Create a new object, with a new name, type, and timeline.");
        jCreatObjectButton.setBorderPainted(false);
        jCreatObjectButton.setContentAreaFilled(false);
        jCreatObjectButton.setFocusable(false);
        jCreatObjectButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreatObjectButton.setMargin(new java.awt.Insets(5, 5, 5, 5));
        jCreatObjectButton.setName("Add"); // NOI18N
        jCreatObjectButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jCreatObjectButton);

        jImportButton.setAction(new org.cymetix.manager.object.action.ImportAction().addListener(editRelayListener));
        jImportButton.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
        jImportButton.setIcon(new com.formdev.flatlaf.extras.FlatSVGIcon("org/cymetix/manager/palette/feather/file_plus_icon.svg"));
        jImportButton.setText("");
        jImportButton.setToolTipText("Import objects from the web or from a file...");
        jImportButton.setBorderPainted(false);
        jImportButton.setContentAreaFilled(false);
        jImportButton.setFocusable(false);
        jImportButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jImportButton.setMargin(new java.awt.Insets(5, 5, 5, 5));
        jImportButton.setName("Import"); // NOI18N
        jImportButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jImportButton);

        jSubmitButton.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
        jSubmitButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/028.png"))); // NOI18N
        jSubmitButton.setToolTipText("Submit all factoid edits to the Running Reality website...");
        jSubmitButton.setBorderPainted(false);
        jSubmitButton.setContentAreaFilled(false);
        jSubmitButton.setFocusable(false);
        jSubmitButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jSubmitButton.setMargin(new java.awt.Insets(5, 5, 5, 5));
        jSubmitButton.setName("Import"); // NOI18N
        jSubmitButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jSubmitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSubmitButtonActionPerformed(evt);
            }
        });
        jAddPanel.add(jSubmitButton);

        jAddPanel.add(filler1);

        // Typed creation buttons built by the designer; initDefaultTools replaces them with
        // buttons made by createObjectButton from the types array.
        jCreateNationButton.setAction(new org.cymetix.manager.object.action.CreateObjectAction(Nation.TYPE, "").addListener(editRelayListener));
        jCreateNationButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jCreateNationButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/organization/government/Nation.png"))); // NOI18N
        jCreateNationButton.setToolTipText("Create a new nation.");
        jCreateNationButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jCreateNationButton.setBorderPainted(false);
        jCreateNationButton.setFocusable(false);
        jCreateNationButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreateNationButton.setPreferredSize(new java.awt.Dimension(40, 38));
        jCreateNationButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jCreateNationButton);

        jCreateProvinceButton.setAction(new org.cymetix.manager.object.action.CreateObjectAction(Province.TYPE, "").addListener(editRelayListener));
        jCreateProvinceButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jCreateProvinceButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/organization/government/Province.png"))); // NOI18N
        jCreateProvinceButton.setToolTipText("Create a new province.");
        jCreateProvinceButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jCreateProvinceButton.setBorderPainted(false);
        jCreateProvinceButton.setFocusable(false);
        jCreateProvinceButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreateProvinceButton.setPreferredSize(new java.awt.Dimension(40, 38));
        jCreateProvinceButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jCreateProvinceButton);

        jCreateCulturalGroupButton.setAction(new org.cymetix.manager.object.action.CreateObjectAction(CulturalGroup.TYPE, "").addListener(editRelayListener));
        jCreateCulturalGroupButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jCreateCulturalGroupButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/demography/ethnicity/CulturalGroup.png"))); // NOI18N
        jCreateCulturalGroupButton.setToolTipText("Create a new cultural group.");
        jCreateCulturalGroupButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jCreateCulturalGroupButton.setBorderPainted(false);
        jCreateCulturalGroupButton.setFocusable(false);
        jCreateCulturalGroupButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreateCulturalGroupButton.setPreferredSize(new java.awt.Dimension(40, 38));
        jCreateCulturalGroupButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jCreateCulturalGroupButton);

        jAddPanel.add(filler2);

        jCreateCityButton.setAction(new org.cymetix.manager.object.action.CreateObjectAction(City.TYPE, "").addListener(editRelayListener));
        jCreateCityButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jCreateCityButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/location/City.png"))); // NOI18N
        jCreateCityButton.setToolTipText("Create a new city.");
        jCreateCityButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jCreateCityButton.setBorderPainted(false);
        jCreateCityButton.setFocusable(false);
        jCreateCityButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreateCityButton.setPreferredSize(new java.awt.Dimension(40, 38));
        jCreateCityButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jCreateCityButton);

        jCreateNeighborhoodButton.setAction(new org.cymetix.manager.object.action.CreateObjectAction(Neighborhood.TYPE, "").addListener(editRelayListener));
        jCreateNeighborhoodButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jCreateNeighborhoodButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/location/Neighborhood.png"))); // NOI18N
        jCreateNeighborhoodButton.setToolTipText("Create a new neighborhood.");
        jCreateNeighborhoodButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jCreateNeighborhoodButton.setBorderPainted(false);
        jCreateNeighborhoodButton.setFocusable(false);
        jCreateNeighborhoodButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreateNeighborhoodButton.setPreferredSize(new java.awt.Dimension(40, 38));
        jCreateNeighborhoodButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jCreateNeighborhoodButton);

        jCreateBuildingButton.setAction(new org.cymetix.manager.object.action.CreateObjectAction(Building.TYPE, "").addListener(editRelayListener));
        jCreateBuildingButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jCreateBuildingButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/structure/Building.png"))); // NOI18N
        jCreateBuildingButton.setToolTipText("Create a new building.");
        jCreateBuildingButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jCreateBuildingButton.setBorderPainted(false);
        jCreateBuildingButton.setFocusable(false);
        jCreateBuildingButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreateBuildingButton.setPreferredSize(new java.awt.Dimension(40, 38));
        jCreateBuildingButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jCreateBuildingButton);

        jCreateRoadButton.setAction(new org.cymetix.manager.object.action.CreateObjectAction(Road.TYPE, "").addListener(editRelayListener));
        jCreateRoadButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jCreateRoadButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/route/Road.png"))); // NOI18N
        jCreateRoadButton.setToolTipText("Create a new road.");
        jCreateRoadButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jCreateRoadButton.setBorderPainted(false);
        jCreateRoadButton.setFocusable(false);
        jCreateRoadButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreateRoadButton.setPreferredSize(new java.awt.Dimension(40, 38));
        jCreateRoadButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jCreateRoadButton);

        jAddPanel.add(filler3);

        jCreatePersonButton.setAction(new org.cymetix.manager.object.action.CreateObjectAction(Person.TYPE, "").addListener(editRelayListener));
        jCreatePersonButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jCreatePersonButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/demography/Person.png"))); // NOI18N
        jCreatePersonButton.setToolTipText("Create a new person.");
        jCreatePersonButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jCreatePersonButton.setBorderPainted(false);
        jCreatePersonButton.setFocusable(false);
        jCreatePersonButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreatePersonButton.setPreferredSize(new java.awt.Dimension(40, 38));
        jCreatePersonButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jCreatePersonButton);

        jCreateShipButton.setAction(new org.cymetix.manager.object.action.CreateObjectAction(Ship.TYPE, "").addListener(editRelayListener));
        jCreateShipButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jCreateShipButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/technology/vehicle/Ship.png"))); // NOI18N
        jCreateShipButton.setToolTipText("Create a new ship.");
        jCreateShipButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jCreateShipButton.setBorderPainted(false);
        jCreateShipButton.setFocusable(false);
        jCreateShipButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreateShipButton.setPreferredSize(new java.awt.Dimension(40, 38));
        jCreateShipButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jCreateShipButton);

        jCreateArmyButton.setAction(new org.cymetix.manager.object.action.CreateObjectAction(Army.TYPE, "").addListener(editRelayListener));
        jCreateArmyButton.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jCreateArmyButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/organization/military/Army.png"))); // NOI18N
        jCreateArmyButton.setToolTipText("Create a new army.");
        jCreateArmyButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jCreateArmyButton.setBorderPainted(false);
        jCreateArmyButton.setFocusable(false);
        jCreateArmyButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jCreateArmyButton.setPreferredSize(new java.awt.Dimension(40, 38));
        jCreateArmyButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jAddPanel.add(jCreateArmyButton);

        // This label is dropped when initDefaultTools clears jAddPanel in the constructor, so it
        // does not appear in the built toolbar.
        jLabel1.setText("Add others to types[] in code");
        jAddPanel.add(jLabel1);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        // A weightx of 1.0 here against 0.01 for the caller-tool column gives nearly all spare
        // width to the default panel when both are laid out.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
        add(jAddPanel, gridBagConstraints);

        jOtherPanel.setMaximumSize(new java.awt.Dimension(32767, 36));
        jOtherPanel.setMinimumSize(new java.awt.Dimension(10, 36));
        jOtherPanel.setOpaque(false);
        java.awt.FlowLayout flowLayout1 = new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0);
        // Baseline alignment set here is lost when configureWrappingToolbarLayout replaces this
        // layout.
        flowLayout1.setAlignOnBaseline(true);
        jOtherPanel.setLayout(flowLayout1);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.01;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
        add(jOtherPanel, gridBagConstraints);
    }

    /**
     * Opens the world-data view through the sidebar's ShowWorldData action.
     */
    private void jFactoidsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        new ShowWorldData().perform();
    }

    /**
     * Any exception from submission is shown to the user as an error dialog with the exception's
     * message, parented to this toolbar; nothing is rethrown.
     */
    private void jSubmitButtonActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            SubmissionManagementUtilities.submit();
        }
        catch (Exception e) {
            javax.swing.JOptionPane.showMessageDialog(this, e.getMessage(), "Submission Error", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Drives the default creation buttons built by initDefaultTools, in order. Each RRObjectType
     * becomes a button and each null becomes a 10-pixel spacer. Each nested array becomes a
     * collapsible category whose first element is the category label as a String and whose other
     * elements are types. Entries of any other kind are skipped.
     */
    private Object[] types = new Object[] {
            Nation.TYPE,
            Province.TYPE,
            CulturalGroup.TYPE,
            null,
            City.TYPE,
            RailLine.TYPE,
            Road.TYPE,
            Building.TYPE,
            Site.TYPE,
            null,
            Person.TYPE,
            Ship.TYPE,
            new Object[] {"military", War.TYPE, Battle.TYPE, Army.TYPE, Infantry.TYPE, Cavalry.TYPE, Archer.TYPE, Artillery.TYPE, Armor.TYPE, MechanizedInfantry.TYPE, FieldHeadquarters.TYPE, FieldFortification.TYPE},
            new Object[] {"nature", Park.TYPE, Plaza.TYPE, Forest.TYPE, TreeLine.TYPE, Tree.TYPE, River.TYPE, Stream.TYPE, Bay.TYPE, Lake.TYPE, Mountain.TYPE, Storm.TYPE, Beach.TYPE}
        };
    
    
    /**
     * Moves each given component into jOtherPanel, appending to whatever is already there, and
     * restyles it as a compact row item. jOtherPanel then becomes the only visible panel. Passing
     * null hides both panels instead, which makes configureBounds shrink the toolbar to zero size.
     * An empty list still shows jOtherPanel, with nothing in it.
     */
    public void showTools(List<Component> tools) {
        if (tools == null) {
            jOtherPanel.setVisible(false);
            jAddPanel.setVisible(false);
            configureBounds();
            return;
        }
        for (Component c : tools) {
            // The enabled state is read before the move and restyling and set again afterwards, so
            // a tool that arrives disabled stays disabled.
            boolean b = c.isEnabled();
            // A component can have only one parent, so it is detached from any earlier container
            // before being added here.
            if (c.getParent() != null) {
                c.getParent().remove(c);
            }
            jOtherPanel.add(c);
            if (c instanceof JButton cb) {
                // Button labels are shown in upper case; a label of "Save" becomes "SAVE".
                cb.setText(cb.getText().toUpperCase());
            }
            c.setFont(new Font("Helvetica", 0, 10));
            c.setEnabled(b);
            c.setMinimumSize(new Dimension(25, TOOLBAR_ROW_HEIGHT));
            // Keeps the component's own preferred width but forces the row height, so each tool
            // fills one 38-pixel row.
            c.setPreferredSize(new Dimension(c.getPreferredSize().width, TOOLBAR_ROW_HEIGHT));
        }
        jOtherPanel.setVisible(true);
        jAddPanel.setVisible(false);
        configureBounds();
    }
    
    /**
     * Discards the caller tools and returns to the default panel. The default buttons are not
     * rebuilt, so category groups keep their open or closed state; resetTools rebuilds them.
     */
    public void showDefaultTools() {
        jOtherPanel.removeAll();
        jOtherPanel.setVisible(false);
        jAddPanel.setVisible(true);
        configureBounds();
    }
    
    /**
     * Saves the components currently in jOtherPanel, then replaces them with the given tools. The
     * saved list is overwritten on every call, so after two calls in a row
     * returnFromTemporaryTools restores the first set of temporary tools, not the tools from
     * before them.
     */
    public void showTemporaryTools(List<Component> temporarilyShownTools) {
        toolsHiddenWhileTemporaryToolsAreBeingShown.clear();
        toolsHiddenWhileTemporaryToolsAreBeingShown.addAll(Arrays.asList(jOtherPanel.getComponents()));
        clearTools();
        showTools(temporarilyShownTools);
    }
    
    /**
     * Puts back the tools saved by showTemporaryTools and empties the saved list. Without a prior
     * call the list is empty, and the result is a visible but empty jOtherPanel.
     */
    public void returnFromTemporaryTools() {
        clearTools();
        showTools(toolsHiddenWhileTemporaryToolsAreBeingShown);
        toolsHiddenWhileTemporaryToolsAreBeingShown.clear();
    }
    
    /**
     * Rebuilds the default buttons, which re-checks whether the current world is a project and
     * closes every category group, then shows the default panel.
     */
    public void resetTools() {
        initDefaultTools();
        showDefaultTools();
    }
    
    /**
     * Finds the project button only by position and label: it must be the first component of
     * jAddPanel and its text must equal "project", ignoring case. initDefaultTools puts a project
     * button first only for project worlds; otherwise the first component is the factoids button
     * and the result is empty.
     */
    public Optional<JButton> getProjectsButton() {
        Component c = jAddPanel.getComponent(0);
        if (c instanceof JButton b && b.getText().equalsIgnoreCase("project")) {
            return Optional.of(b);
        }
        return Optional.empty();
    }
    
    
    /**
     * Snapshot of jOtherPanel's components, taken by showTemporaryTools and consumed by
     * returnFromTemporaryTools.
     */
    private final ArrayList<Component> toolsHiddenWhileTemporaryToolsAreBeingShown = new ArrayList<>();
    
    /**
     * Empties jOtherPanel without changing which panel is visible, then recomputes the bounds.
     */
    public void clearTools() {
        jOtherPanel.removeAll();
        configureBounds();
    }
    
    
    private DisplayPosition dp;
    
    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }
    
    @Override
    public final void setDisplayPosition(DisplayPosition displayPosition) {
        dp = displayPosition;
    }
    
    
    private WorldControlLayer worldControlLayer;

    /**
     * Registered on the current world control layer, so the toolbar's width cap and wrapping are
     * recomputed each time the layer is resized.
     */
    private final ComponentAdapter worldControlLayerResizeListener = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
            configureBounds();
        }
    };
    
    @Override
    public WorldControlLayer getWorldControlLayer() {
        return worldControlLayer;
    }

    /**
     * Moves the resize listener from the old layer to the new one. When the same layer is passed
     * again, only the bounds are recomputed, so the listener is not registered twice on it. A null
     * layer is allowed; configureBounds then sizes the toolbar as a single row.
     */
    @Override
    public final void setWorldControlLayer(WorldControlLayer worldControlLayer) {
        if (this.worldControlLayer == worldControlLayer) {
            configureBounds();
            return;
        }
        if (this.worldControlLayer != null) {
            this.worldControlLayer.removeComponentListener(worldControlLayerResizeListener);
        }
        this.worldControlLayer = worldControlLayer;
        if (this.worldControlLayer != null) {
            this.worldControlLayer.addComponentListener(worldControlLayerResizeListener);
        }
        configureBounds();
    }
    
    
    /**
     * Stays at -100 until setPreferredLayerDepth is called.
     */
    private int layer = -100;

    @Override
    public void setPreferredLayerDepth(int layer) {
        this.layer = layer;
    }

    @Override
    public int getPreferredLayerDepth() {
        return layer;
    }
    
    /**
     * Always false: the toolbar reports that it does not block object selections.
     */
    @Override
    public boolean getShouldBlockObjectSelections() {
        return false;
    }
    
    
    /**
     * Changed only through setActive, which notifies activation listeners.
     */
    private boolean isActive = false;

    @Override
    public boolean isActive() {
        return isActive;
    }

    /**
     * Fires ACTIVATION_EVENT to listeners added through addActivationListener. When the new value
     * equals the old one, Component's boolean firePropertyChange sends nothing.
     */
    @Override
    public void setActive(boolean newValue) {
        boolean oldValue = isActive;
        isActive = newValue;
        firePropertyChange("ACTIVATION_EVENT", oldValue, newValue);
    }

    /**
     * Close listeners share this component's property-change support, keyed by the CLOSE_EVENT
     * name.
     */
    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener) {
        addPropertyChangeListener("CLOSE_EVENT", listener);
    }

    @Override
    public synchronized void removeCloseListener(PropertyChangeListener listener) {
        removePropertyChangeListener("CLOSE_EVENT", listener);
    }
    
    @Override
    public void addActivationListener(PropertyChangeListener listener) {
        addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    @Override
    public void removeActivationListener(PropertyChangeListener listener) {
        removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }
    
    
    /**
     * Only one edit listener is held; adding a second replaces the first.
     */
    private SidebarListener editListener = null;
    
    public void addEditListener(SidebarListener listener) {
        editListener = listener;
    }
    
    /**
     * Clears the edit listener whatever argument is passed, even one that is not the registered
     * listener.
     */
    public void removeEditListener(SidebarListener listener) {
        editListener = null;
    }
    
    /**
     * Handed to each CreateObjectAction and ImportAction when they are created. Because it
     * forwards to the editListener field at event time, the listener can change later without
     * rewiring the actions.
     */
    private final SidebarListener editRelayListener = new SidebarListener() {
        @Override
        public void actionPerformed(SidebarEvent e) {
            editListener.actionPerformed(e);
        }
    };

    /**
     * No object is tied to this toolbar, so both object accessors throw
     * UnsupportedOperationException; callers of the WorldControl interface must not use them here.
     */
    @Override
    public RRObject getObject() {
        throw new UnsupportedOperationException(getClass() + " Not supported yet.");
    }

    @Override
    public void setObject(RRObject object) {
        throw new UnsupportedOperationException(getClass() + " Not supported yet.");
    }
    
    
    /**
     * Recomputes position and size from the visible panel. Example: a layer 1000 pixels wide and a
     * default panel needing 900 pixels on one row, insets included. x = 340 and the available
     * width is 1000 - 340 - 20 = 640, so w = 640. Insets are 1 + 1 from the border plus 10 + 10
     * from the grid-bag constraints, 22 in all, so the panel gets 618. If the buttons wrap onto
     * two 38-pixel rows with no panel insets, the panel measures 76 and h = 78.
     */
    private void configureBounds() {
        // Drops any fixed preferred size, so the toolbar's preferred size is again computed from
        // its layout.
        setPreferredSize(null);

        int x = MAP_LEFT_MARGIN + SIDEBAR_WIDTH_RESERVATION + TOOLBAR_X_GAP;
        int y = TOOLBAR_Y;

        JPanel activeToolPanel = getActiveToolPanel();
        // With neither panel visible, the toolbar keeps its position but takes zero size.
        if (activeToolPanel == null) {
            setBounds(x, y, 0, 0);
            revalidate();
            repaint();
            return;
        }

        int toolPanelHorizontalInsets = getToolPanelHorizontalInsets(activeToolPanel);
        int w = getToolbarWidth(x, activeToolPanel, toolPanelHorizontalInsets);
        // Panel width is the toolbar width minus the insets, at least 1; 640 - 22 = 618 in the
        // example above.
        int activeToolPanelWidth = Math.max(1, w - toolPanelHorizontalInsets);

        // Gives the panel its final width before measuring, so later layout passes, which read the
        // panel's current width in getTargetWidth, wrap at the same width; the height keeps at
        // least one row.
        activeToolPanel.setSize(activeToolPanelWidth, Math.max(activeToolPanel.getHeight(), TOOLBAR_ROW_HEIGHT));
        Dimension activeToolPanelSize = getPreferredToolPanelSize(activeToolPanel, activeToolPanelWidth);

        // Never shorter than one row plus padding, 40 pixels, even for an empty panel.
        int h = Math.max(TOOLBAR_ROW_HEIGHT + TOOLBAR_VERTICAL_PADDING,
                activeToolPanelSize.height + TOOLBAR_VERTICAL_PADDING);
        setBounds(x, y, w, h);
        activeToolPanel.revalidate();
        revalidate();
        repaint();
    }

    /**
     * jAddPanel wins when both panels are visible; the result is null when neither is.
     */
    private JPanel getActiveToolPanel() {
        if (jAddPanel.isVisible()) {
            return jAddPanel;
        }
        if (jOtherPanel.isVisible()) {
            return jOtherPanel;
        }
        return null;
    }

    /**
     * The toolbar is as wide as its tools on one row, but no wider than the layer space to the
     * right of x minus the right margin. A 500-pixel layer gives max(1, 500 - 340 - 20) = 140.
     * Without a layer, or before the layer has a width, the single-row width is used.
     */
    private int getToolbarWidth(int toolbarX, JPanel activeToolPanel, int toolPanelHorizontalInsets) {
        if (worldControlLayer != null && worldControlLayer.getWidth() > 0) {
            int singleRowWidth = getSingleRowToolbarWidth(activeToolPanel, toolPanelHorizontalInsets);
            int availableWidth = Math.max(1, worldControlLayer.getWidth() - toolbarX - TOOLBAR_RIGHT_MARGIN);
            return Math.min(singleRowWidth, availableWidth);
        }
        return getSingleRowToolbarWidth(activeToolPanel, toolPanelHorizontalInsets);
    }

    /**
     * Measures the panel at NO_WRAP_WIDTH so its tools land on one row, then adds the horizontal
     * insets; the result is at least 1.
     */
    private int getSingleRowToolbarWidth(JPanel activeToolPanel, int toolPanelHorizontalInsets) {
        return Math.max(1, getPreferredToolPanelSize(activeToolPanel, NO_WRAP_WIDTH).width + toolPanelHorizontalInsets);
    }

    /**
     * Sums the toolbar's own left and right insets with the grid-bag insets of the given panel;
     * with the settings from initComponents that is 1 + 1 + 10 + 10 = 22.
     */
    private int getToolPanelHorizontalInsets(JPanel activeToolPanel) {
        Insets toolbarInsets = getInsets();
        int horizontalInsets = toolbarInsets.left + toolbarInsets.right;

        LayoutManager layout = getLayout();
        if (layout instanceof GridBagLayout gridBagLayout) {
            Insets toolPanelInsets = gridBagLayout.getConstraints(activeToolPanel).insets;
            if (toolPanelInsets != null) {
                horizontalInsets += toolPanelInsets.left + toolPanelInsets.right;
            }
        }

        return horizontalInsets;
    }

    /**
     * Only WrappingFlowLayout can be measured at a chosen width; any other layout returns its
     * normal preferred size and ignores the width.
     */
    private Dimension getPreferredToolPanelSize(JPanel panel, int width) {
        LayoutManager layout = panel.getLayout();
        if (layout instanceof WrappingFlowLayout wrappingLayout) {
            return wrappingLayout.preferredLayoutSize(panel, width);
        }
        return panel.getPreferredSize();
    }

    /**
     * Its preferred and minimum sizes report the height of all rows needed at the container's
     * width, where a plain FlowLayout reports a single row, so parents give the panel enough
     * height for wrapped tools. Placing the components is left to FlowLayout itself.
     */
    private static final class WrappingFlowLayout extends FlowLayout {

        public WrappingFlowLayout(int align, int hgap, int vgap) {
            super(align, hgap, vgap);
        }

        /**
         * Measured at the container's current width, as found by getTargetWidth.
         */
        @Override
        public Dimension preferredLayoutSize(Container target) {
            return preferredLayoutSize(target, getTargetWidth(target));
        }

        private Dimension preferredLayoutSize(Container target, int targetWidth) {
            return layoutSize(target, targetWidth, true);
        }

        /**
         * Uses each component's minimum size instead of its preferred size, and does not measure
         * nested wrapping panels at the target width.
         */
        @Override
        public Dimension minimumLayoutSize(Container target) {
            return layoutSize(target, getTargetWidth(target), false);
        }

        /**
         * Falls back to the parent's width when the container has not been sized yet, and to
         * NO_WRAP_WIDTH when neither has a width, so an unsized panel is measured as one row.
         */
        private int getTargetWidth(Container target) {
            int targetWidth = target.getWidth();
            if (targetWidth <= 0 && target.getParent() != null) {
                targetWidth = target.getParent().getWidth();
            }
            return targetWidth > 0 ? targetWidth : NO_WRAP_WIDTH;
        }

        /**
         * Packs visible components into rows left to right, starting a new row when the next
         * component would pass maxWidth. It returns the widest row and the summed row heights,
         * plus insets and gaps. Example with zero gaps and insets, maxWidth 100 and three 40 x 38
         * components: the first two make a row 80 wide; the third would reach 120, so that row
         * closes and a new one starts; the result is 80 x 76.
         */
        private Dimension layoutSize(Container target, int targetWidth, boolean preferred) {
            // Holds the AWT tree lock, as layout managers do, so the component list does not
            // change during measurement.
            synchronized (target.getTreeLock()) {
                Insets insets = target.getInsets();
                int maxWidth = targetWidth - insets.left - insets.right - getHgap() * 2;
                // A target with no room left after insets and gaps is treated as unbounded, which
                // gives a single row.
                if (maxWidth <= 0) {
                    maxWidth = NO_WRAP_WIDTH;
                }

                Dimension size = new Dimension(0, 0);
                int rowWidth = 0;
                int rowHeight = 0;

                for (Component component : target.getComponents()) {
                    if (!component.isVisible()) {
                        continue;
                    }

                    // Nested containers are measured against the same row limit, never less than
                    // 1.
                    Dimension componentSize = getComponentSize(component, Math.max(1, maxWidth), preferred);

                    // A component wider than maxWidth still gets a row to itself, because a new
                    // row is started only when the current row is not empty.
                    if (rowWidth != 0 && rowWidth + getHgap() + componentSize.width > maxWidth) {
                        addRow(size, rowWidth, rowHeight);
                        rowWidth = componentSize.width;
                        rowHeight = componentSize.height;
                    }
                    else {
                        if (rowWidth > 0) {
                            rowWidth += getHgap();
                        }
                        rowWidth += componentSize.width;
                        rowHeight = Math.max(rowHeight, componentSize.height);
                    }
                }

                // Closes the last row; with no visible components this adds nothing to the height.
                addRow(size, rowWidth, rowHeight);

                // Gaps are counted on both outer edges, matching how the width limit was reduced
                // at the start.
                size.width += insets.left + insets.right + getHgap() * 2;
                size.height += insets.top + insets.bottom + getVgap() * 2;
                return size;
            }
        }

        /**
         * Preferred sizes of nested wrapping containers are taken at the given width, so they wrap
         * inside this row; everything else reports its usual preferred or minimum size.
         */
        private Dimension getComponentSize(Component component, int targetWidth, boolean preferred) {
            if (preferred && component instanceof Container container &&
                    container.getLayout() instanceof WrappingFlowLayout wrappingLayout) {
                return wrappingLayout.preferredLayoutSize(container, targetWidth);
            }
            return preferred ? component.getPreferredSize() : component.getMinimumSize();
        }

        /**
         * Widens the total to the widest row so far and stacks rows vertically, with a vertical
         * gap between rows but none before the first. A row of zero height adds no height and no
         * gap.
         */
        private void addRow(Dimension size, int rowWidth, int rowHeight) {
            size.width = Math.max(size.width, rowWidth);
            if (rowHeight <= 0) {
                return;
            }

            if (size.height > 0) {
                size.height += getVgap();
            }
            size.height += rowHeight;
        }
    }

    
    /**
     * Rebuilds jAddPanel from scratch in a fixed order: an optional project button and 5-pixel
     * spacer, the factoids and create-object buttons, a spacer, the entries of types, another
     * spacer, then import and submit. The same button instances from initComponents are re-added
     * each time, so their actions and listeners carry over.
     */
    private void initDefaultTools() {
        jAddPanel.removeAll();
        
        // The project button is added only when the current world reports being a project. Any
        // exception while checking is swallowed, leaving the button out.
        try {
            if (Directory.getCurrentWorld().isProject()) {
                jAddPanel.add(ProjectAssistant.createProjectButton());
                jAddPanel.add(new Box.Filler(new Dimension(5, 0), new Dimension(5, 0), new Dimension(5, Short.MAX_VALUE)));
            }
        }
        catch (Exception e) {}
        
        jAddPanel.add(jFactoidsButton);
        jAddPanel.add(jCreatObjectButton);
        jAddPanel.add(new Box.Filler(new Dimension(10, 0), new Dimension(10, 0), new Dimension(10, Short.MAX_VALUE)));
        
        for (Object type : types) {
            if (type == null) {
                jAddPanel.add(new Box.Filler(new Dimension(10, 0), new Dimension(10, 0), new Dimension(10, Short.MAX_VALUE)));
            }
            else if (type instanceof RRObjectType) {
                jAddPanel.add(createObjectButton((RRObjectType)type));
            }
            else if (type instanceof Object[]) {
                // Adds the category toggle followed by its hidden buttons, inline in jAddPanel.
                addObjectSubpanelButtons((Object[])type);
            }
        }
        
        jAddPanel.add(new Box.Filler(new Dimension(10, 0), new Dimension(10, 0), new Dimension(10, Short.MAX_VALUE)));
        jAddPanel.add(jImportButton);
        jAddPanel.add(jSubmitButton);
    }

    /**
     * Builds one borderless 40 x 38 creation button for the given type. Its action reports to
     * editRelayListener, and its tooltip uses the type's short name in lower case; a short name of
     * "City" gives "Create a new city".
     */
    private JButton createObjectButton(RRObjectType type) {
        JButton button = new JButton();
        button.setName(type.shortName());
        button.setAction(new CreateObjectAction(type, "").addListener(editRelayListener));
        button.setFont(new Font("Helvetica Neue", Font.PLAIN, 12));
        button.setIcon(new ImageIcon(type.icon()));
        button.setToolTipText("Create a new " + type.shortName().toLowerCase());
        button.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setPreferredSize(new Dimension(40, TOOLBAR_ROW_HEIGHT));
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        return button;
    }
    
    /**
     * Splits a category entry from types. Element 0 must be a String label and each later element
     * an RRObjectType, otherwise the casts throw ClassCastException. The military entry has 12
     * elements and yields the label plus 11 types.
     */
    private void addObjectSubpanelButtons(Object[] data) {
        String category = (String)data[0];
        // This local array shadows the types field.
        RRObjectType[] types = new RRObjectType[data.length - 1];
        for (int i = 1; i < data.length; i++) {
            types[i - 1] = (RRObjectType)data[i];
        }
        addObjectSubpanelButtons(category, types);
    }

    /**
     * Adds a toggle button labelled with the category in upper case, then one hidden creation
     * button per type right after it. Opened buttons appear inline next to the toggle and can wrap
     * onto new rows.
     */
    private void addObjectSubpanelButtons(String category, RRObjectType[] types) {
        ArrayList<JButton> subpanelButtons = new ArrayList<>();
        
        JButton openbutton = new JButton(category.toUpperCase());
        openbutton.setName(category);
        openbutton.setIcon(new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/disclosure_closed.png")));
        openbutton.setIconTextGap(2);
        openbutton.setFont(new Font("Helvetica Neue", Font.PLAIN, 11));
        openbutton.setToolTipText("Show creation buttons for this category");
        openbutton.setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
        openbutton.setBorderPainted(false);
        openbutton.setContentAreaFilled(false);
        openbutton.setFocusable(false);
        openbutton.setHorizontalTextPosition(SwingConstants.LEFT);
        openbutton.setVerticalTextPosition(SwingConstants.CENTER);
        openbutton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the group when all its buttons are hidden and otherwise closes it, so a
                // group with any button visible is hidden in full on the next click.
                boolean showButtons = subpanelButtons.stream().noneMatch(Component::isVisible);
                subpanelButtons.forEach(button -> button.setVisible(showButtons));
                // Marks the panel's layout stale before configureBounds remeasures, so the toolbar
                // grows or shrinks by the rows the group adds or removes.
                jAddPanel.invalidate();
                configureBounds();
            }
        });
        jAddPanel.add(openbutton);
        
        for (RRObjectType type : types) {
            JButton button = createObjectButton(type);
            // Buttons start hidden, and the layout skips invisible components, so a closed group
            // takes no space.
            button.setVisible(false);
            subpanelButtons.add(button);
            jAddPanel.add(button);
        }
    }
    
}
