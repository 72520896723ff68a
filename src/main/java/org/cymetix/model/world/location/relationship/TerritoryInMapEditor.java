/*
 * Lets the user edit a territory's border polygons directly on the map: one main region plus any
 * extra regions, each shown as a ring of draggable vertex handles. The VertexHandleManager builds
 * handles from the regions. Each editing action changes a Region.Editable in place or replaces the
 * region list, then calls matchHandlesToData to rebuild the handles and fireDataChange to notify
 * the single data-change listener. Temporary map tools (one-click segment tracing and coordinate
 * picking for new or imported regions) take over the toolbar and hand control back through close
 * listeners. Trim and encompass actions share the highlight list, which paintComponent draws in
 * red until the action finishes or is canceled. Imported polygons become location alternatives
 * that can be swapped in from a toolbar selector.
 */
package org.cymetix.model.world.location.relationship;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.object.action.CityBlockImportAction;
import org.cymetix.manager.object.action.PolygonImportAction;
import org.cymetix.manager.object.action.VertexContractAction;
import org.cymetix.manager.object.action.VertexCopyAction;
import org.cymetix.manager.object.action.VertexEncompassAction;
import org.cymetix.manager.object.action.VertexExpandAction;
import org.cymetix.manager.object.action.VertexPasteAction;
import org.cymetix.manager.object.action.VertexSimplifyAction;
import org.cymetix.manager.object.action.VertexTrimAction;
import org.cymetix.manager.object.edit.AlternativeLocationDataSelector;
import org.cymetix.manager.object.edit.CoordinateSelectionInMapEditor;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.object.edit.InMapEditor;
import org.cymetix.manager.object.edit.OneClickInMapEditor;
import org.cymetix.manager.object.edit.VertexAddButton;
import org.cymetix.manager.object.edit.VertexHandleButton;
import org.cymetix.manager.object.edit.VertexHandleButtonGroup;
import org.cymetix.manager.object.edit.VertexHandleManager;
import org.cymetix.manager.util.Clipboard;
import org.cymetix.manager.util.FactoidTransfer;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;
import org.cymetix.manager.util.ToolPopupButton;
import org.cymetix.manager.util.UIReference;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.planet.Bay;
import org.cymetix.model.world.planet.Lake;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.Stream;
import org.cymetix.model.world.route.relationship.RouteData;

/**
 * Creates or modifies borders for a {@link TerritoryData} object.
 */
public class TerritoryInMapEditor extends JPanel implements InMapEditor
{

    /**
     * Context menu shown for every vertex handle. initComponents creates it, initActions fills it,
     * and the handle manager returns it from getConfiguredPopupMenu.
     */
    private JPopupMenu jVertexHandleButtonPopupMenu;

    public TerritoryInMapEditor()
    {
        // This must run before initActions, which calls removeAll on the popup menu that this
        // method creates. The actions themselves already exist because field initializers run
        // before this constructor body.
        initComponents();
        
        // Lets the panel hold keyboard focus. The copy and paste key bindings are registered for
        // when this panel or one of its children is focused.
        setFocusable(true);

        initActions();
        
        revalidate();
        repaint();
    }

    @Override
    public void addNotify()
    {
      // Registers with the shared clipboard only while the panel is part of a displayable
      // hierarchy. Paste enablement is refreshed at once because the clipboard may have changed
      // while the panel was detached.
      super.addNotify();

      clipboard.addClipboardListener(clipboardListener);
      clipboard.startListening();
      updatePasteActionEnabled();
    }

    @Override
    public void removeNotify()
    {
      // Removes the exact listener instance added in addNotify, which is why the lambda is kept in
      // a field rather than recreated.
      clipboard.removeClipboardListener(clipboardListener);
      super.removeNotify();
    }

    /**
     * The clipboard listener may call this from any thread. Calls made off the event dispatch
     * thread re-post themselves with invokeLater, so the action's enabled state only changes on
     * the EDT; the re-posted call then passes the check and returns normally.
     */
    private void updatePasteActionEnabled()
    {
      if(!SwingUtilities.isEventDispatchThread())
      {
        SwingUtilities.invokeLater(() -> updatePasteActionEnabled());
        return;
      }

      PasteVertices.setEnabled(PasteVertices.canPaste());
    }

    @SuppressWarnings("unchecked")
    private void initComponents()
    {

        jVertexHandleButtonPopupMenu = new JPopupMenu();

        // The panel is transparent so the map underneath shows through. With a null layout, child
        // components, including the vertex handles that SelectAll finds among them, keep exactly
        // the bounds they are given.
        setOpaque(false);
        setPreferredSize(new Dimension(200, 200));
        setLayout(null);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
      // MapGraphics pairs the display position with this panel's bounds so coordinates can be
      // projected to pixels. The territory is drawn first and the highlight on top of it.
      MapGraphics map = new MapGraphics(dp, (Graphics2D) g, getBounds());

      if(getData() != null)
      {
        territoryRenderer.render(getData(), true, map);
      }

      // The emptiness check matters because get(0) on an empty highlight would throw. trimCanceled
      // and encompassCanceled use null to mean "nothing highlighted".
      if(highlight != null && !highlight.isEmpty())
      {
        map.g.setPaint(Color.RED);
        map.g.setStroke(new BasicStroke(4));
        territoryRenderer.render(highlight, false, map);

        // Each end marker is a 30-pixel circle centred on the first or last highlighted point. For
        // a point at (100, 60), fillOval starts at (85, 45) and covers 30 by 30 pixels at 25%
        // alpha.
        final int w_Ends = 30;
        map.g.setComposite(Renderer.alpha25);
        Point startPoint = map.getPointForCoordinate(highlight.get(0));
        Point endPoint = map.getPointForCoordinate(highlight.get(highlight.size() - 1));
        map.g.fillOval(
            startPoint.x - (w_Ends / 2),
            startPoint.y - (w_Ends / 2),
            w_Ends,
            w_Ends);
        map.g.fillOval(
            endPoint.x - (w_Ends / 2),
            endPoint.y - (w_Ends / 2),
            w_Ends,
            w_Ends);
      }
    }
    /**
     * Coordinates previewed in red. The trim and encompass listeners and TrimToRiver set it, and
     * each clears it when its operation completes or is abandoned.
     */
    private TerritoryRenderer territoryRenderer = new TerritoryRenderer();
    private List<Coordinate> highlight = null;

    /**
     * Connects this editor to the handle machinery: it maps regions to handle groups, supplies the
     * popup and add buttons, and writes handle drags back into the region data.
     */
    VertexHandleManager vhManager = new VertexHandleManager(this)
    {

      @Override
      public void matchHandlesToData()
      {
        // Returns quietly until the display position, world control layer and data are all set.
        // setDisplayPosition, setWorldControlLayer and setData each call this method again, so the
        // handles appear as soon as the last of the three arrives.
        if(dp == null || getWorldControlLayer() == null || getData() == null )
        {

          return;
        }

        // The rest of the class casts each handle's group to VertexHandleButtonGroup.Cyclic to
        // reach the Region.Editable behind it.
        matchHandlesToRegions(getData().regions());
      }

      @Override
      public JPopupMenu getConfiguredPopupMenu(VertexHandleButton vertex)
      {
        return jVertexHandleButtonPopupMenu;
      }
      
      @Override
      public Iterable<JComponent> getConfiguredAuxiliaryComponents(VertexHandleButton vertex)
      {
        // The add buttons exist only for a single selected vertex. Setting the fields to null here
        // makes AddClockwise, AddCounterclockwise and the keyboard shortcuts do nothing while zero
        // or several vertices are selected.
        if(vertex == null || hasMultipleSelectedVerticies())
        {
          addClockwiseButton = null;
          addCounterClockwiseButton = null;
          return null;
        }

        // Kept in fields so the toolbar actions and key handling can trigger the same buttons the
        // manager shows beside the handle.
        addClockwiseButton = new AddHandleButton(vertex, VertexHandleButtonGroup.Direction.CLOCKWISE);
        addCounterClockwiseButton = new AddHandleButton(vertex, VertexHandleButtonGroup.Direction.COUNTERCLOCKWISE);

        ArrayList<JComponent> aux = new ArrayList<>();
        aux.add(addClockwiseButton);
        aux.add(addCounterClockwiseButton);
        return aux;
      }

      @Override
      public void handleVertexCoordinateChange(VertexHandleButton vertexThatChanged)
      {
        // The handle's index in its group is used directly as the border index. This relies on the
        // handle order within a group matching the region's border order.
        Region.Editable region = ((VertexHandleButtonGroup.Cyclic)vertexThatChanged.getVertexHandleButtonGroup()).getRegion();
        Coordinate coord = vertexThatChanged.getCoordinate();
        int index = vertexThatChanged.getVertexHandleButtonGroup().indexOf(vertexThatChanged);

        region.setBorderCoordinate(coord, index);
        fireDataChange();
      }

      @Override
      public void handleVertexSelectionChange()
      {
        // Several vertices may span different regions, so every operation that needs one anchor
        // vertex is disabled.
        if(hasMultipleSelectedVerticies())
        {
          AddClockwise.setEnabled(false);
          AddCounterclockwise.setEnabled(false);
          AddOneClickSegmentClockwise.setEnabled(false);
              
          DeleteRegion.setEnabled(false);
          
          TrimToNationBorder.setEnabled(false);
          TrimToProvinceBorder.setEnabled(false);
          TrimToBay.setEnabled(false);
          TrimToRiver.setEnabled(false);
          jTrimToPopup.setEnabled(false);
          EncompassNationBorder.setEnabled(false);
          EncompassProvinceBorder.setEnabled(false);
          EncompassCulturalGroupBorder.setEnabled(false);
          jEncompassPopup.setEnabled(false);
              
        } else if(getSelectedVertex() != null)
        {
          // The region is needed to decide whether it may be deleted and whether it can lose a
          // point.
          Region region = (Region)((VertexHandleButtonGroup.Cyclic)getSelectedVertex().getVertexHandleButtonGroup()).getRegion();
        
          AddClockwise.setEnabled(true);
          AddCounterclockwise.setEnabled(true);
          AddOneClickSegmentClockwise.setEnabled(true);

          // The main region can never be deleted. A point can be deleted only while more than
          // three remain, the same limit DeleteOne enforces when it runs.
          DeleteRegion.setEnabled(region != getData().getMainRegion());
          DeleteOne.setEnabled(region.getNumberOfBorderCoordinates() > 3);
          
          TrimToNationBorder.setEnabled(true);
          TrimToProvinceBorder.setEnabled(true);
          TrimToBay.setEnabled(true);
          TrimToRiver.setEnabled(true);
          jTrimToPopup.setEnabled(true);
          
          EncompassNationBorder.setEnabled(true);
          EncompassProvinceBorder.setEnabled(true);
          EncompassCulturalGroupBorder.setEnabled(true);
          jEncompassPopup.setEnabled(true);

        } else
        {
          AddClockwise.setEnabled(false);
          AddCounterclockwise.setEnabled(false);
          AddOneClickSegmentClockwise.setEnabled(false);
              
          DeleteRegion.setEnabled(false);
          DeleteOne.setEnabled(false);
              
          TrimToNationBorder.setEnabled(false);
          TrimToProvinceBorder.setEnabled(false);
          TrimToBay.setEnabled(false);
          TrimToRiver.setEnabled(false);
          jTrimToPopup.setEnabled(false);

          EncompassNationBorder.setEnabled(false);
          EncompassProvinceBorder.setEnabled(false);
          EncompassCulturalGroupBorder.setEnabled(false);
          jEncompassPopup.setEnabled(false);
        }
        
        // These run after every branch. AddRegion needs existing data to append to, and the
        // geometry actions need a single target region that getRegionForRegionOperation can
        // identify.
        AddRegion.setEnabled(getData() != null);
        updateRegionOperationActionEnablement();
        SelectAll.setEnabled(true);
        DeleteAll.setEnabled(true);
      }

      @Override
      public void handleVertexExtraKeyEvents(KeyEvent keyEvent)
      {
        // Ctrl and Command chords are skipped so that the menu-shortcut copy and paste bindings,
        // such as the C and V shortcuts, do not also add or delete vertices.
        if(keyEvent.isControlDown() || keyEvent.isMetaDown()) return;
        
        switch(keyEvent.getKeyCode())
        {
          // Backspace and Delete both remove the selection through DeleteOne, which keeps its
          // minimum-of-three-points rule.
          case KeyEvent.VK_BACK_SPACE:
          case KeyEvent.VK_DELETE:
            DeleteOne.doClick();
            break;
              
          case KeyEvent.VK_PAGE_UP:
          // Page Up and X insert counterclockwise, while Page Down and C insert clockwise.
          case KeyEvent.VK_X:
            // the add buttons only exist while a single vertex is selected
            if(addCounterClockwiseButton != null)
              addCounterClockwiseButton.doClick();
            break;
              
          case KeyEvent.VK_PAGE_DOWN:
          case KeyEvent.VK_C:
            if(addClockwiseButton != null)
              addClockwiseButton.doClick();
            break;
        }
      }
    };
    /**
     * Set by getConfiguredAuxiliaryComponents; null whenever zero or several vertices are
     * selected.
     */
    private JButton addClockwiseButton = null;
    private JButton addCounterClockwiseButton = null;

    /**
     * Handle-side button that inserts a clicked coordinate next to the selected vertex, in the
     * button's direction.
     */
    private class AddHandleButton extends VertexAddButton
    {
      public AddHandleButton(final VertexHandleButton vertex, final VertexHandleButtonGroup.Direction direction)
      {
        super(vertex, direction);
      }

      @Override
      public void handleClick(
          VertexHandleButton vertex,
          Coordinate c,
          VertexHandleButtonGroup.Direction direction)
      {
        // The insertion point comes from the manager's current selection, not from the vertex
        // parameter. A clockwise insert goes one index past the selected vertex; a
        // counterclockwise insert goes at its own index, pushing it forward. Example: with the
        // selection at index 4 of 8, a clockwise insert lands at 5, while a counterclockwise
        // insert lands at 4 and the old vertex moves to 5.
        Region.Editable region = ((VertexHandleButtonGroup.Cyclic) vhManager.getSelectedVertex().getVertexHandleButtonGroup()).getRegion();

        int newVertexIndex = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());
        newVertexIndex = newVertexIndex + (direction == VertexHandleButtonGroup.Direction.CLOCKWISE ? 1 : 0);

        region.addBorderCoordinate(c, newVertexIndex);

        // The handles are rebuilt before the selection moves because the new coordinate has no
        // handle until then. A clockwise insert then steps the selection onto the new point, while
        // a counterclockwise insert leaves the selection on the original vertex.
        vhManager.matchHandlesToData();
        
        if(direction == VertexHandleButtonGroup.Direction.CLOCKWISE)
        {
          vhManager.setSelectedVertex(vhManager.getSelectedVertex().getVertexHandleButtonGroup().getAdjacent(vhManager.getSelectedVertex(), VertexHandleButtonGroup.Direction.CLOCKWISE));
        }
        
        fireDataChange();
      }
    }

    /**
     * The live list returned by getToolbarTools. initActions clears and refills it.
     */
    private ArrayList<Component> jToolbarList = new ArrayList<>();
    /**
     * These four popup buttons are replaced in initActions with buttons wired to their menus.
     * handleVertexSelectionChange toggles the trim and encompass ones.
     */
    private ToolPopupButton jTrimToPopup = new ToolPopupButton();
    private ToolPopupButton jEncompassPopup = new ToolPopupButton();
    private ToolPopupButton jClipboardPopup = new ToolPopupButton();
    private ToolPopupButton jImportPopup = new ToolPopupButton();
    /**
     * The coordinate picker currently on the map, if any. selectMapCoordinate keeps at most one
     * open, and the picker's close listener resets this field.
     */
    private CoordinateSelectionInMapEditor coordinateSelector = null;
    private final Clipboard clipboard = Clipboard.getClipboard();
    private final Runnable clipboardListener = () -> updatePasteActionEnabled();
    /**
     * Icon shown in the TrimToRiver confirmation dialog.
     */
    private ImageIcon jTrimDialogIcon = new ImageIcon(
        Source.getIcon("/org/cymetix/manager/palette/iconset1/trim.png"));

    /**
     * Can run more than once, because addLocationAlternativeData calls it again. The menu is
     * emptied and the toolbar list cleared first so items are not duplicated. It builds the handle
     * popup, the four drop-down buttons and the toolbar, then sets the enablement of all actions
     * for the current selection.
     */
    private void initActions()
    {
      jVertexHandleButtonPopupMenu.removeAll();
      jVertexHandleButtonPopupMenu.add(new JMenuItem(AddClockwise));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(AddCounterclockwise));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(AddOneClickSegmentClockwise));

      jVertexHandleButtonPopupMenu.add(new JSeparator());
      jVertexHandleButtonPopupMenu.add(new JMenuItem(DeleteOne));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(DeleteAll));

      jVertexHandleButtonPopupMenu.add(new JSeparator());
      jVertexHandleButtonPopupMenu.add(new JMenuItem(AddRegion));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(DeleteRegion));

      jVertexHandleButtonPopupMenu.add(new JSeparator());
      jVertexHandleButtonPopupMenu.add(new JMenuItem(TrimToNationBorder));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(TrimToProvinceBorder));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(TrimToCulturalGroup));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(TrimToBay));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(TrimToLake));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(TrimToRiver));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(TrimToStream));

      jVertexHandleButtonPopupMenu.add(new JSeparator());
      jVertexHandleButtonPopupMenu.add(new JMenuItem(EncompassNationBorder));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(EncompassProvinceBorder));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(EncompassCulturalGroupBorder));

      jVertexHandleButtonPopupMenu.add(new JSeparator());
      jVertexHandleButtonPopupMenu.add(new JMenuItem(SimplifyGeometry));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(ExpandGeometry));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(ContractGeometry));

      // Each menu gets its own JMenuItem instances, because a Swing component can have only one
      // parent. The same actions therefore appear in both the handle popup and this drop-down.
      JPopupMenu jTrimPopupMenu = new JPopupMenu();
      jTrimPopupMenu.add(new JMenuItem(TrimToNationBorder));
      jTrimPopupMenu.add(new JMenuItem(TrimToProvinceBorder));
      jTrimPopupMenu.add(new JMenuItem(TrimToCulturalGroup));
      jTrimPopupMenu.add(new JMenuItem(TrimToBay));
      jTrimPopupMenu.add(new JMenuItem(TrimToLake));
      jTrimPopupMenu.add(new JMenuItem(TrimToRiver));
      jTrimPopupMenu.add(new JMenuItem(TrimToStream));
      jTrimToPopup = new ToolPopupButton(
        jTrimPopupMenu,
        "TRIM TO...");
      jTrimToPopup.setPopDown(true);

      JPopupMenu jEncompassPopupMenu = new JPopupMenu();
      jEncompassPopupMenu.add(new JMenuItem(EncompassNationBorder));
      jEncompassPopupMenu.add(new JMenuItem(EncompassProvinceBorder));
      jEncompassPopupMenu.add(new JMenuItem(EncompassCulturalGroupBorder));
      jEncompassPopup = new ToolPopupButton(
          jEncompassPopupMenu,
          "ENCOMPASS...");
      jEncompassPopup.setPopDown(true);

      JPopupMenu jClipboardPopupMenu = new JPopupMenu();
      jClipboardPopupMenu.add(new JMenuItem(CopyVertices));
      jClipboardPopupMenu.add(new JMenuItem(PasteVertices));
      jClipboardPopup = new ToolPopupButton(
          jClipboardPopupMenu,
          "CLIPBOARD");
      jClipboardPopup.setPopDown(true);

      JPopupMenu jImportPopupMenu = new JPopupMenu();
      jImportPopupMenu.add(new JMenuItem(AddPolygonFromDataSource));
      jImportPopupMenu.add(new JMenuItem(AddPolygonFromDetectedCityBlock));
      jImportPopup = new ToolPopupButton(
          jImportPopupMenu,
          "IMPORT");
      jImportPopup.setPopDown(true);

      jToolbarList.clear();
      jToolbarList.add(new JButton(SelectAll));
      jToolbarList.add(Box.createHorizontalStrut(5));
      jToolbarList.add(new JButton(AddClockwise));
      jToolbarList.add(new JButton(AddOneClickSegmentClockwise));
      jToolbarList.add(jTrimToPopup);
      jToolbarList.add(jEncompassPopup);
      jToolbarList.add(Box.createHorizontalStrut(5));
      jToolbarList.add(new JButton(AddRegion));
      jToolbarList.add(jImportPopup);
      jToolbarList.add(new JButton(SimplifyGeometry));
      jToolbarList.add(new JButton(ExpandGeometry));
      jToolbarList.add(new JButton(ContractGeometry));
      // The selector appears only when there is more than one alternative to choose from. Picking
      // an entry replaces the current regions with copies of that alternative.
      if(location_alt != null && location_alt.size() > 1)
      {
        AlternativeLocationDataSelector selector = new AlternativeLocationDataSelector(location_alt);
        selector.addLocationAlternativeSelectionListener(e ->
        {
          selectLocationAlternativeData(
              selector.getSelectedLocationAlternativeData());
        });
        jToolbarList.add(selector);
      }
      jToolbarList.add(Box.createHorizontalStrut(5));
      jToolbarList.add(jClipboardPopup);

      configureClipboardActions();

      vhManager.handleVertexSelectionChange();
    }

    /**
     * Routes the standard copy and paste gestures to the vertex copy and paste actions.
     * exportToClipboard does not pass on the target clipboard it receives; CopyVertices.perform
     * does the copying.
     */
    private void configureClipboardActions()
    {
      setTransferHandler(new TransferHandler()
      {
        @Override
        public int getSourceActions(JComponent component)
        {
          return COPY;
        }

        @Override
        public void exportToClipboard(
            JComponent component,
            java.awt.datatransfer.Clipboard targetClipboard,
            int action) throws IllegalStateException
        {
          if(action == COPY)
          {
            CopyVertices.perform();
          }
        }

        @Override
        public boolean canImport(TransferSupport support)
        {
          // Paste is offered only for FactoidTransfer data that PasteVertices also accepts, so
          // drops and paste shortcuts follow the same rule as the menu item.
          return support.isDataFlavorSupported(FactoidTransfer.FactoidDataFlavor)
              && PasteVertices.canPaste();
        }

        @Override
        public boolean importData(TransferSupport support)
        {
          if(!canImport(support))
          {
            return false;
          }

          PasteVertices.perform();
          return true;
        }
      });

      // The menu shortcut mask is Ctrl on most platforms and Command on macOS.
      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the bindings fire while a vertex handle inside
      // this panel is focused. The standard TransferHandler copy and paste actions then call back
      // into the handler installed above.
      int menuShortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortcutMask), "copy-territory");
      getActionMap().put("copy-territory", TransferHandler.getCopyAction());
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortcutMask), "paste-territory");
      getActionMap().put("paste-territory", TransferHandler.getPasteAction());
      updatePasteActionEnabled();
    }
    /**
     * Toggles between selecting every vertex handle and selecting none, and keeps its current mode
     * in its own NAME value. The selection is cleared first, so the "Select none" click leaves
     * nothing selected. The mode check compares against the exact label text, so changing the
     * label means changing that comparison too.
     */
    ToolButtonAction SelectAll = new ToolButtonAction(
        "Select all",
        new ToolIcon("247.png", 24))
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        vhManager.clearSelection();

        if(this.getValue(ToolButtonAction.NAME).equals("Select all"))
        {

          for(Component c : TerritoryInMapEditor.this.getComponents())
          {
            if(c instanceof VertexHandleButton)
            {
              vhManager.addVertexToSelection((VertexHandleButton) c);
            }
          }
          this.putValue(ToolButtonAction.NAME, "Select none");
        } else
        {
          this.putValue(ToolButtonAction.NAME, "Select all");
        }
      }
    };

    /**
     * Selects the handle at global index 0.
     */
    ToolButtonAction SelectFirst = new ToolButtonAction(
        "Select first",
        new ToolIcon("247.png", 24))
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        vhManager.setSelectedVertex(0);
      }
    };

    /**
     * Triggers the clockwise add button beside the handle; this does nothing unless exactly one
     * vertex is selected.
     */
    ToolButtonAction AddClockwise = new ToolButtonAction(
        "Add clockwise",
        new ToolIcon("014.png", 24))
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if(addClockwiseButton != null)
        {
          addClockwiseButton.doClick();
        }
      }
    };

    /**
     * Counterclockwise counterpart of AddClockwise, with the same single-selection condition.
     */
    ToolButtonAction AddCounterclockwise = new ToolButtonAction(
        "Add counterclockwise",
        new ToolIcon("014.png", 24))
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if(addCounterClockwiseButton != null)
        {
          addCounterClockwiseButton.doClick();
        }
      }
    };
    /**
     * Starts a coordinate pick; the chosen point becomes the centre of a new octagonal region.
     */
    ToolButtonAction AddRegion = new ToolButtonAction(
        "Add region",
        new ToolIcon("271.png", 24),
        "Select a map location for the center of a new region.")
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        selectMapCoordinate(TerritoryInMapEditor.this::addRegionAt);
      }
    };

    /**
     * The octagon size starts at one tenth of the type's zoom threshold. It is clamped to between
     * zoom×10 and zoom×frameHeight/2.2, then to between 0.0000001 and 0.01. Example: a threshold
     * of 0.05 gives 0.005; with zoom 0.0001 and height 900, the bounds are 0.001 and about 0.0409,
     * so 0.005 stays. Because max is applied before min, the upper bound wins if the lower bound
     * ever exceeds it.
     */
    private void addRegionAt(Coordinate center)
    {
      double size = object.type().renderer().getZoomThreshold() / 10.;
      size = Math.min(
          Math.max(size, dp.getZoom() * 20 / 2.),
          dp.getZoom() * ApplicationFrame.getApplicationFrame().getHeight() / 2.2);
      size = Math.min(Math.max(size, 0.0000001), 0.01);

      Region.Editable region = new Region.Editable();
      region.resetBorderToOctagon(center, size);

      // The regions are copied into a new list and extended, and that list is handed to
      // setRegions.
      ArrayList<Region> regions = new ArrayList<>(getData().regions());
      regions.add(region);
      getData().setRegions(regions);

      // The new region's handles are built before listeners are told about the change.
      vhManager.matchHandlesToData();

      fireDataChange();
      repaint();
    }

    /**
     * Opens the one-click tool on the edge between the selected vertex and its clockwise
     * neighbour, so that a traced path can replace that edge. handleVertexSelectionChange disables
     * this action unless exactly one vertex is selected.
     */
    ToolButtonAction AddOneClickSegmentClockwise = new ToolButtonAction(
        "Add 'one click' segment",
        new ToolIcon("090.png", 24))
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        VertexHandleButton vhb = vhManager.getSelectedVertex();
        VertexHandleButtonGroup vhbg = vhb.getVertexHandleButtonGroup();

        final OneClickInMapEditor oneClick = new OneClickInMapEditor();
        // The start index is captured once, so every segment event inserts again right after the
        // original selected vertex.
        final int initialVertexIndex = vhbg.indexOf(vhb);

        oneClick.setSegmentStartCoordinate(vhb.getCoordinate());
        oneClick.setSegmentEndCoordinate(vhbg.getAdjacentCoordinate(vhb, VertexHandleButtonGroup.Direction.CLOCKWISE));

        oneClick.addSegmentListener(new PropertyChangeListener()
        {
          @Override
          public void propertyChange(PropertyChangeEvent evt)
          {
            // A null new value carries no segment, so nothing is inserted.
            if(evt.getNewValue() == null)
              return;

            int direction = 1;
            int newVertexIndex = initialVertexIndex;
            Region.Editable region = ((VertexHandleButtonGroup.Cyclic) vhbg).getRegion();

            // Traced points go in one after another after the start vertex, keeping their order.
            // Example: with a start index of 2 and a segment of [start, a, b, end], a goes to
            // index 3 and b to 4. The endpoints are skipped by reference (==), so only those exact
            // Coordinate objects are left out.
            for(Coordinate c : oneClick.getSegment())
            {
              if(c == oneClick.getSegmentStartCoordinate()
                  || c == oneClick.getSegmentEndCoordinate())
              {
                continue;
              }
              newVertexIndex += direction > 0 ? direction : 0;
              region.addBorderCoordinate(c, newVertexIndex);
            }

            vhManager.matchHandlesToData();
            fireDataChange();
          }
        });

        oneClick.addCloseListener(new PropertyChangeListener()
        {
          @Override
          public void propertyChange(PropertyChangeEvent evt)
          {
            // The toolbar this editor replaced is restored first, whatever the policy settings.
            ApplicationFrame.getApplicationFrame().getToolbar().returnFromTemporaryTools();

            // Under this policy, the original start vertex is removed by value once tracing ends.
            if(EditorPolicy.OneClickClearsPriorVertices.isPolicy())
            {
              Region.Editable region = ((VertexHandleButtonGroup.Cyclic) vhbg).getRegion();
              Coordinate initial = oneClick.getSegmentStartCoordinate();

              region.removeBorderCoordinate(initial);
            }

            if(EditorPolicy.OneClickAutoCompletesFactoid.isPolicy())
            {
            }

            vhManager.matchHandlesToData();
            // This event carries the one-click tool as its source instead of this editor.
            fireDataChange(new ChangeEvent(oneClick));
          }
        });

        // The handles are hidden while the one-click tool works. The closing listener rebuilds
        // them.
        vhManager.clear();
        ApplicationFrame.getApplicationFrame().getToolbar().showTemporaryTools(oneClick.getToolbarTools());
        ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(oneClick);
      }
    };
    /**
     * Deletes the selected vertex, or, with several selected, those in the primary selection's
     * region, never leaving fewer than three points.
     */
    ToolButtonAction DeleteOne = new ToolButtonAction(
        "Delete selection",
        new ToolIcon("013.png", 24))
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        VertexHandleButtonGroup vhbg = vhManager.getSelectedVertex().getVertexHandleButtonGroup();
        Region.Editable region = ((VertexHandleButtonGroup.Cyclic) vhbg).getRegion();
        // The check uses the primary selection's region. If it already has three points, nothing
        // is removed.
        if(region.getNumberOfBorderCoordinates() <= 3)
        {
          JOptionPane.showMessageDialog(TerritoryInMapEditor.this,
              "This region can not have\n"
              + "fewer than 3 border points.");
          return;
        }

        if(vhManager.hasMultipleSelectedVerticies())
        {
          ArrayList<Coordinate> deleteList = new ArrayList<>(30);

          // Selected handles in other regions are skipped. Collection stops once deleting more
          // would leave three points. Example: a 6-point group with 5 selected handles collects
          // three (checking 6, 5 and 4, all above 3) and then skips the rest, leaving 3 points.
          for(VertexHandleButton vhb : vhManager.getSelectedVerticies())
          {
            if(vhb.getVertexHandleButtonGroup() != vhbg)
              continue;
            if(vhbg.size() - deleteList.size() <= 3)
            {
              continue;
            }
            deleteList.add(vhb.getCoordinate());
          }

          region.removeBorderCoordinate(deleteList);

        } else
        {
          int index = vhbg.indexOf(vhManager.getSelectedVertex());
          region.removeBorderCoordinate(index);
        }

        vhManager.matchHandlesToData();
        fireDataChange();
      }
    };
    /**
     * Removes the region of the selected vertex after confirmation. The main region is refused.
     */
    ToolButtonAction DeleteRegion = new ToolButtonAction(
        "Delete region",
        new ToolIcon("271.png", 24))
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        Region region = ((VertexHandleButtonGroup.Cyclic)vhManager.getSelectedVertex().getVertexHandleButtonGroup()).getRegion();
        if(region == getData().getMainRegion())
        {
          JOptionPane.showMessageDialog(TerritoryInMapEditor.this, "The main region can not be deleted.");
          return;
        }
        
        int response = JOptionPane.showConfirmDialog(
            TerritoryInMapEditor.this,
            "Do you wish to remove this external region?");

        // OK_OPTION and YES_OPTION share the same value, so pressing Yes in this yes/no/cancel
        // dialog satisfies the check.
        if(response == JOptionPane.OK_OPTION)
        {
          ArrayList<Region> regions = new ArrayList<>(getData().regions());
          // remove(Object) takes out the first element equal to the selected region from the
          // copied list.
          regions.remove(region);

          getData().setRegions(regions);

          vhManager.matchHandlesToData();
          fireDataChange();
        }
      }
    };

    /**
     * Replaces the whole border with one fresh octagon around the territory's centre. Any extra
     * regions are discarded along with the old points.
     */
    ToolButtonAction DeleteAll = new ToolButtonAction(
        "Delete all",
        new ToolIcon("013.png", 24))
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        int response = JOptionPane.showConfirmDialog(
            TerritoryInMapEditor.this,
            "Are you sure you want\n"
            + "to delete all points in this\n"
            + "border?");

        if(response == JOptionPane.YES_OPTION)
        {
          // The size is the zoom threshold clamped to between zoom×10 and zoom×1000/2.4, then to
          // between 0.00001 and 0.05. Example: a threshold of 0.2 with zoom 0.0001 gives bounds of
          // 0.001 and about 0.0417, so the size becomes about 0.0417.
          double size = object.type().renderer().getZoomThreshold();
          size = Math.min(
              Math.max(
                  size,
                  dp.getZoom() * 20 / 2.),
              dp.getZoom() * 1000 / 2.4);
          size = Math.min(Math.max(size, 0.00001), 0.05);

          // A new TerritoryData is built for the same object. setData rebuilds the handles but
          // does not notify listeners, so the change event is fired here.
          setData(new TerritoryData(
              getData().getObject(),
              (new Region.Editable()).resetBorderToOctagon(getData().getCenter(), size)));
          vhManager.matchHandlesToData();
          fireDataChange();
        }
      }
    };

    ToolButtonAction Blur = new ToolButtonAction(
        "Blur",
        new ToolIcon("shading.png"))
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
      }
    };

    /**
     * Shared callback for the VertexTrimAction items. It shows their preview through highlight,
     * and on completion rebuilds the handles, clears the preview and notifies listeners. It also
     * supplies the display date and current data to the actions.
     */
    VertexTrimAction.TrimHighlightListener trimListener = new VertexTrimAction.TrimHighlightListener()
    {
      @Override
      public void highlight(List<Coordinate> highlightedVerticies)
      {
        highlight = highlightedVerticies;
        repaint();
      }

      @Override
      public void trimPerformed()
      {
        vhManager.matchHandlesToData();
        highlight = null;
        fireDataChange();
        repaint();
      }

      @Override
      public void trimCanceled()
      {
        highlight = null;
        repaint();
      }

      @Override
      public CalendarDate getDate()
      {
        return dp.getCalendarDate();
      }

      @Override
      public TerritoryData getData()
      {
        return TerritoryInMapEditor.this.getData();
      }
    };
    /**
     * The trim actions differ only in the object type whose borders they match. Each receives the
     * handle manager for the selection, this editor as the component, and the shared listener.
     */
    ToolButtonAction TrimToNationBorder = new VertexTrimAction(
        "Trim to national border",
        new ToolIcon("370.png", 16),
        "Trims the border to exactly match the points in the other border. Good for making shared borders match exactly.",
        Nation.TYPE,
        vhManager,
        this,
        trimListener);

    ToolButtonAction TrimToProvinceBorder = new VertexTrimAction(
        "Trim to province border",
        new ToolIcon("370.png", 16),
        "Trims the border to exactly match the points in the other border. Good for making shared borders match exactly.",
        Province.TYPE,
        vhManager,
        this,
        trimListener);

    ToolButtonAction TrimToCulturalGroup = new VertexTrimAction(
        "Trim to a cultural group border",
        new ToolIcon("370.png", 16),
        "Trims the border to exactly match the points in the other border. Good for making shared borders match exactly.",
        CulturalGroup.TYPE,
        vhManager,
        this,
        trimListener);

    ToolButtonAction TrimToBay = new VertexTrimAction(
        "Trim to a bay",
        new ToolIcon("370.png", 16),
        "Trims the border to exactly match the points in the other border. Good for making shared borders match exactly.",
        Bay.TYPE,
        vhManager,
        this,
        trimListener);

    ToolButtonAction TrimToLake = new VertexTrimAction(
        "Trim to a lake",
        new ToolIcon("370.png", 16),
        "Trims the border to exactly match the points in the other border. Good for making shared borders match exactly.",
        Lake.TYPE,
        vhManager,
        this,
        trimListener);

    /**
     * Finds the river or stream route nearest the selected vertex and previews where the selected
     * region meets it. After confirmation, it replaces the selected vertex with those points.
     */
    ToolButtonAction TrimToRiver = new ToolButtonAction(
        "Trim to river",
        new ToolIcon("370.png", 16),
        "Trims the border to exactly match the points in a river. Good for making borders match exactly.")
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        Region.Editable selectedRegion = ((VertexHandleButtonGroup.Cyclic)vhManager.getSelectedVertex().getVertexHandleButtonGroup()).getRegion();
        final Coordinate selectedCoordinate = vhManager.getSelectedVertex().getCoordinate();
        final int selectedIndex = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());

        final TerritoryData data = getData();
        // Bundles an object with its route on the display date, that route's minimum distance to
        // the selected vertex, and its intersection with the selected region starting from the
        // selected index.
        class Candidate
        {
          public Candidate(RRObject o)
          {
            super();
            this.o = o;
            rd = (RouteData) o.stateOn(dp.getCalendarDate()).location();
            dist = rd.route().getMinimumDistanceInRadians(selectedCoordinate);
            intersect = selectedRegion.getIntersection(rd.route(), selectedIndex);
          }
          
          RRObject o;
          RouteData rd;
          double dist;
          List<Coordinate> intersect;
          
        }

        // Only objects present on the display date whose location is route data with at least two
        // coordinates are considered. The one closest to the selected vertex wins.
        Candidate candidate = RRObject
            .all(dp.getCalendarDate())
            .filter(o -> (o.type() == River.TYPE) || (o.type() == Stream.TYPE))

            .filter(o ->
            {
              return o.stateOn(dp.getCalendarDate()).location() != null
                  && o.stateOn(dp.getCalendarDate()).location() instanceof RouteData;
            })

            .map(o -> new Candidate(o))
            .filter(can -> can.rd.route().getNumberOfCoordinates() >= 2)
            .sorted((can1, can2) -> Double.compare(can1.dist, can2.dist))

            .findFirst()
            .orElse(null);
        
        // A null result means no river or stream qualified at all. A nearby route whose
        // intersection is empty is still chosen.
        if(candidate == null)
        {
          JOptionPane.showMessageDialog(
              TerritoryInMapEditor.this,
              "No overlapping river found.\n"
              + "Try putting a single border point\n"
              + "across the desired river.\n"
              + "See the online tutorial for help.");
          return;
        }

        // The candidate points are drawn in red while the dialog is open.
        highlight = candidate.intersect;
        repaint();

        Object[] values =
        {
          "Trim", "Flip Points & Trim", "Cancel"
        };
        JOptionPane optionPane = new JOptionPane(
            "Do you wish to trim this border\n"
            + "to the red indicated edge of\n"
            + "the adjascent border?",
            JOptionPane.QUESTION_MESSAGE,
            JOptionPane.YES_NO_CANCEL_OPTION,
            jTrimDialogIcon,
            values,
            values[0]);
        // With a null parent, the dialog is positioned using this panel's size: centred across its
        // width and 180 pixels above its height.
        JDialog dialog = optionPane.createDialog(null, "Confirm Trim");

        dialog.setLocation(
            getWidth() / 2 - dialog.getWidth() / 2,
            getHeight() - 180);

        dialog.setModal(true);
        dialog.setVisible(true);

        // The choice is compared by reference with the option strings. Closing the dialog matches
        // neither option, so the border is left unchanged. Flipping reverses the intersection, so
        // its points go in the opposite order.
        if(optionPane.getValue() == values[1])
        {
          Collections.reverse(candidate.intersect);
        }

        if(optionPane.getValue() == values[0]
            || optionPane.getValue() == values[1])
        {
          // The intersection is inserted at the selected index before the selected coordinate is
          // removed by value. Example: if P sits at index 3 and four points are inserted at 3 to
          // 6, P shifts to 7 and is then removed.
          selectedRegion.addBorderCoordinate(candidate.intersect, selectedIndex);
          selectedRegion.removeBorderCoordinate(selectedCoordinate);
          vhManager.matchHandlesToData();
        }

        // Reached on every path after a candidate is found, including cancel, so the preview is
        // always cleared and listeners are always notified.
        highlight = null;
        fireDataChange();
        repaint();
      }
    };

    /**
     * The same action object as TrimToRiver, whose search already covers both rivers and streams.
     */
    ToolButtonAction TrimToStream = TrimToRiver;

    /**
     * Same role as trimListener for the encompass actions. PasteVertices also reports through it.
     */
    VertexEncompassAction.EncompassHighlightListener encompassListener = new VertexEncompassAction.EncompassHighlightListener()
    {
      @Override
      public void highlight(List<Coordinate> highlightedVerticies)
      {
        highlight = highlightedVerticies;
        repaint();
      }

      @Override
      public void encompassPerformed()
      {
        vhManager.matchHandlesToData();
        highlight = null;
        fireDataChange();
        repaint();
      }

      @Override
      public void encompassCanceled()
      {
        highlight = null;
        repaint();
      }

      @Override
      public CalendarDate getDate()
      {
        return dp.getCalendarDate();
      }

      @Override
      public TerritoryData getData()
      {
        return TerritoryInMapEditor.this.getData();
      }
    };
    /**
     * The encompass actions differ only in the object type whose territory is merged in or swapped
     * for this one.
     */
    ToolButtonAction EncompassNationBorder = new VertexEncompassAction(
        "Encompass national border",
        new ToolIcon("207.png", 16),
        "Encompass an intersecting territory into this border or replace this border with the other border.",
        Nation.TYPE,
        vhManager,
        this,
        encompassListener);

    ToolButtonAction EncompassProvinceBorder = new VertexEncompassAction(
        "Encompass provincial border",
        new ToolIcon("207.png", 16),
        "Encompass an intersecting territory into this border or replace this border with the other border.",
        Province.TYPE,
        vhManager,
        this,
        encompassListener);

    ToolButtonAction EncompassCulturalGroupBorder = new VertexEncompassAction(
        "Encompass cultural group",
        new ToolIcon("207.png", 16),
        "Encompass an intersecting territory into this border or replace this border with the other border.",
        CulturalGroup.TYPE,
        vhManager,
        this,
        encompassListener);
    /**
     * Copy and paste of the vertex list. The menu items, the key shortcuts and the transfer
     * handler all run these actions, and updatePasteActionEnabled keeps paste's enabled state in
     * step with the clipboard.
     */
    VertexCopyAction CopyVertices = new VertexCopyAction(
        "Copy vertices",
        UIReference.ICON_COPY,
        "Copy all vertices to the clipboard.",
        vhManager);
    VertexPasteAction PasteVertices = new VertexPasteAction(
        "Paste vertices",
        UIReference.ICON_PASTE,
        "Replace all verticies with those in the clipboard.",
        vhManager,
        encompassListener);
    /**
     * After a coordinate is picked, imports the polygon at that point from a visible data source,
     * simplified with the profile for this object's type. Every resulting region becomes a
     * location alternative.
     */
    ToolButtonAction AddPolygonFromDataSource = new ToolButtonAction(
        "From data source",
        new ToolIcon("069.png", 16),
        "Select a map location and import a polygon from a visible data source.")
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        selectMapCoordinate(coordinate -> new PolygonImportAction()
          .centerpoint(() -> coordinate)
          .profile(() -> EditorPolicy.simplificationProfile(getObject().type()))
          .onEmpty(msg -> JOptionPane.showMessageDialog(null, msg, "Can not identify polygon", JOptionPane.WARNING_MESSAGE))
          .onError(msg -> JOptionPane.showMessageDialog(null, msg, "Can not identify polygon", JOptionPane.ERROR_MESSAGE))
          .onSuccess(TerritoryInMapEditor.this::selectImportedRegions)
          .perform());
      }
    };

    /**
     * Detects the road-bounded block around the picked coordinate, as of the display date, and
     * offers the single result as a location alternative.
     */
    ToolButtonAction AddPolygonFromDetectedCityBlock = new ToolButtonAction(
        "From detected city block",
        new ToolIcon(
            "/org/cymetix/model/world/structure/Building.png",
            16),
        "Select a map location and detect its road-bounded city block.")
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        selectMapCoordinate(coordinate -> new CityBlockImportAction()
          .centerpoint(() -> coordinate)
          .date(() -> getDisplayPosition().getCalendarDate())
          .onEmpty(msg -> JOptionPane.showMessageDialog(
              TerritoryInMapEditor.this,
              msg,
              "Can not identify city block",
              JOptionPane.WARNING_MESSAGE))
          .onError(msg -> JOptionPane.showMessageDialog(
              TerritoryInMapEditor.this,
              msg,
              "Can not identify city block",
              JOptionPane.ERROR_MESSAGE))
          .onSuccess(region -> selectImportedRegions(List.of(region)))
          .perform());
      }
    };

    private void selectMapCoordinate(Consumer<Coordinate> selectionHandler)
    {
      // Does nothing without a world control layer, since the picker is placed on it.
      if(getWorldControlLayer() == null)
      {
        return;
      }

      // Only one picker may be open, so any earlier one is canceled before a new one starts.
      if(coordinateSelector != null)
      {
        coordinateSelector.cancel();
      }

      CoordinateSelectionInMapEditor selector = new CoordinateSelectionInMapEditor();
      coordinateSelector = selector;
      selector.setObject(getObject());

      selector.addCoordinateSelectionListener(evt ->
      {
        Coordinate selectedCoordinate = (Coordinate) evt.getNewValue();
        // The handler is deferred with invokeLater, so it runs after the selection event has
        // finished being delivered.
        SwingUtilities.invokeLater(() ->
        {
          selectionHandler.accept(selectedCoordinate);
        });
      });

      selector.addCloseListener(evt ->
      {
        ApplicationFrame.getApplicationFrame().getToolbar().returnFromTemporaryTools();
        // The handles were cleared when picking began and are rebuilt here.
        vhManager.matchHandlesToData();

        // The field is reset only if it still refers to this picker, so a late close from an
        // earlier picker cannot reset a newer one.
        if(coordinateSelector == selector)
        {
          coordinateSelector = null;
        }
      });

      vhManager.clear();
      ApplicationFrame.getApplicationFrame().getToolbar().showTemporaryTools(selector.getToolbarTools());
      getWorldControlLayer().addWorldControl(selector, false);
    }


    /**
     * An empty import changes nothing. Otherwise the regions become alternatives (which rebuilds
     * the actions and, for more than one, adds the selector), the first one is applied, and the
     * visible toolbar is refreshed.
     */
    private void selectImportedRegions(List<? extends Region> regions)
    {
      if(regions.isEmpty())
      {
        return;
      }
      addLocationAlternativeData(regions);
      selectLocationAlternativeData(regions.getFirst());
      refreshToolbarTools();
    }
    
    /**
     * Each geometry action reads its target through getRegionForRegionOperation. On success, the
     * result replaces that region through updateRegionForRegionOperation.
     */
    ToolButtonAction SimplifyGeometry= new VertexSimplifyAction.RegionAction()
            .profile(() -> EditorPolicy.simplificationProfile(getObject().type()))
            .region(() -> getRegionForRegionOperation())
            .onSuccess(simplifiedData -> updateRegionForRegionOperation(simplifiedData));
    
    ToolButtonAction ExpandGeometry = new VertexExpandAction.RegionAction()
            .region(() -> getRegionForRegionOperation())
            .onSuccess(expandedData -> updateRegionForRegionOperation(expandedData));

    ToolButtonAction ContractGeometry = new VertexContractAction.RegionAction()
            .region(() -> getRegionForRegionOperation())
            .onSuccess(contractedData -> updateRegionForRegionOperation(contractedData));

    /**
     * The geometry actions are enabled only when a single target region can be identified.
     */
    private void updateRegionOperationActionEnablement()
    {
      boolean enabled = getRegionForRegionOperation() != null;
      SimplifyGeometry.setEnabled(enabled);
      ExpandGeometry.setEnabled(enabled);
      ContractGeometry.setEnabled(enabled);
    }

    /**
     * Returns null with no data or no regions, and the only region when there is just one. With
     * several regions, it returns the region shared by every selected vertex, or null if the
     * selection is empty or spans more than one region.
     */
    private Region getRegionForRegionOperation()
    {
      if(getData() == null || getData().regions().isEmpty())
      {
        return null;
      }
      if(getData().regions().size() == 1)
      {
        return getData().regions().getFirst();
      }

      VertexHandleButtonGroup.Cyclic selectedRegionGroup = getSelectedRegionGroup();
      return selectedRegionGroup == null ? null : (Region) selectedRegionGroup.getRegion();
    }

    /**
     * Returns null for an empty selection, for a vertex whose group is not cyclic, or for
     * selections spread over two or more groups.
     */
    private VertexHandleButtonGroup.Cyclic getSelectedRegionGroup()
    {
      VertexHandleButtonGroup.Cyclic selectedRegionGroup = null;

      for(VertexHandleButton selectedVertex : vhManager.getSelectedVerticies())
      {
        if(!(selectedVertex.getVertexHandleButtonGroup() instanceof VertexHandleButtonGroup.Cyclic regionGroup)
            || (selectedRegionGroup != null && selectedRegionGroup != regionGroup))
        {
          return null;
        }
        selectedRegionGroup = regionGroup;
      }
      return selectedRegionGroup;
    }

    /**
     * Index counterpart of getRegionForRegionOperation: 0 for a sole region, -1 when there is no
     * target. Otherwise it is the group's position in the manager's group list, which relies on
     * that list following the order of getData().regions().
     */
    private int getRegionForRegionOperationIndex()
    {
      if(getData() == null || getData().regions().isEmpty())
      {
        return -1;
      }
      if(getData().regions().size() == 1)
      {
        return 0;
      }

      VertexHandleButtonGroup.Cyclic selectedRegionGroup = getSelectedRegionGroup();
      return selectedRegionGroup == null ? -1 : vhManager.buttongroups().indexOf(selectedRegionGroup);
    }

    private void updateRegionForRegionOperation(Region updatedRegion)
    {
      // The selection is remembered by its global position, not by handle object, because the
      // handles are rebuilt after the region is replaced.
      int selectedVertexIndex = vhManager.getSelectedVertex() == null
          ? -1
          : vhManager.indexOf_Global(vhManager.getSelectedVertex());

      // The replacement must happen before matchHandlesToData so that the new handles reflect the
      // updated geometry.
      replaceRegionForRegionOperation(updatedRegion);
      vhManager.matchHandlesToData();

      if(selectedVertexIndex >= 0 && !vhManager.isEmpty())
      {
        vhManager.setSelectedVertex(selectedVertexIndex);
      }
      
      fireDataChange();
      repaint();
    }

    /**
     * Copies the region list and swaps in the updated region where the target matches by
     * reference. If that fails, the target index is used for the first match. Example: with [A, B,
     * C] and target B at index 1, the result is [A, updated, C]. Data is written only if something
     * was replaced.
     */
    private void replaceRegionForRegionOperation(Region updatedRegion)
    {
      Region targetRegion = getRegionForRegionOperation();
      if(targetRegion == null)
      {
        return;
      }

      int targetRegionIndex = getRegionForRegionOperationIndex();

      int regionIndex = 0;
      boolean replaced = false;
      ArrayList<Region> updatedregions = new ArrayList<>();
      for(Region region : getData().regions())
      {
        if(region == targetRegion || (!replaced && regionIndex == targetRegionIndex))
        {
          updatedregions.add(updatedRegion);
          replaced = true;
        } else
        {
          updatedregions.add(region);
        }
        regionIndex++;
      }

      if(replaced)
      {
        getData().setRegions(updatedregions);
      }
    }

    /**
     * The object being edited, used for its type's renderer threshold and simplification profile,
     * and as the owner of new TerritoryData.
     */
    private RRObject object = null;
    private DisplayPosition dp;

    @Override
    public RRObject getObject()
    {
      return object;
    }

    @Override
    public void setObject(RRObject object)
    {
      this.object = object;
    }

    private ChangeListener dp_listener = null;
    private WorldControlLayer worldControlLayer;

    @Override
    public DisplayPosition getDisplayPosition()
    {
      return dp;
    }

    /**
     * On each change of the display position, the attached listener rebuilds the handles, so they
     * follow panning and zooming. An immediate rebuild covers the new position itself.
     */
    @Override
    public void setDisplayPosition(DisplayPosition dp)
    {
      this.dp = dp;
      if(dp != null)
      {
        dp_listener = new ChangeListener()
        {

          @Override
          public void stateChanged(ChangeEvent e)
          {
            vhManager.matchHandlesToData();
          }
        };
        this.dp.addChangeListener(dp_listener);
      }

      vhManager.matchHandlesToData();
    }

    @Override
    public WorldControlLayer getWorldControlLayer()
    {
      return worldControlLayer;
    }

    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer)
    {
      // When the editor is detached from its layer (non-null to null), any open coordinate picker
      // is canceled so it does not stay on the map.
      if(this.worldControlLayer != null
          && worldControlLayer == null
          && coordinateSelector != null)
      {
        coordinateSelector.cancel();
      }
      this.worldControlLayer = worldControlLayer;
      
      if(worldControlLayer != null)
      {
        // The panel takes the layer's bounds so that its pixel-to-coordinate mapping in
        // paintComponent matches the map.
        setBounds(worldControlLayer.getBounds());
        vhManager.matchHandlesToData();
      }
      repaint();
    }

    /**
     * Depth reported through getPreferredLayerDepth; 50 until setPreferredLayerDepth is called.
     */
    private int layer = 50;

    @Override
    public void setPreferredLayerDepth(int layer)
    {
      this.layer = layer;
    }

    @Override
    public int getPreferredLayerDepth()
    {
      return layer;
    }

    @Override
    public boolean getShouldBlockObjectSelections()
    {
      return true;
    }

    /**
     * refreshToolbarTools reads this flag and skips its work while the editor is inactive.
     */
    private boolean isActive = true;

    @Override
    public boolean isActive()
    {
      return isActive;
    }

    @Override
    public void setActive(boolean active)
    {
      boolean oldValue = isActive;
      isActive = active;
      // Component.firePropertyChange sends nothing when the old and new values are equal, so
      // repeating the same state notifies no one.
      firePropertyChange("ACTIVATION_EVENT", oldValue, isActive);
    }

    @Override
    public List<Component> getToolbarTools()
    {
      // Returns the live list, not a copy, so later initActions calls change what callers hold.
      return jToolbarList;
    }

    /**
     * Holds at most one listener: adding replaces any earlier one, and removing clears the slot
     * whatever listener is passed.
     */
    private ChangeListener dataChangeListener = null;

    @Override
    public void addDataChangeListener(ChangeListener listener)
    {
      dataChangeListener = listener;
    }

    @Override
    public void removeDataChangeListener(ChangeListener listener)
    {
      dataChangeListener = null;
    }

    /**
     * A single reused event with this editor as its source, sent by every plain fireDataChange
     * call.
     */
    private ChangeEvent event = new ChangeEvent(this);

    final void fireDataChange()
    {
      if(dataChangeListener == null) return;
      dataChangeListener.stateChanged(event);
    }

    /**
     * Used when the source should be something other than this editor, such as the one-click tool.
     */
    final void fireDataChange(ChangeEvent event)
    {
      if(dataChangeListener == null) return;
      dataChangeListener.stateChanged(event);
    }

    /**
     * Close listeners are property-change listeners keyed on the CLOSE_EVENT name.
     */
    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener)
    {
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
    
    private TerritoryData territoryData = null;
    
    @Override
    public TerritoryData getData()
    {
      return territoryData;
    }

    @Override
    public void setData(AggregateRelationship territoryData)
    {
      // A relationship that is not a TerritoryData fails this cast with a ClassCastException.
      setData((TerritoryData)territoryData);
    }

    /**
     * Stores the data and rebuilds the handles but fires no data change. Callers such as DeleteAll
     * fire it themselves.
     */
    public void setData(TerritoryData territoryData)
    {
      this.territoryData = territoryData;

      vhManager.matchHandlesToData();
    }

    /**
     * Puts editable copies of an alternative's regions into the territory. If the alternative
     * yields no regions, nothing changes. If there is no data yet, a new TerritoryData is created
     * for the current object; otherwise only its region list is swapped.
     */
    private void selectLocationAlternativeData(org.cymetix.api.data.Location location)
    {
      List<Region.Editable> regions = copyLocationAlternativeRegions(location);
      if(regions.isEmpty())
      {
        return;
      }

      if(getData() == null)
      {
        // setData already rebuilds the handles, so only the other branch calls matchHandlesToData
        // itself.
        setData(new TerritoryData(getObject(), regions));
      } else
      {
        getData().setRegions(regions);
        vhManager.matchHandlesToData();
      }
      fireDataChange();
      repaint();
    }

    /**
     * A TerritoryData contributes all its regions, a single Region contributes itself, and any
     * other location type yields an empty list.
     */
    private List<Region.Editable> copyLocationAlternativeRegions(org.cymetix.api.data.Location location)
    {
      if(location instanceof TerritoryData territory)
      {
        return copyLocationAlternativeRegions(territory.regions());
      } else if(location instanceof Region region)
      {
        return List.of(region.toEditableRegion());
      }

      return List.of();
    }

    /**
     * Null entries are skipped, so the result may hold fewer regions than the input.
     */
    private List<Region.Editable> copyLocationAlternativeRegions(Iterable<? extends Region> regions)
    {
      ArrayList<Region.Editable> regionCopies = new ArrayList<>();
      for(Region region : regions)
      {
        if(region != null)
        {
          regionCopies.add(region.toEditableRegion());
        }
      }
      return regionCopies;
    }
    
    /**
     * Starts empty, so no alternative selector appears until alternatives are added.
     */
    private List<? extends org.cymetix.api.data.Location> location_alt = List.of();

    /**
     * Stores the list as given and rebuilds all actions and the toolbar list so the selector
     * matches it. The toolbar already on screen is updated separately, through
     * refreshToolbarTools.
     */
    public void addLocationAlternativeData(List<? extends org.cymetix.api.data.Location> location_alt)
    {
      this.location_alt = location_alt;
      initActions();
    }

    /**
     * Skipped while the editor is inactive. Otherwise the application toolbar is cleared and
     * refilled later on the event dispatch thread, after the current event finishes.
     */
    private void refreshToolbarTools()
    {
      if(!isActive())
      {
        return;
      }

      SwingUtilities.invokeLater(() ->
      {
        ApplicationFrame.getApplicationFrame().getToolbar().clearTools();
        ApplicationFrame.getApplicationFrame().getToolbar().showTools(getToolbarTools());
      });
    }
}
