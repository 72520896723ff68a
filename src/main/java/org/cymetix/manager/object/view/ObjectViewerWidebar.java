/*
 * Shows one RRObject in a wide panel. A column of relationship toggle buttons on the left picks a
 * relationship class, and a card area in the centre shows the object's factoid list, event graph
 * or data graph for that class. setObject is the entry point: it rebuilds the viewer components
 * (only when a DisplayPosition is also set), fits a shared timeline's year range to the object's
 * dates, rebuilds the relationship buttons and clicks the "Everything" button, whose handler calls
 * setNowShowing. The selected button in jShowLinkButtonGroup is shared state:
 * getCurrentRelationshipClass reads it, and a custom border paints an arrow beside it. A filter
 * popup bound to a FilterSet and an EDIT popup of factoid actions work on the current list
 * selection, and jumps or close requests go out through a single SelectionListener and a
 * "CLOSE_EVENT" property change.
 */
package org.cymetix.manager.object.view;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.view.RRDataViewFactory;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.CloseableControl;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.action.CopyFactoidAction;
import org.cymetix.manager.object.action.DeleteFactoidAction;
import org.cymetix.manager.object.action.EditCitationFactoidAction;
import org.cymetix.manager.object.action.EditDateFactoidAction;
import org.cymetix.manager.object.action.PasteFactoidAction;
import org.cymetix.manager.object.action.VoidFactoidAction;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.object.view.list.FilterSet;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;
import org.cymetix.manager.util.TimelineRenderer;

/**
* A utilitarian panel used for quickly viewing or editing the key
* elements of an object: its factoids, events and data graphs, filtered
* by relationship type.
*/
public final class ObjectViewerWidebar extends JPanel implements CloseableControl, SelectionSource {

	//Constructors
	public ObjectViewerWidebar() {
		// initComponents must run before anything else because every Swing field it assigns is
		// null until then, and setNowShowing reads jDataPanel's CardLayout and the mode toggle
		// buttons.
		initComponents();
		// Runs with object and display position still null, so the list viewer is the no-argument
		// instance and getCurrentRelationshipClass falls into its catch and returns null.
		setNowShowing(Showing.FACTOIDS);
		// The filter checkbox panel is hosted in a plain JPopupMenu so that it drops down under
		// the FILTER & SORT toggle like a menu.
		jPopup.add(jFilterPanel);
		// Keeps the FILTER & SORT toggle in step with the popup. However the popup closes, the
		// toggle is deselected, so the next click produces a SELECTED change and opens the popup
		// again.
		jPopup.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
				// Deselecting fires the toggle's item listener with DESELECTED, which calls
				// jPopup.setVisible(false) on a popup that is already closing.
				jSelectorToggleButton.setSelected(false);
				// Revalidates the filter set after the user may have changed checkboxes inside the
				// popup.
				jFilterSet.revalidate();
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent evt) {
				// A cancelled popup (for example a click outside it) gets the same reset as a
				// normal close.
				jSelectorToggleButton.setSelected(false);
				jFilterSet.revalidate();
			}
		});
		// Each call ties one FilterSet.Filter flag to one checkbox. The checkbox defaults set in
		// initComponents are type, data, event and metadata factoids on, and voids off.
		jFilterSet.connectToToggleButton(FilterSet.Filter.ShowTypes, jShowTypeFactoidsCheckBox);
		jFilterSet.connectToToggleButton(FilterSet.Filter.ShowData, jShowDataFactoidsCheckBox);
		jFilterSet.connectToToggleButton(FilterSet.Filter.ShowEvents, jShowEventFactoidsCheckBox);
		jFilterSet.connectToToggleButton(FilterSet.Filter.ShowVoids, jShowVoidsCheckBox);
		jFilterSet.connectToToggleButton(FilterSet.Filter.ShowMetadata, jShowMetadataCheckBox);
		// Only the "my factoids" radio button is connected. The "all factoids" button shares
		// buttonGroup1 with it, so choosing "all" takes effect by deselecting this button through
		// the group.
		jFilterSet.connectToToggleButton(FilterSet.Filter.ShowMyFactoids, jShowMyFactoidsRadioButton);
	}
	
	//Init GUI
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jShowAsButtonGroup = new javax.swing.ButtonGroup();
        jShowLinkButtonGroup = new javax.swing.ButtonGroup();
        // Menu of factoid actions opened under the EDIT toggle; the handlers act on the list
        // viewer's current selection.
        jFactoidActionPopupMenu = new javax.swing.JPopupMenu();
        jFactoidEditMenuItem = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        jFactoidCopyMenuItem = new javax.swing.JMenuItem();
        jFactoidPasteMenuItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jFactoidVoidMenuItem = new javax.swing.JMenuItem();
        jFactoidDeleteMenuItem = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        jFactoidDuplicateMenuItem = new javax.swing.JMenuItem();
        jFactoidDuplicateIntoNewObjectMenuItem = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        jFactoidExport1MenuItem = new javax.swing.JMenuItem();
        jFactoidExportAllMenuItem = new javax.swing.JMenuItem();
        // Content of the filter popup jPopup; the constructor adds it to jPopup after this method
        // returns.
        jFilterPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jShowMyFactoidsRadioButton = new javax.swing.JRadioButton();
        jAllFactoidsRadioButton = new javax.swing.JRadioButton();
        jSeparator6 = new javax.swing.JSeparator();
        jShowTypeFactoidsCheckBox = new javax.swing.JCheckBox();
        jShowDataFactoidsCheckBox = new javax.swing.JCheckBox();
        jShowEventFactoidsCheckBox = new javax.swing.JCheckBox();
        jShowVoidsCheckBox = new javax.swing.JCheckBox();
        jShowMetadataCheckBox = new javax.swing.JCheckBox();
        jSeparator7 = new javax.swing.JSeparator();
        jLabel3 = new javax.swing.JLabel();
        jSortByFactoidDateRadioButton = new javax.swing.JRadioButton();
        jSortByRecencyRadioButton = new javax.swing.JRadioButton();
        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        jToolbar = new javax.swing.JPanel();
        jObjectLabel = new javax.swing.JLabel();
        jCloseButton = new javax.swing.JButton();
        jDataSelectorPanel = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jShowingOptionPanel = new javax.swing.JPanel();
        jFactoidToggleButton = new javax.swing.JToggleButton();
        jEventToggleButton = new javax.swing.JToggleButton();
        jDataGraphToggleButton = new javax.swing.JToggleButton();
        jActionPanel = new javax.swing.JPanel();
        jSelectorToggleButton = new javax.swing.JToggleButton();
        jFactoidActionToggleButton = new javax.swing.JToggleButton();
        jObjectAddFactoidButton = new org.cymetix.manager.object.view.ObjectAddFactoidButton();
        jDataPanel = new javax.swing.JPanel();
        jFactoidEditorPanel = new javax.swing.JPanel();
        jOverviewNarrativePanel = new javax.swing.JPanel();
        jFactoidListPanel = new javax.swing.JPanel();
        jGraphDataPanel = new javax.swing.JPanel();
        jEventDataPanel = new javax.swing.JPanel();
        jRelationshipTabPanel = new javax.swing.JPanel();
        jTimelinePanel = new javax.swing.JPanel();
        jArrowSpacerLabel = new javax.swing.JLabel();

        // Both a cancel and a normal close deselect the EDIT toggle, so it never stays pressed
        // after its menu is gone.
        jFactoidActionPopupMenu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
                jFactoidActionPopupMenuPopupMenuCanceled(evt);
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
                jFactoidActionPopupMenuPopupMenuWillBecomeInvisible(evt);
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
            }
        });

        jFactoidEditMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_popupmenu.png"))); // NOI18N
        jFactoidEditMenuItem.setText("Edit factoid");
        // Starts disabled. The factoid selection listener installed in setNowShowing enables it
        // only for the user's own, non-voided factoid in an editable world.
        jFactoidEditMenuItem.setEnabled(false);
        jFactoidEditMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFactoidEditMenuItemActionPerformed(evt);
            }
        });
        jFactoidActionPopupMenu.add(jFactoidEditMenuItem);
        jFactoidActionPopupMenu.add(jSeparator3);

        jFactoidCopyMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/material/copy.png"))); // NOI18N
        jFactoidCopyMenuItem.setText("Copy factoid");
        jFactoidCopyMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFactoidCopyMenuItemActionPerformed(evt);
            }
        });
        jFactoidActionPopupMenu.add(jFactoidCopyMenuItem);

        jFactoidPasteMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/material/paste.png"))); // NOI18N
        jFactoidPasteMenuItem.setText("Paste factoid");
        jFactoidPasteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFactoidPasteMenuItemActionPerformed(evt);
            }
        });
        jFactoidActionPopupMenu.add(jFactoidPasteMenuItem);
        jFactoidActionPopupMenu.add(jSeparator1);

        jFactoidVoidMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/017.png"))); // NOI18N
        jFactoidVoidMenuItem.setText("Void factoid");
        // Void and Delete split by ownership: the selection listener enables Void only for
        // factoids that are not the user's, and Delete only for the user's own.
        jFactoidVoidMenuItem.setToolTipText("Propose to void a factoid that someone else added to the baseline.");
        jFactoidVoidMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFactoidVoidMenuItemActionPerformed(evt);
            }
        });
        jFactoidActionPopupMenu.add(jFactoidVoidMenuItem);

        jFactoidDeleteMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/017.png"))); // NOI18N
        jFactoidDeleteMenuItem.setText("Delete factoid");
        jFactoidDeleteMenuItem.setToolTipText("Delete a factoid that you added that isn't part of the baseline yet.");
        jFactoidDeleteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFactoidDeleteMenuItemActionPerformed(evt);
            }
        });
        jFactoidActionPopupMenu.add(jFactoidDeleteMenuItem);
        jFactoidActionPopupMenu.add(jSeparator2);

        jFactoidDuplicateMenuItem.setText("Duplicate factoid");
        jFactoidDuplicateMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFactoidDuplicateMenuItemActionPerformed(evt);
            }
        });
        jFactoidActionPopupMenu.add(jFactoidDuplicateMenuItem);

        jFactoidDuplicateIntoNewObjectMenuItem.setText("Duplicate all factoids into new object");
        jFactoidDuplicateIntoNewObjectMenuItem.setEnabled(false);
        jFactoidDuplicateIntoNewObjectMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFactoidDuplicateIntoNewObjectMenuItemActionPerformed(evt);
            }
        });
        jFactoidActionPopupMenu.add(jFactoidDuplicateIntoNewObjectMenuItem);
        jFactoidActionPopupMenu.add(jSeparator4);

        jFactoidExport1MenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/069.png"))); // NOI18N
        jFactoidExport1MenuItem.setText("Export factoid...");
        jFactoidExport1MenuItem.setEnabled(false);
        jFactoidExport1MenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFactoidExport1MenuItemActionPerformed(evt);
            }
        });
        jFactoidActionPopupMenu.add(jFactoidExport1MenuItem);

        jFactoidExportAllMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/069.png"))); // NOI18N
        jFactoidExportAllMenuItem.setText("Export all factoids in list...");
        jFactoidExportAllMenuItem.setEnabled(false);
        jFactoidExportAllMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFactoidExportAllMenuItemActionPerformed(evt);
            }
        });
        jFactoidActionPopupMenu.add(jFactoidExportAllMenuItem);

        // Uses the look-and-feel's list background colour for the filter panel.
        jFilterPanel.setBackground(javax.swing.UIManager.getDefaults().getColor("List.background"));
        jFilterPanel.setEnabled(false);
        jFilterPanel.setMinimumSize(new java.awt.Dimension(250, 250));
        jFilterPanel.setPreferredSize(new java.awt.Dimension(256, 350));
        // Fifteen rows by one column with a 2 px vertical gap. Thirteen components are added below
        // (two labels, four radio buttons, five checkboxes, two separators), so the last two rows
        // stay empty.
        jFilterPanel.setLayout(new java.awt.GridLayout(15, 1, 0, 2));

        jLabel1.setFont(new java.awt.Font("Lucida Grande", 1, 14)); // NOI18N
        jLabel1.setText(" Filter:");
        jFilterPanel.add(jLabel1);

        // buttonGroup1 makes "only my factoids" and "all factoids" mutually exclusive; "all"
        // starts selected.
        buttonGroup1.add(jShowMyFactoidsRadioButton);
        jShowMyFactoidsRadioButton.setText("Show only my factoids");
        jFilterPanel.add(jShowMyFactoidsRadioButton);

        buttonGroup1.add(jAllFactoidsRadioButton);
        jAllFactoidsRadioButton.setSelected(true);
        jAllFactoidsRadioButton.setText("Show all factoids");
        jFilterPanel.add(jAllFactoidsRadioButton);
        jFilterPanel.add(jSeparator6);

        jShowTypeFactoidsCheckBox.setSelected(true);
        jShowTypeFactoidsCheckBox.setText("Show type factoids?");
        jFilterPanel.add(jShowTypeFactoidsCheckBox);

        jShowDataFactoidsCheckBox.setSelected(true);
        jShowDataFactoidsCheckBox.setText("Show data factoids?");
        jFilterPanel.add(jShowDataFactoidsCheckBox);

        jShowEventFactoidsCheckBox.setSelected(true);
        jShowEventFactoidsCheckBox.setText("Show event factoids?");
        jFilterPanel.add(jShowEventFactoidsCheckBox);

        jShowVoidsCheckBox.setText("Show voids?");
        jFilterPanel.add(jShowVoidsCheckBox);

        jShowMetadataCheckBox.setSelected(true);
        jShowMetadataCheckBox.setText("Show metadata like subtypes?");
        jFilterPanel.add(jShowMetadataCheckBox);
        jFilterPanel.add(jSeparator7);

        jLabel3.setFont(new java.awt.Font("Lucida Grande", 1, 14)); // NOI18N
        jLabel3.setText(" Sort:");
        jFilterPanel.add(jLabel3);

        // buttonGroup2 holds the two sort choices. Date order starts selected and recency starts
        // disabled; neither sort button is connected to jFilterSet in the constructor.
        buttonGroup2.add(jSortByFactoidDateRadioButton);
        jSortByFactoidDateRadioButton.setSelected(true);
        jSortByFactoidDateRadioButton.setText("By factoid dates");
        jFilterPanel.add(jSortByFactoidDateRadioButton);

        buttonGroup2.add(jSortByRecencyRadioButton);
        jSortByRecencyRadioButton.setText("By recent edit dates");
        jSortByRecencyRadioButton.setEnabled(false);
        jFilterPanel.add(jSortByRecencyRadioButton);

        setMinimumSize(new java.awt.Dimension(800, 400));
        setPreferredSize(new java.awt.Dimension(900, 400));
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                formMouseClicked(evt);
            }
        });
        // Outer grid: toolbar across row 0 (3 columns), selector bar at (1,1), card data panel at
        // (1,2) taking all spare space, relationship button column at (0,2) spanning 5 rows,
        // timeline panel at (1,5), and a fixed-height spacer across row 10.
        setLayout(new java.awt.GridBagLayout());

        jToolbar.setMinimumSize(new java.awt.Dimension(100, 35));
        jToolbar.setPreferredSize(new java.awt.Dimension(300, 40));
        jToolbar.setLayout(new java.awt.GridBagLayout());

        jObjectLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18)); // NOI18N
        jObjectLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jObjectLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/location/City.png"))); // NOI18N
        // Text and icon are overwritten by matchButtonsToObjectType each time setObject runs.
        jObjectLabel.setText("Rome");
        jObjectLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        // weightx 1.0 gives the label all spare toolbar width, which pushes the close button at
        // gridx 20 to the far right.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jToolbar.add(jObjectLabel, gridBagConstraints);

        jCloseButton.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jCloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Close this timeline window.");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setFocusPainted(false);
        jCloseButton.setMaximumSize(new java.awt.Dimension(25, 25));
        jCloseButton.setMinimumSize(new java.awt.Dimension(25, 25));
        jCloseButton.setPreferredSize(new java.awt.Dimension(25, 25));
        jCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        // The close button's 70 px left inset keeps a gap between it and a long object name.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 20;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 70, 5, 5);
        jToolbar.add(jCloseButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        add(jToolbar, gridBagConstraints);

        jDataSelectorPanel.setBackground(new java.awt.Color(217, 217, 217));
        jDataSelectorPanel.setLayout(new java.awt.BorderLayout());

        jLabel2.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jLabel2.setForeground(new java.awt.Color(102, 102, 102));
        jLabel2.setText("  Show:");
        jDataSelectorPanel.add(jLabel2, java.awt.BorderLayout.WEST);

        jShowingOptionPanel.setOpaque(false);
        jShowingOptionPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));

        // jShowAsButtonGroup holds the three mode toggles, so selecting one deselects the other
        // two.
        jShowAsButtonGroup.add(jFactoidToggleButton);
        jFactoidToggleButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jFactoidToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_unselected.png"))); // NOI18N
        jFactoidToggleButton.setSelected(true);
        jFactoidToggleButton.setText("FACTOIDS");
        jFactoidToggleButton.setToolTipText("Show information as a list of factoids.");
        jFactoidToggleButton.setFocusPainted(false);
        jFactoidToggleButton.setMargin(new java.awt.Insets(1, 5, 1, 5));
        jFactoidToggleButton.setMaximumSize(new java.awt.Dimension(100, 28));
        jFactoidToggleButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_selected.png"))); // NOI18N
        jFactoidToggleButton.setRolloverSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_selected.png"))); // NOI18N
        jFactoidToggleButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_selected.png"))); // NOI18N
        jFactoidToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jFactoidToggleButtonActionPerformed(evt);
            }
        });
        jShowingOptionPanel.add(jFactoidToggleButton);

        jShowAsButtonGroup.add(jEventToggleButton);
        jEventToggleButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jEventToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/transaction_unselected.png"))); // NOI18N
        jEventToggleButton.setText("EVENTS");
        jEventToggleButton.setToolTipText("Show information as events.");
        jEventToggleButton.setFocusPainted(false);
        jEventToggleButton.setMargin(new java.awt.Insets(1, 5, 1, 5));
        jEventToggleButton.setMaximumSize(new java.awt.Dimension(140, 28));
        jEventToggleButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/transaction.png"))); // NOI18N
        jEventToggleButton.setRolloverSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/transaction.png"))); // NOI18N
        jEventToggleButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/transaction.png"))); // NOI18N
        jEventToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jEventToggleButtonActionPerformed(evt);
            }
        });
        jShowingOptionPanel.add(jEventToggleButton);

        jShowAsButtonGroup.add(jDataGraphToggleButton);
        jDataGraphToggleButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jDataGraphToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/graph_unselected.png"))); // NOI18N
        jDataGraphToggleButton.setText("GRAPHS");
        jDataGraphToggleButton.setToolTipText("Show information as a graph.");
        jDataGraphToggleButton.setFocusPainted(false);
        jDataGraphToggleButton.setMargin(new java.awt.Insets(1, 5, 1, 5));
        jDataGraphToggleButton.setMaximumSize(new java.awt.Dimension(140, 28));
        jDataGraphToggleButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/graph.png"))); // NOI18N
        jDataGraphToggleButton.setRolloverSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/graph.png"))); // NOI18N
        jDataGraphToggleButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/graph.png"))); // NOI18N
        jDataGraphToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jDataGraphToggleButtonActionPerformed(evt);
            }
        });
        jShowingOptionPanel.add(jDataGraphToggleButton);

        jDataSelectorPanel.add(jShowingOptionPanel, java.awt.BorderLayout.CENTER);

        jActionPanel.setOpaque(false);
        jActionPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 0));

        jSelectorToggleButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jSelectorToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"))); // NOI18N
        jSelectorToggleButton.setText("FILTER & SORT");
        jSelectorToggleButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jSelectorToggleButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
        // AbstractButton ignores presses that come within 1200 ms of the previous one, so a quick
        // double click cannot open and close the popup at once.
        jSelectorToggleButton.setMultiClickThreshhold(1200L);
        jSelectorToggleButton.setName(""); // NOI18N
        // Opening and closing the filter popup follows the toggle's selection state through the
        // item listener; the action listener does nothing.
        jSelectorToggleButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jSelectorToggleButtonItemStateChanged(evt);
            }
        });
        jSelectorToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSelectorToggleButtonActionPerformed(evt);
            }
        });
        jActionPanel.add(jSelectorToggleButton);

        jFactoidActionToggleButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jFactoidActionToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"))); // NOI18N
        jFactoidActionToggleButton.setText("EDIT");
        jFactoidActionToggleButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jFactoidActionToggleButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
        jFactoidActionToggleButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jFactoidActionToggleButtonItemStateChanged(evt);
            }
        });
        jActionPanel.add(jFactoidActionToggleButton);

        jObjectAddFactoidButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jActionPanel.add(jObjectAddFactoidButton);

        jDataSelectorPanel.add(jActionPanel, java.awt.BorderLayout.EAST);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(jDataSelectorPanel, gridBagConstraints);

        // Each card is added under its own component name, and setNowShowing passes that same
        // getName() to CardLayout.show. A card's name and its constraint must therefore stay
        // equal.
        jDataPanel.setLayout(new java.awt.CardLayout());

        jFactoidEditorPanel.setName("jFactoidEditorPanel"); // NOI18N
        jFactoidEditorPanel.setLayout(new java.awt.BorderLayout());
        jDataPanel.add(jFactoidEditorPanel, jFactoidEditorPanel.getName());

        jOverviewNarrativePanel.setName("jOverviewNarrativePanel"); // NOI18N
        jOverviewNarrativePanel.setLayout(new java.awt.BorderLayout());
        jDataPanel.add(jOverviewNarrativePanel, jOverviewNarrativePanel.getName());

        jFactoidListPanel.setMinimumSize(new java.awt.Dimension(800, 100));
        jFactoidListPanel.setName("jFactoidListPanel"); // NOI18N
        jFactoidListPanel.setPreferredSize(new java.awt.Dimension(800, 200));
        jFactoidListPanel.setLayout(new java.awt.BorderLayout());
        jDataPanel.add(jFactoidListPanel, jFactoidListPanel.getName());

        jGraphDataPanel.setName("jGraphDataPanel"); // NOI18N
        jGraphDataPanel.setLayout(new java.awt.BorderLayout());
        jDataPanel.add(jGraphDataPanel, jGraphDataPanel.getName());

        jEventDataPanel.setName("jEventDataPanel"); // NOI18N
        jEventDataPanel.setLayout(new java.awt.BorderLayout());
        jDataPanel.add(jEventDataPanel, jEventDataPanel.getName());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jDataPanel, gridBagConstraints);

        jRelationshipTabPanel.setFont(new java.awt.Font("Lucida Grande", 0, 12)); // NOI18N
        jRelationshipTabPanel.setMinimumSize(new java.awt.Dimension(150, 150));
        jRelationshipTabPanel.setPreferredSize(new java.awt.Dimension(150, 150));
        jRelationshipTabPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // gridheight 5 lets the relationship column span rows 2 to 6, beside both the data card
        // and the timeline row.
        gridBagConstraints.gridheight = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        add(jRelationshipTabPanel, gridBagConstraints);

        jTimelinePanel.setMinimumSize(new java.awt.Dimension(100, 40));
        jTimelinePanel.setPreferredSize(new java.awt.Dimension(500, 40));
        jTimelinePanel.setLayout(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        add(jTimelinePanel, gridBagConstraints);

        jArrowSpacerLabel.setMaximumSize(new java.awt.Dimension(100, 20));
        jArrowSpacerLabel.setMinimumSize(new java.awt.Dimension(100, 20));
        jArrowSpacerLabel.setPreferredSize(new java.awt.Dimension(100, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(jArrowSpacerLabel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Closing is a "CLOSE_EVENT" property change from false to true. The old and new values
	 * differ, so listeners registered through addCloseListener always receive it.
	 */
	private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCloseButtonActionPerformed
		firePropertyChange("CLOSE_EVENT", false, true);
	}//GEN-LAST:event_jCloseButtonActionPerformed

	/**
	 * Each mode toggle only switches the card. The relationship class comes from whichever
	 * relationship button is selected at that moment.
	 */
	private void jDataGraphToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jDataGraphToggleButtonActionPerformed
		setNowShowing(Showing.GRAPHDATA);
	}//GEN-LAST:event_jDataGraphToggleButtonActionPerformed

	private void jFactoidToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jFactoidToggleButtonActionPerformed
		setNowShowing(Showing.FACTOIDS);
	}//GEN-LAST:event_jFactoidToggleButtonActionPerformed

	private void jEventToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jEventToggleButtonActionPerformed
		setNowShowing(Showing.EVENTDATA);
	}//GEN-LAST:event_jEventToggleButtonActionPerformed

	private void formMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
		
	}//GEN-LAST:event_formMouseClicked

	/**
	 * Opens only on the SELECTED change; the DESELECTED change from the menu listeners does
	 * nothing here. The x offset is width minus width, i.e. 0, so the menu's left edge lines up
	 * with the button, and y equal to the button height places it just below.
	 */
	private void jFactoidActionToggleButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jFactoidActionToggleButtonItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			jFactoidActionPopupMenu.validate();
			jFactoidActionPopupMenu.show(jFactoidActionToggleButton, 
				jFactoidActionToggleButton.getWidth() - jFactoidActionToggleButton.getWidth(), jFactoidActionToggleButton.getHeight());
		}
	}//GEN-LAST:event_jFactoidActionToggleButtonItemStateChanged

	/**
	 * Without this reset the button would stay pressed after the menu closes, and the next click
	 * would only deselect it instead of reopening the menu.
	 */
	private void jFactoidActionPopupMenuPopupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {//GEN-FIRST:event_jFactoidActionPopupMenuPopupMenuCanceled
		jFactoidActionToggleButton.setSelected(false);
	}//GEN-LAST:event_jFactoidActionPopupMenuPopupMenuCanceled

	private void jFactoidActionPopupMenuPopupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {//GEN-FIRST:event_jFactoidActionPopupMenuPopupMenuWillBecomeInvisible
		jFactoidActionToggleButton.setSelected(false);
	}//GEN-LAST:event_jFactoidActionPopupMenuPopupMenuWillBecomeInvisible

	/**
	 * Editing needs exactly one selected factoid; with none or several the handler returns without
	 * doing anything.
	 */
	private void jFactoidEditMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jFactoidEditMenuItemActionPerformed
		if (jFactoidListViewer.getSelectedFactoids().size() != 1) {
			return;
		}
		Factoid factoid = jFactoidListViewer.getSelectedFactoids().getFirst();
		String[] options = {"Edit date","Edit citation"};
		// Returns 0 for "Edit date" and 1 for "Edit citation". Closing the dialog returns
		// JOptionPane.CLOSED_OPTION (-1), so neither action runs but the list is still refreshed
		// below.
		int result = JOptionPane.showOptionDialog(
			this,
			"Which part of the selected factoid do you want to edit?",
			"Edit Factoid",
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.PLAIN_MESSAGE,
			null,
			options,
			options[0]);
		if (result == 0) {//edit date
			new EditDateFactoidAction(factoid).actionPerformed(evt);
		}
		else if (result == 1) {//edit citation
			new EditCitationFactoidAction(factoid).actionPerformed(evt);
		}
		// Re-running factoid mode reconfigures the list viewer so the edited date or citation
		// appears.
		setNowShowing(Showing.FACTOIDS);
	}//GEN-LAST:event_jFactoidEditMenuItemActionPerformed

	private void jFactoidCopyMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jFactoidCopyMenuItemActionPerformed
		// Copies the selection; unlike paste, this handler does not refresh the list.
		new CopyFactoidAction(jFactoidListViewer.getSelectedFactoids()).perform();
	}//GEN-LAST:event_jFactoidCopyMenuItemActionPerformed

	private void jFactoidPasteMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jFactoidPasteMenuItemActionPerformed
		// Pastes into the object the list viewer was built for, then refreshes the factoid list.
		new PasteFactoidAction(jFactoidListViewer.getObject()).perform();
		setNowShowing(Showing.FACTOIDS);
	}//GEN-LAST:event_jFactoidPasteMenuItemActionPerformed

	/**
	 * After voiding, the list is refreshed, the timeline range is recomputed from the object's
	 * current dates, and the selection listener is sent the same object and relationship class
	 * again.
	 */
	private void jFactoidVoidMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jFactoidVoidMenuItemActionPerformed
		new VoidFactoidAction(jFactoidListViewer.getSelectedFactoids()).perform();
		setNowShowing(Showing.FACTOIDS);
		matchTimelineToObjectDuration();
		if (objectSelectionListener != null) objectSelectionListener.objectSelected(new SelectionEvent(object, getCurrentRelationshipClass()));
	}//GEN-LAST:event_jFactoidVoidMenuItemActionPerformed

	/**
	 * Duplicate is a copy of the selection followed at once by a paste into the same object, so
	 * the copy must run first.
	 */
	private void jFactoidDuplicateMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jFactoidDuplicateMenuItemActionPerformed
		new CopyFactoidAction(jFactoidListViewer.getSelectedFactoids()).perform();
		new PasteFactoidAction(jFactoidListViewer.getObject()).perform();
		setNowShowing(Showing.FACTOIDS);
	}//GEN-LAST:event_jFactoidDuplicateMenuItemActionPerformed

	private void jFactoidDuplicateIntoNewObjectMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jFactoidDuplicateIntoNewObjectMenuItemActionPerformed
		
	}//GEN-LAST:event_jFactoidDuplicateIntoNewObjectMenuItemActionPerformed

	private void jFactoidExport1MenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jFactoidExport1MenuItemActionPerformed
		
	}//GEN-LAST:event_jFactoidExport1MenuItemActionPerformed

	private void jFactoidExportAllMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jFactoidExportAllMenuItemActionPerformed
		
	}//GEN-LAST:event_jFactoidExportAllMenuItemActionPerformed

	private void jFactoidDeleteMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jFactoidDeleteMenuItemActionPerformed
		// Deletion uses this panel's object field rather than the list viewer's object; setObject
		// and matchDataPluginsToObject keep the two the same.
		new DeleteFactoidAction(object, jFactoidListViewer.getSelectedFactoids()).perform();
		setNowShowing(Showing.FACTOIDS);
	}//GEN-LAST:event_jFactoidDeleteMenuItemActionPerformed

	/**
	 * DESELECTED hides the popup and SELECTED shows it. The x position is the button width minus
	 * the popup's preferred width, so the popup's right edge lines up with the button's right
	 * edge. For example, a 100 px button and a popup about 256 px wide give x of about -156, and
	 * the popup extends to the left.
	 */
	private void jSelectorToggleButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jSelectorToggleButtonItemStateChanged
		if (evt.getStateChange() == ItemEvent.DESELECTED) {
			jPopup.setVisible(false);
		}
		else if (evt.getStateChange() == ItemEvent.SELECTED) {
			jPopup.show(jSelectorToggleButton, jSelectorToggleButton.getWidth() - jPopup.getPreferredSize().width, jSelectorToggleButton.getHeight());
		}
	}//GEN-LAST:event_jSelectorToggleButtonItemStateChanged

	private void jSelectorToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSelectorToggleButtonActionPerformed
		
	}//GEN-LAST:event_jSelectorToggleButtonActionPerformed
	

	
	//Data I/O Views
	private FactoidListViewer jFactoidListViewer = new FactoidListViewer();
	/**
	 * These viewer fields start as no-argument instances so that setNowShowing can run before
	 * setObject. matchDataPluginsToObject replaces them once both an object and a display position
	 * are known.
	 */
	private FactoidEditorSidebar jFactoidEditor = new FactoidEditorSidebar();
	private EventGraphViewer jEventViewer = new EventGraphViewer();
	private DataGraphViewer jDataGraphViewer = new DataGraphViewer();
	/**
	 * One TimelineRenderer is shared as the x axis of both the event and the data graph viewers,
	 * so matchTimelineToObjectDuration sets the year span for both at once.
	 */
	private TimelineRenderer jTimelineRenderer = new TimelineRenderer();
	
	//Filter
	private final FilterSet jFilterSet = new FilterSet();
	/**
	 * jFilterSet is the filter given to the list viewer in factoid mode; jPopup only displays the
	 * checkboxes that drive it.
	 */
	private final JPopupMenu jPopup = new JPopupMenu();
	
	//Object
	private RRObject object = null;
	public RRObject getObject() {
		return this.object;
	}
	/**
	 * Order matters. The viewers are rebuilt first so that the "Everything" click inside
	 * matchButtonsToObjectType, which calls setNowShowing, reaches the new viewers. The timeline
	 * is fitted before that click builds any graph. The final setNowShowing forces factoid mode
	 * even if the click kept the graph or event mode.
	 */
	public void setObject(RRObject object) {
		this.object = object;
		matchDataPluginsToObject();
		matchTimelineToObjectDuration();
		matchButtonsToObjectType();
		setNowShowing(Showing.FACTOIDS);
	}
	
	//Display Position listener
	private ChangeListener dp_listener = null;
	
	//Display Position and its change listener
	private DisplayPosition dp;
	public DisplayPosition getDisplayPosition() {
		return dp;
	}
	/**
	 * Only a non-null position different from the current one registers a change listener and
	 * rebuilds the viewers; passing the same instance or null only stores it. If setObject ran
	 * earlier, this is where its viewers get built, but setNowShowing and the button setup are not
	 * run again here.
	 */
	public void setDisplayPosition(DisplayPosition displayPosition) {
		DisplayPosition olddp = dp;
		dp = displayPosition;
		if (dp != null && dp != olddp) {
			dp_listener  = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
				}
			};
			dp.addChangeListener(dp_listener);
			matchDataPluginsToObject();
		}
	}
	
	//Close Listener
	@Override
	public synchronized void addCloseListener(PropertyChangeListener listener) {
		// Close listeners are ordinary property change listeners limited to the "CLOSE_EVENT"
		// name, which the close button and object jumps fire.
		addPropertyChangeListener("CLOSE_EVENT", listener);
	}
	@Override
	public synchronized void removeCloseListener(PropertyChangeListener listener) {
		removePropertyChangeListener("CLOSE_EVENT", listener);
	}
	
	//Selection Source
	private SelectionListener objectSelectionListener = null;
	@Override
	public void addSelectionListener(SelectionListener listener) {
		// Holds a single listener; a later add replaces the earlier one.
		objectSelectionListener = listener;
	}
	@Override
	public void removeSelectionListener(SelectionListener listener) {
		// Clears the held listener whatever argument is passed.
		objectSelectionListener = null;
	}
		
	//Center View
	public enum Showing {
		/**
		 * VIEWFACTOIDACTION has no case in setNowShowing's switch. Passing it leaves the selector
		 * bar and every card hidden after the reset at the top of that method.
		 */
		FACTOIDS, EVENTDATA, GRAPHDATA, VIEWFACTOIDACTION;
		@Override
		public String toString() {
			// Returns the constant name, which appears in setNowShowing's error message.
			return name();
		}
	}
	private Showing nowShowing = Showing.FACTOIDS;
	public Showing getNowShowing() {
		return nowShowing;
	}
	public void setNowShowing(Showing nowShowing) {
		// The mode is stored before any panel work, so getNowShowing reports the requested mode
		// even if configuring it throws.
		this.nowShowing = nowShowing;
		CardLayout jDataPanelCardLayout = (CardLayout)jDataPanel.getLayout();
		// Everything is hidden first; each case then shows only the selector bar and its own card,
		// so no card from the previous mode stays visible.
		jDataSelectorPanel.setVisible(false);
		jOverviewNarrativePanel.setVisible(false);
		jGraphDataPanel.setVisible(false);
		jEventDataPanel.setVisible(false);
		jFactoidListPanel.setVisible(false);
		jFactoidEditorPanel.setVisible(false);
		try {
			switch (nowShowing) {
				case FACTOIDS:
					jDataSelectorPanel.setVisible(true);
					jFactoidListViewer.setMode(FactoidListViewer.Mode.WIDE);
					jFactoidListViewer.setFilter(getCurrentRelationshipClass());
					jFactoidListViewer.setFilterSet(jFilterSet);
					jFactoidListViewer.setWorld(Directory.getCurrentWorld());
					// Enabling rules: a null selection or a non-editable world disables Edit, Void
					// and Delete. Otherwise Edit needs a user factoid that is not voided, Void
					// needs a factoid that is not the user's, and Delete needs a user factoid. For
					// example, a voided user factoid gives Edit off, Void off and Delete on.
					jFactoidListViewer.addFactoidSelectionListener(f -> {
						if (f == null || !Directory.getCurrentWorld().isEditable()) {
							jFactoidEditMenuItem.setEnabled(false);
							jFactoidVoidMenuItem.setEnabled(false);
							jFactoidDeleteMenuItem.setEnabled(false);
							return;
						}
						jFactoidEditMenuItem.setEnabled(f.isUser() && !f.isVoided);
						jFactoidVoidMenuItem.setEnabled(!f.isUser());
						jFactoidDeleteMenuItem.setEnabled(f.isUser());
					});
					// If the list reports a different object and someone is listening, the jump is
					// passed on and this panel asks to be closed. Otherwise the event's
					// relationship type is compared with each of the object's relationship
					// classes, and the matching button is selected.
					jFactoidListViewer.addObjectSelectionListener(e -> {
						if (e.object != null && e.object != object && objectSelectionListener != null) {
							objectSelectionListener.objectSelected(new SelectionEvent(e.object));
							firePropertyChange("CLOSE_EVENT", false, true);
						}
						//Otherwise select the button of the chosen relationship type
						else {
							for (Class<? extends Relationship> rtype : object.type().relationships()) {
								if (rtype == e.relationshiptype) {
									setCurrentRelationshipClass(rtype);
								}
							}
						}
					});
					// Keeps the mode buttons in step when the mode is set from code. setSelected
					// fires no action event, so it does not call setNowShowing again.
					if (!jFactoidToggleButton.isSelected()) {
						jFactoidToggleButton.setSelected(true);
					}
					jFactoidListPanel.setVisible(true);
					// CardLayout.show brings the named card forward; setVisible alone would not
					// change which card the layout displays.
					jDataPanelCardLayout.show(jDataPanel, jFactoidListPanel.getName());
					break;
				case EVENTDATA:
					jDataSelectorPanel.setVisible(true);
					try {
						// The event timeline is built for the current relationship class. A
						// failure is only printed, and the event card is still shown.
						jEventViewer.setDataSet(this.getObject().timeline().createEventTimeline(getCurrentRelationshipClass()));
						jEventViewer.useTimelineRendererForXAxis(jTimelineRenderer);
						jEventViewer.addJumpListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								// The jump's action command is looked up as an object in the
								// current world. When there is no match, or no listener, the jump
								// is ignored and the panel stays open.
								RRObject o = Directory.getCurrentWorld().object(e.getActionCommand());
								if (o != null && objectSelectionListener != null) {
									objectSelectionListener.objectSelected(new SelectionEvent(o));
									firePropertyChange("CLOSE_EVENT", false, true);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!jEventToggleButton.isSelected()) {
						jEventToggleButton.setSelected(true);
					}
					jEventDataPanel.setVisible(true);
					jDataPanelCardLayout.show(jDataPanel, jEventDataPanel.getName());
					break;
				case GRAPHDATA:
					jDataSelectorPanel.setVisible(true);
					// A null class means the "Everything" button is selected. The graph card is
					// emptied and the toggle's label is cleared, so it ends with no text.
					if (getCurrentRelationshipClass() == null) {
						jGraphDataPanel.removeAll();
						jDataGraphToggleButton.setText("Multiple...");
						jDataGraphToggleButton.setText(null);
					}
					else {
						// Builds a fresh graph viewer on each call, replacing the one from
						// matchDataPluginsToObject. The card is cleared before the new viewer is
						// added, and the toggle is labelled with the graph's title.
						jDataGraphViewer = new DataGraphViewer();
						try {
							jDataGraphViewer.setData(RRDataViewFactory.createDataGraph(getObject(), getCurrentRelationshipClass()));
							jDataGraphViewer.useTimelineRendererForXAxis(jTimelineRenderer);
						} catch (Exception e) {
							e.printStackTrace();
						}
						jDataGraphViewer.setShowingTitle(false);
						jGraphDataPanel.removeAll();
						jGraphDataPanel.add(jDataGraphViewer, BorderLayout.CENTER);
						jDataGraphToggleButton.setText(jDataGraphViewer.getTitle());
					}
					if (!jDataGraphToggleButton.isSelected()) {
						jDataGraphToggleButton.setSelected(true);
					}
					jGraphDataPanel.setVisible(true);
					jDataPanelCardLayout.show(jDataPanel, jGraphDataPanel.getName());
					break;
			}
		} catch (Exception e) {
			// Any failure in a mode's setup is logged and every data card is hidden. The selector
			// bar keeps whatever visibility the failing case had set.
			System.out.println("Problem configuring the ObjectViewer for: " + nowShowing);
			jOverviewNarrativePanel.setVisible(false);
			jGraphDataPanel.setVisible(false);
			jEventDataPanel.setVisible(false);
			jFactoidListPanel.setVisible(false);
			jFactoidEditorPanel.setVisible(false);
			e.printStackTrace();
		}
	}
	
	//Timeline
	private void matchTimelineToObjectDuration() {
    	// Fits the shared timeline to the object. It prefers the timeline's earliest and latest
    	// dates, falls back to the dates of real data, and caps the latest date at the world's
    	// latest allowed date.
    	if (object == null) return;
    	CalendarDate earliestDate = object.timeline().getEarliestDate();
    	CalendarDate latestDate = object.timeline().getLatestDate();
    	if (earliestDate == null) earliestDate = object.timeline().getEarliestDateOfRealData();
    	if (latestDate == null) latestDate = object.timeline().getLatestDateOfRealData();
    	// Only the upper end is capped; an earliest date beyond the allowed limit is left as it
    	// is.
    	if (latestDate != null && latestDate.after(Directory.getCurrentWorld().getLatestDateAllowed())) latestDate = Directory.getCurrentWorld().getLatestDateAllowed();
    	// If either end is still null, the previous year range is kept and only the colours below
    	// are applied.
    	if (earliestDate != null && latestDate != null) {
    		int firstYear = earliestDate.getYear();
    		int finalYear = latestDate.getYear();
    		// Spans under ten years are widened by five years on each side. For example, 1850–1856
    		// (6 years) becomes 1845–1861, while 1850–1860 (exactly 10) and 1800–1900 stay as they
    		// are.
    		if (finalYear - firstYear < 10) {
    			firstYear = firstYear - 5;
    			finalYear = finalYear + 5;
    		}
    		jTimelineRenderer.setYearMin(firstYear);
    		jTimelineRenderer.setYearMax(finalYear);
    	}
    	jTimelineRenderer.setTicColor(Color.BLACK);
    	jTimelineRenderer.setYearColor(Color.BLACK);
    }
	    
    private void matchDataPluginsToObject() {
    	// All five cards are emptied first, so with a null object or no display position the panel
    	// shows empty cards rather than the previous object's viewers.
    	jOverviewNarrativePanel.removeAll();
    	jGraphDataPanel.removeAll();
    	jEventDataPanel.removeAll();
    	jFactoidListPanel.removeAll();
    	jFactoidEditorPanel.removeAll();
    	if (object == null || dp == null) return;
    	
    	// The list viewer and editor sidebar are bound to the object (the editor also to the
    	// display position). The event and graph viewers start empty and get their data in
    	// setNowShowing.
    	jFactoidListViewer = new FactoidListViewer(object);
    	
    	jFactoidEditor = new FactoidEditorSidebar(object, dp);
    	
    	jEventViewer = new EventGraphViewer();
    	
    	jDataGraphViewer = new DataGraphViewer();
    	jGraphDataPanel.add(jDataGraphViewer, BorderLayout.CENTER);
    	jEventDataPanel.add(jEventViewer, BorderLayout.CENTER);
    	jFactoidListPanel.add(jFactoidListViewer, BorderLayout.CENTER);
    	jFactoidEditorPanel.add(jFactoidEditor, BorderLayout.CENTER);
    }
	
	//Relationship buttons
	private void matchButtonsToObjectType() {
		// The border paints the arrow beside the selected relationship button, so it must be in
		// place before any button is selected.
		jRelationshipTabPanel.setBorder(jLinkSetTabPanelBorder);
		// Old relationship buttons are removed from both the panel and jShowLinkButtonGroup.
		// getComponents returns an array, so removing during the loop is allowed, and leaving a
		// button in the group would keep a selection that getCurrentRelationshipClass would still
		// read.
		for (Component c : jRelationshipTabPanel.getComponents()) {
			if (c instanceof JToggleButton) {
				jRelationshipTabPanel.remove(c);
				jShowLinkButtonGroup.remove((JToggleButton)c);
			}
		}
		if (object == null) {
			jObjectLabel.setText("No object");
			jObjectLabel.setIcon(null);
		}
		else {
			jObjectLabel.setText(object.name().getDisplaySpelling());
			jObjectLabel.setIcon(new ImageIcon(object.type().icon()));
			// The "Everything" button is added to the group before doClick, so the click selects
			// it in the group. doClick also runs its action listener, which sets the mode and
			// notifies the selection listener.
			JToggleButton allButton = createRelationshipTypeButton(null);
			jRelationshipTabPanel.add(allButton);
			jShowLinkButtonGroup.add(allButton);
			allButton.doClick();
			jRelationshipTabPanel.add(new JSeparator(JSeparator.HORIZONTAL));
			// One unselected button per relationship class of the object's type, in the order that
			// relationships() returns them.
			for (Class<? extends Relationship> rtype : object.type().relationships()) {
				JToggleButton button = createRelationshipTypeButton(rtype);
				jRelationshipTabPanel.add(button); 
				jShowLinkButtonGroup.add(button);
			}
		}
		jRelationshipTabPanel.revalidate();
	}
	/**
	 * A null class gives the "Everything" button. Otherwise the action command is the class's
	 * simple name, which getCurrentRelationshipClass maps back to a class and
	 * setCurrentRelationshipClass searches for, so the command must stay the simple name.
	 */
	private JToggleButton createRelationshipTypeButton(Class<? extends Relationship> rclass) {
		JToggleButton button = new JToggleButton();
		if (rclass == null) {
			button.setText("Everything");
			button.setToolTipText("All data and events for every relationship.");
			button.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/024.png")));
			button.setActionCommand("Everything");
		}
		else {
			button.setText(rclass.getSimpleName());
			// The relationship class must carry the Relationship.Icon and HistoricalMeaning
			// annotations, since getAnnotation returns null without them. An icon path ending in
			// ".svg" loads as a FlatSVGIcon; any other path loads as a raster image through
			// Source.getIcon.
			button.setIcon((rclass.getAnnotation(Relationship.Icon.class).value().endsWith(".svg")
				? new FlatSVGIcon(rclass.getAnnotation(Relationship.Icon.class).value())
				: new ImageIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value()))	
			));
			button.setToolTipText("Filtered data and events for relationship " + rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value());
			button.setRolloverIcon(new ImageIcon(Source.getBrighterIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value()))));
			button.setActionCommand(rclass.getSimpleName());
			// The link class on the object's other side can rename the button. An "Of" link
			// allowing exactly one object type shows that type's simple name; any other named link
			// shows "<relationship> <link>", so a relationship Member with link In is labelled
			// "Member In".
			Class<? extends RelationshipLink> lclass_other = Relationship.getOtherRelationshipLinkClass(rclass, object.type());
			if (lclass_other != null) {
				if (lclass_other.isAnnotationPresent(RelationshipLink.DisplayRelationshipAsLinkName.class)) {
					if ("Of".equals(lclass_other.getSimpleName()) && lclass_other.getAnnotation(RelationshipLink.AllowedObjects.class).value().length == 1) {
						button.setText(lclass_other.getAnnotation(RelationshipLink.AllowedObjects.class).value()[0].getSimpleName());
					}
					else {
						button.setText(rclass.getSimpleName() + " " + lclass_other.getSimpleName());
					}
				}
				// A link icon, when present, replaces the relationship's icon and rollover icon.
				if (lclass_other.isAnnotationPresent(RelationshipLink.Icon.class)) {
					button.setIcon((lclass_other.getAnnotation(RelationshipLink.Icon.class).value().endsWith(".svg")
							? new FlatSVGIcon(lclass_other.getAnnotation(RelationshipLink.Icon.class).value())
							: new ImageIcon(Source.getIcon(lclass_other.getAnnotation(RelationshipLink.Icon.class).value()))	
					));
					button.setRolloverIcon(new ImageIcon(Source.getBrighterIcon(Source.getIcon(lclass_other.getAnnotation(RelationshipLink.Icon.class).value()))));
				}
			}
		}
		button.setFont(new Font("Helvetica Neue", Font.BOLD, 14));
		button.setForeground(new Color(153, 153, 153));
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		// The handler is shared by every relationship button, and it reads the global toggle
		// states at click time rather than the state when the button was built.
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// "Everything" disables the graph toggle, because the graph mode needs a single
				// relationship class; any other button enables it. The add-factoid and EDIT
				// controls are enabled only when the current world is editable.
				if (e.getActionCommand().equals("Everything")) {
					jDataGraphToggleButton.setText("Graphs");
					jDataGraphToggleButton.setEnabled(false);
					jObjectAddFactoidButton.setSelectedAggregateRelationship(object, null);
					jObjectAddFactoidButton.setEnabled(Directory.getCurrentWorld().isEditable());
					jFactoidActionToggleButton.setEnabled(Directory.getCurrentWorld().isEditable());
				}
				else {
					jDataGraphToggleButton.setText("Graphs");
					jDataGraphToggleButton.setEnabled(true);
					jObjectAddFactoidButton.setSelectedAggregateRelationship(object, rclass);
					jObjectAddFactoidButton.setEnabled(Directory.getCurrentWorld().isEditable());
					jFactoidActionToggleButton.setEnabled(Directory.getCurrentWorld().isEditable());
				}
				// Keeps the current mode when switching relationship: graph or event if that
				// toggle is selected, otherwise factoids. The mode toggles share one group, so at
				// most one of the two checks is true.
				Showing s = Showing.FACTOIDS;
				if (jDataGraphToggleButton.isSelected()) {
					s = Showing.GRAPHDATA;
				}
				if (jEventToggleButton.isSelected()) {
					s = Showing.EVENTDATA;
				}
				setNowShowing(s);
				// Shows "Factoids (12)" for a positive count and plain "Factoids" for zero. The
				// count listener added next always writes the number, including "(0)".
				jFactoidToggleButton.setText("Factoids"+(jFactoidListViewer.getFactoidCount() > 0 ? " ("+jFactoidListViewer.getFactoidCount()+")" : ""));
				jFactoidListViewer.addFactoidCountListener((fe) -> {
					jFactoidToggleButton.setText("Factoids ("+jFactoidListViewer.getFactoidCount()+")");
				});
				// The event count is retried once if the timeline changes while being read
				try {
					// If both attempts hit a concurrent modification, the label falls back to
					// "Events" with no count.
					jEventToggleButton.setText("Events ("+object.timeline().createEventTimeline(rclass).getEventCount()+")");
				} catch (java.util.ConcurrentModificationException exc) {
					try {
						jEventToggleButton.setText("Events ("+object.timeline().createEventTimeline(rclass).getEventCount()+")");
					} catch (java.util.ConcurrentModificationException exc2) {
						jEventToggleButton.setText("Events");
					}
				}
				// Passes the object and the chosen class (null for "Everything") to the selection
				// listener.
				if (objectSelectionListener != null) objectSelectionListener.objectSelected(new SelectionEvent(object, rclass));
			}
		});
		return button;
	}
	public Class<? extends Relationship> getCurrentRelationshipClass() {
		try {
			// Any exception, such as no object yet or no selected button, gives null. Callers
			// treat null as the "Everything" view.
			return object.type().getRelationshipClass(jShowLinkButtonGroup.getSelection().getActionCommand());
		} catch (Exception e) {
			return null;
		}
	}
	public void setCurrentRelationshipClass(Class<? extends Relationship> rclass) {
		// A null class is ignored, so "Everything" cannot be selected through this method.
		if (rclass == null) {
			return;
		}
		for (Component c : jRelationshipTabPanel.getComponents()) {
			if (c instanceof JToggleButton b) {
				if (rclass.getSimpleName().equals(b.getActionCommand())) {
					// Clicks only a button that is not already selected. doClick runs the full
					// button handler, including setNowShowing and the selection notification.
					if (!b.isSelected()) {
						b.doClick();
					}
					// Repaints so the border's arrow moves to the newly selected button.
					repaint();
				}
			}
		}
	}
	private JToggleButton getCurrentRelationshipTypeButton() {
		for (Component c : jRelationshipTabPanel.getComponents()) {
			// Returns the first selected toggle in the panel; jShowLinkButtonGroup allows at most
			// one.
			if (c instanceof JToggleButton b && b.isSelected()) {
				return b;
			}
		}
		return null;
	}
	// Draws a vertical line along the right edge with an arrow pointing at the selected relationship button
	private final javax.swing.border.AbstractBorder jLinkSetTabPanelBorder = new javax.swing.border.AbstractBorder() {
		// The arrowhead is 6 px in each direction, and the 12 px right inset reserves room for the
		// line and the arrow beside the buttons.
		private final int arrow = 6;
		private final Stroke stroke = new BasicStroke(3f);
		private final Insets insets = new Insets(0, 0, 0, 12);
		private final Color color = Color.DARK_GRAY;
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2d = (Graphics2D)g;
			g2d.setColor(color);
			g2d.setStroke(stroke);
			JToggleButton b = getCurrentRelationshipTypeButton();
			// With no selected button nothing is drawn.
			if (b == null) return;
			// Example: panel width 150 and a button at y 40 with height 30 give x_select 146 and
			// y_select 55. The line runs from the top down to 49, the two diagonals meet at the
			// tip (140,55) pointing left at the button, and the line resumes from 61 to the
			// bottom.
			int x_select = width - 4, 
				y_select = b.getY() + b.getHeight() / 2; 
			g2d.drawLine(x_select, 0, x_select, y_select - this.arrow);
			g2d.drawLine(x_select - this.arrow, y_select, x_select, y_select - this.arrow);
			g2d.drawLine(x_select - this.arrow, y_select, x_select, y_select + this.arrow);
			g2d.drawLine(x_select, y_select + this.arrow, x_select, height);
		}
		@Override
		public Insets getBorderInsets(Component c) {
			return this.insets;
		}
	};
	
	//Components
	private javax.swing.JPanel jActionPanel;
	/**
	 * These Swing fields are assigned only in initComponents, so they are null until the
	 * constructor calls it.
	 */
	private javax.swing.JRadioButton jAllFactoidsRadioButton;
	private javax.swing.JLabel jArrowSpacerLabel;
	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.ButtonGroup buttonGroup2;
	private javax.swing.JButton jCloseButton;
	private javax.swing.JToggleButton jDataGraphToggleButton;
	private javax.swing.JPanel jDataPanel;
	private javax.swing.JPanel jDataSelectorPanel;
	private javax.swing.JPanel jEventDataPanel;
	private javax.swing.JToggleButton jEventToggleButton;
	private javax.swing.JPopupMenu jFactoidActionPopupMenu;
	private javax.swing.JToggleButton jFactoidActionToggleButton;
	private javax.swing.JMenuItem jFactoidCopyMenuItem;
	private javax.swing.JMenuItem jFactoidDeleteMenuItem;
	private javax.swing.JMenuItem jFactoidDuplicateIntoNewObjectMenuItem;
	private javax.swing.JMenuItem jFactoidDuplicateMenuItem;
	private javax.swing.JMenuItem jFactoidEditMenuItem;
	private javax.swing.JPanel jFactoidEditorPanel;
	private javax.swing.JMenuItem jFactoidExport1MenuItem;
	private javax.swing.JMenuItem jFactoidExportAllMenuItem;
	private javax.swing.JPanel jFactoidListPanel;
	private javax.swing.JMenuItem jFactoidPasteMenuItem;
	private javax.swing.JToggleButton jFactoidToggleButton;
	private javax.swing.JMenuItem jFactoidVoidMenuItem;
	private javax.swing.JPanel jFilterPanel;
	private javax.swing.JPanel jGraphDataPanel;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private org.cymetix.manager.object.view.ObjectAddFactoidButton jObjectAddFactoidButton;
	private javax.swing.JLabel jObjectLabel;
	private javax.swing.JPanel jOverviewNarrativePanel;
	private javax.swing.JPanel jRelationshipTabPanel;
	private javax.swing.JToggleButton jSelectorToggleButton;
	private javax.swing.JPopupMenu.Separator jSeparator1;
	private javax.swing.JPopupMenu.Separator jSeparator2;
	private javax.swing.JPopupMenu.Separator jSeparator3;
	private javax.swing.JPopupMenu.Separator jSeparator4;
	private javax.swing.JSeparator jSeparator6;
	private javax.swing.JSeparator jSeparator7;
	/**
	 * Group of the three mode toggles; setNowShowing keeps its selection equal to the current
	 * mode.
	 */
	private javax.swing.ButtonGroup jShowAsButtonGroup;
	private javax.swing.JCheckBox jShowDataFactoidsCheckBox;
	private javax.swing.JCheckBox jShowEventFactoidsCheckBox;
	/**
	 * The selection in this group decides the current relationship class; matchButtonsToObjectType
	 * refills it whenever the object changes.
	 */
	private javax.swing.ButtonGroup jShowLinkButtonGroup;
	private javax.swing.JCheckBox jShowMetadataCheckBox;
	private javax.swing.JRadioButton jShowMyFactoidsRadioButton;
	private javax.swing.JCheckBox jShowTypeFactoidsCheckBox;
	private javax.swing.JCheckBox jShowVoidsCheckBox;
	private javax.swing.JPanel jShowingOptionPanel;
	private javax.swing.JRadioButton jSortByFactoidDateRadioButton;
	private javax.swing.JRadioButton jSortByRecencyRadioButton;
	private javax.swing.JPanel jTimelinePanel;
    private javax.swing.JPanel jToolbar;
    // End of variables declaration//GEN-END:variables
}
