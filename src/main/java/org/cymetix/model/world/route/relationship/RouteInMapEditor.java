package org.cymetix.model.world.route.relationship;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateAnnotation;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.object.action.VertexSimplifyAction;
import org.cymetix.manager.object.action.VertexSnapAction;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.object.edit.InMapEditor;
import org.cymetix.manager.object.edit.OneClickInMapEditor;
import org.cymetix.manager.object.edit.VertexAddButton;
import org.cymetix.manager.object.edit.VertexHandleButton;
import org.cymetix.manager.object.edit.VertexHandleButtonGroup;
import org.cymetix.manager.object.edit.VertexHandleManager;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;
import org.cymetix.manager.util.ToolPopupButton;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.route.Canal;
import org.cymetix.model.world.route.RailLine;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.ShippingLane;
import org.cymetix.model.world.route.Stream;
import org.cymetix.model.world.structure.Wall;

/**
 * An in-map editor for a particular route (multiple routes require multiple
 * editors.) Contains a visual representation of a route, and undergoes editing
 * actions.
 */
public class RouteInMapEditor extends JPanel implements InMapEditor {

    /**
     * Popup menu shown for a vertex handle.
     */
    private JPopupMenu jVertexHandleButtonPopupMenu;

    /**
     * Create an instance.
     */
    public RouteInMapEditor() {

        // call method for auto-generated code in the form
        initComponents();

        // initialize vertex handle button popup menu and buttons
        initActions();

        // revalidate and repaint self
        revalidate();
        repaint();

    }

    /**
     * Set up the panel and its popup menu.
     */
    private void initComponents() {

        // The action fields are field initializers, which Java runs before the constructor body,
        // so initActions can already use them. vhManager reads this popup only when a popup is
        // requested, after the constructor has created it.
        jVertexHandleButtonPopupMenu = new JPopupMenu();

        setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        // The panel is not opaque, so the map beneath shows through, and paintComponent draws only
        // the route and the highlight.
        setOpaque(false);
        // This preferred size is only a default, because setWorldControlLayer replaces the bounds
        // with the layer's bounds.
        setPreferredSize(new Dimension(200, 200));
        // With no layout manager, child handles keep whatever bounds they are given.
        setLayout(null);

    }

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////        PAINTING        //////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Paints the route and, if set, the highlighted coordinate.
     */
    @Override
    protected void paintComponent(Graphics g) {

        // get map graphics for painting
        MapGraphics map = new MapGraphics(dp, (Graphics2D) g, getBounds());

        // paint route as this core class would
        if (getData() != null)
            routeRenderer.render(getData().route(), true, map);

        // paint highlighted point
        if (highlight != null) {

            // adjust map graphics for drawing highlight
            map = new MapGraphics(dp, (Graphics2D) g, getBounds(), null, null)
                    .setOrigin(dp.getLocation());

            // get point in display
            Point p = map.getPointForCoordinate(highlight);

            // get our own graphics object
            Graphics2D g2d = (Graphics2D) g.create();

            // paint highlight
            g2d.setPaint(Color.RED);
            // Stroke and composite are set on the copy, so they do not carry into other painting
            // done with g. The outer ring is 25 px across, drawn with an 8 px stroke at 20%
            // opacity. The inner ring is 15 px across, drawn with a 2 px stroke at 70%. Offsets of
            // 12 and 7 put both rings around p.
            g2d.setStroke(highlightStroke1);
            g2d.setComposite(highlightAlpha1);
            g2d.drawOval(p.x - 12, p.y - 12, 25, 25);
            g2d.setStroke(highlightStroke2);
            g2d.setComposite(highlightAlpha2);
            g2d.drawOval(p.x - 7, p.y - 7, 15, 15);

            // clean up
            g2d.dispose();

        }

    }

    /**
     * This route renderer instance is used to render the route, and is
     * configured as desired.
     */
    private RouteRenderer routeRenderer =
            new RouteRenderer()
                    .overStroke(Color.yellow, new BasicStroke(4))
                    .underStroke(Color.GRAY, new BasicStroke(6));

    /**
     * This is an optional highlighted coordinate. If not null, it's drawn as a
     * highlighted circle around the indicated coordinate,
     */
    private Coordinate highlight = null;

    /**
     * highlight graphics objects
     */
    private final AlphaComposite highlightAlpha1 = AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER,
            0.2f);

    /**
     * highlight graphics objects
     */
    private final BasicStroke highlightStroke1 = new BasicStroke(8);

    /**
     * highlight graphics objects
     */
    private final AlphaComposite highlightAlpha2 = AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER,
            0.7f);

    /**
     * highlight graphics objects
     */
    private final BasicStroke highlightStroke2 = new BasicStroke(2);

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////        HELPER CLASSES        //////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This is a helper for managing a group of vertices. It manages a
     * relationship between interactive vertex handles and the individual
     * verticies that form a route. It not only renders handles, but keeps
     * track of selections and filtering of selections.
     */
    VertexHandleManager vhManager = new VertexHandleManager(this) {

        /**
         * Matches the UI handle components to the route data. This adds discards
         * removed handles, moves changed handles, and adds new handles so that
         * it matches the data set.
         */
        @Override
        public void matchHandlesToData() {

            // The display position, world control layer and data may be set in any order. The
            // earlier setters return here, and whichever one completes the set builds the handles.
            if (dp == null || getWorldControlLayer() == null || getData() == null)
                // can not work without these
                return;

            // match handles to data
            matchHandlesToPath(getData().route());

        }

        /**
         * Return popup menu.
         *
         * @param vertex (VertexHandleButton reference) The vertex where the
         *               popup is requested.
         * @return (JPopupMenu reference) The popup menu to display.
         */
        @Override
        public JPopupMenu getConfiguredPopupMenu(VertexHandleButton vertex) {
            return jVertexHandleButtonPopupMenu;
        }

        /**
         * Return (or make ready) the auxiliary components. This is used to add
         * and remove auxiliary components as needed. Note that the return could
         * be null, or just not contain any components, so the calling parent
         * should check the response.
         *
         * @param vertex (VertexHandleButton) The vertex for which to get the
         *               components.
         */
        @Override
        public Iterable<JComponent> getConfiguredAuxiliaryComponents(VertexHandleButton vertex) {

            // resets parent buttons so they don't retain buttons that are no
            // longer valid or useful
            addClockwiseButton = null;
            // Both buttons are cleared before any early return. With no vertex or with several
            // selected, the C, X, Page Up and Page Down keys and the add actions then find null
            // and do nothing.
            addCounterClockwiseButton = null;

            // no or more than one vertex? no auxiliary editing available
            if (vertex == null || hasMultipleSelectedVerticies())
                return null;

            // start with an empty list
            ArrayList<JComponent> aux = new ArrayList<>();

            // A one-point route gets only the clockwise button. The counterclockwise one stays
            // null, so its key and its action have no effect until a second point exists.
            if (getData().route().getNumberOfCoordinates() == 1) {
                // this route is so short that we're only allowing the option to
                // add one point
                addClockwiseButton = new
                        AddHandleButton(vertex, VertexHandleButtonGroup.Direction.CLOCKWISE);
                aux.add(addClockwiseButton);
            }

            // otherwise...
            else {

                // define not one but two buttons
                addClockwiseButton =
                        new AddHandleButton(vertex, VertexHandleButtonGroup.Direction.CLOCKWISE);
                addCounterClockwiseButton =
                        new AddHandleButton(vertex, VertexHandleButtonGroup.Direction.COUNTERCLOCKWISE);

                // add buttons to list to return
                aux.add(addClockwiseButton);
                aux.add(addCounterClockwiseButton);

            }

            return aux;

        }

        /**
         * Update data object coordinates when vertex moves.
         *
         * @param vertexThatChanged A reference to the changed vertex handle
         *                          button.
         */
        @Override
        public void handleVertexCoordinateChange(
                VertexHandleButton vertexThatChanged) {

            // update route coordinate
            Coordinate coord = vertexThatChanged.getCoordinate();
            int index = vertexThatChanged.getVertexHandleButtonGroup()
                    .indexOf(vertexThatChanged);
            // The route index is the handle's position in its group, so handle order must match
            // coordinate order in the route.
            getData().route().setCoordinate(coord, index);

            // fire change event
            fireDataChange();

        }

        /**
         * Update selection appearance when vertex is selected.
         */
        @Override
        public void handleVertexSelectionChange() {

            // There are three cases: several vertices selected, exactly one, or none. A multiple
            // selection disables every per-vertex action just as no selection does.
            if (hasMultipleSelectedVerticies()) {

                // several verticies selected

                AddClockwise.setEnabled(false);
                AddCounterclockwise.setEnabled(false);
                AddOneClickSegmentClockwise.setEnabled(false);
                DeleteOne.setEnabled(false);
                SnapOntoCity.setEnabled(false);
                SnapOntoRoad.setEnabled(false);
                SnapOntoRailroad.setEnabled(false);
                SnapOntoRiver.setEnabled(false);
                SnapOntoStream.setEnabled(false);
                ClearAnnotation.setEnabled(false);
                AnnotateAsBridge.setEnabled(false);
                AnnotateAsCanalLock.setEnabled(false);
                AnnotateAsGate.setEnabled(false);
                AnnotateAsTower.setEnabled(false);

            } else if (getSelectedVertex() != null) {

                // a single vertex selected

                AddClockwise.setEnabled(true);
                AddCounterclockwise.setEnabled(true);
                AddOneClickSegmentClockwise.setEnabled(true);
                // A route keeps at least one point. Delete is enabled only while there are two or
                // more, and DeleteOne itself also refuses at one.
                DeleteOne.setEnabled(getData().route().getNumberOfCoordinates() > 1);
                SnapOntoCity.setEnabled(true);
                SnapOntoRoad.setEnabled(true);
                SnapOntoRailroad.setEnabled(true);
                SnapOntoRiver.setEnabled(true);
                SnapOntoStream.setEnabled(true);
                // ClearAnnotation works for any type. The other annotations depend on the type of
                // object(), compared by identity: Bridge for Road and RailLine, CanalLock for
                // Canal, and Gate and Tower for Road and Wall. A null object() disables all four.
                ClearAnnotation.setEnabled(true);

                // the following depends on whether annotations are feasible
                AnnotateAsBridge.setEnabled(
                        object() != null && (
                                object().type() == Road.TYPE
                                        || object().type() == RailLine.TYPE)
                );
                AnnotateAsCanalLock.setEnabled(
                        object() != null && object().type() == Canal.TYPE);
                AnnotateAsGate.setEnabled(
                        object() != null && (
                                object().type() == Road.TYPE
                                        || object().type() == Wall.TYPE)
                );
                AnnotateAsTower.setEnabled(
                        object() != null && (
                                object().type() == Road.TYPE
                                        || object().type() == Wall.TYPE)
                );

            } else {

                // nothing selected--everything must be disabled here

                AddClockwise.setEnabled(false);
                AddCounterclockwise.setEnabled(false);
                AddOneClickSegmentClockwise.setEnabled(false);
                DeleteOne.setEnabled(false);
                SnapOntoCity.setEnabled(false);
                SnapOntoRoad.setEnabled(false);
                SnapOntoRailroad.setEnabled(false);
                SnapOntoRiver.setEnabled(false);
                SnapOntoStream.setEnabled(false);
                ClearAnnotation.setEnabled(false);
                AnnotateAsBridge.setEnabled(false);
                AnnotateAsCanalLock.setEnabled(false);
                AnnotateAsGate.setEnabled(false);
                AnnotateAsTower.setEnabled(false);

            }

            // these items are always available
            SelectAll.setEnabled(true);
            DeleteAll.setEnabled(true);

        }

        /**
         * Provides additional shortcut keys.
         */
        @Override
        public void handleVertexExtraKeyEvents(KeyEvent keyEvent) {

            // inspect key code
            switch (keyEvent.getKeyCode()) {
                // Delete and Backspace both go to DeleteOne. C and Page Down add clockwise, and X
                // and Page Up add counterclockwise, each only while its button exists.
                case KeyEvent.VK_DELETE:
                case KeyEvent.VK_BACK_SPACE:
                    // remove vertex
                    DeleteOne.doClick();
                    break;
                case KeyEvent.VK_C:
                case KeyEvent.VK_PAGE_DOWN:
                    // add clockwise vertex to data object
                    if (addClockwiseButton != null)
                        addClockwiseButton.doClick();
                    break;
                case KeyEvent.VK_X:
                case KeyEvent.VK_PAGE_UP:
                    // add counterclockwise vertex to data object
                    if (addCounterClockwiseButton != null)
                        addCounterClockwiseButton.doClick();
                    break;
            }

        }

    };

    /**
     * Button adding a vertex clockwise from the selected one.
     */
    private JButton addClockwiseButton = null;

    /**
     * Button adding a vertex counterclockwise from the selected one.
     */
    private JButton addCounterClockwiseButton = null;

    /**
     * Add handle buttons are here, and are defined in such a way that they can
     * process the click internally without needing a handler to be attached.
     */
    private class AddHandleButton extends VertexAddButton {

        /**
         * Create an instance.
         *
         * @param vertex    The vertex.
         * @param direction The direction.
         */
        public AddHandleButton(
                final VertexHandleButton vertex,
                final VertexHandleButtonGroup.Direction direction) {
            super(vertex, direction);
        }

        /**
         * Allow handling clicks.
         *
         * @param vertex    The vertex.
         * @param c         The coordinate.
         * @param direction The direction.
         */
        @Override
        public void handleClick(
                VertexHandleButton vertex,
                Coordinate c,
                VertexHandleButtonGroup.Direction direction) {

            // obtain index for new vertex
            int newVertexIndex = vhManager.getSelectedVertex()
                    .getVertexHandleButtonGroup()
                    .indexOf(vhManager.getSelectedVertex());
            // A clockwise add inserts just after the selected vertex. A counterclockwise add
            // inserts at the vertex's own index, which pushes it one place on. Example: with the
            // selected vertex at 3, clockwise inserts at 4, and counterclockwise inserts at 3 and
            // moves the selected vertex to 4. The index comes from the handle group, so group
            // order must match route order. Only a clockwise add moves the selection, to the
            // neighbour found after the handles are rematched.
            newVertexIndex += direction == VertexHandleButtonGroup.Direction.CLOCKWISE ? 1 : 0;

            // add coordinate to route
            getData().route().addCoordinate(c, newVertexIndex);

            // synchronize handles to data
            vhManager.matchHandlesToData();

            // change selection to new node
            if (direction == VertexHandleButtonGroup.Direction.CLOCKWISE)
                vhManager.setSelectedVertex(vhManager.getSelectedVertex()
                        .getVertexHandleButtonGroup()
                        .getAdjacent(vhManager.getSelectedVertex(),
                                VertexHandleButtonGroup.Direction.CLOCKWISE));

            // fire change event
            fireDataChange();

        }

    }

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////        VERTEX MENU        //////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Tools shown in the toolbar for this editor.
     */
    ArrayList<Component> jToolbarList = new ArrayList<>();

    /**
     * Initialize actions used here.
     */
    private void initActions() {

        /* jVertexHandleButtonPopupMenu */

        // clear the menu
        jVertexHandleButtonPopupMenu.removeAll();

        // add menu items
        jVertexHandleButtonPopupMenu.add(new JMenuItem(AddClockwise));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(AddCounterclockwise));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(AddOneClickSegmentClockwise));
        jVertexHandleButtonPopupMenu.add(new JSeparator());
        jVertexHandleButtonPopupMenu.add(new JMenuItem(DeleteOne));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(DeleteAll));
        jVertexHandleButtonPopupMenu.add(new JSeparator());
        jVertexHandleButtonPopupMenu.add(new JMenuItem(ClearAnnotation));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(AnnotateAsTower));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(AnnotateAsGate));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(AnnotateAsBridge));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(AnnotateAsCanalLock));
        jVertexHandleButtonPopupMenu.add(new JSeparator());
        jVertexHandleButtonPopupMenu.add(new JMenuItem(SnapOntoCity));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(SnapOntoRoad));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(SnapOntoRailroad));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(SnapOntoRiver));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(SnapOntoStream));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(SnapOntoShippingLane));
        jVertexHandleButtonPopupMenu.add(new JSeparator());
        jVertexHandleButtonPopupMenu.add(new JMenuItem(ZoomToCityLevel));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(ZoomToNationLevel));

        /* jToolbarList */

        // clear the list
        jToolbarList.clear();

        // add tool bar items
        jToolbarList.add(new JButton(SelectAll));
        jToolbarList.add(Box.createHorizontalStrut(5));
        jToolbarList.add(new JButton(AddClockwise));
        jToolbarList.add(new JButton(AddOneClickSegmentClockwise));
        jToolbarList.add(Box.createHorizontalStrut(5));
        jToolbarList.add(new ToolPopupButton("Annotate", new Object[]{
                ClearAnnotation,
                new JSeparator(),
                AnnotateAsTower,
                AnnotateAsGate,
                AnnotateAsBridge,
                AnnotateAsCanalLock,
        }).popDown());
        jToolbarList.add(Box.createHorizontalStrut(5));
        jToolbarList.add(new ToolPopupButton("Snap", new Object[]{
                SnapOntoCity,
                SnapOntoRoad,
                SnapOntoRailroad,
                SnapOntoRiver,
                SnapOntoStream,
                SnapOntoShippingLane
        }).popDown());

        // this is not a toggle button
        jToolbarList.add(new JButton(SimplifyGeometry));

        // finish by updating vertex handle buttons method
        vhManager.handleVertexSelectionChange();

    }

    /**
     * Select all vertices.
     */
    ToolButtonAction SelectAll = new ToolButtonAction("Select all",
            new ToolIcon("247.png", 24)) {

        // The action's own name holds its state. "Select all" selects every VertexHandleButton
        // child of this panel and flips the name to "Select none". Any other name only clears the
        // selection and flips the name back. Both literals must match the label given to the
        // constructor.
        @Override
        public void actionPerformed(ActionEvent e) {

            // clear selection--we're either selecting all or none anyhow
            vhManager.clearSelection();

            // then determine what the effect is
            if (getValue(Action.NAME).equals("Select all")) {
                // select all verticies
                for (Component c : getComponents())
                    if (c instanceof VertexHandleButton)
                        vhManager.addVertexToSelection((VertexHandleButton) c);
                // change the button label
                putValue(Action.NAME, "Select none");
            } else
                // just change the button label
                putValue(Action.NAME, "Select all");

        }

    };

    /**
     * Select first vertex only.
     */
    ToolButtonAction SelectFirst = new ToolButtonAction("Select first",
            new ToolIcon("247.png", 24)) {

        @Override
        public void actionPerformed(ActionEvent e) {

            // select first verticie
            vhManager.setSelectedVertex(0);

        }

    };

    /**
     * Add point in the clockwise direction.
     */
    ToolButtonAction AddClockwise = new ToolButtonAction("Add clockwise",
            new ToolIcon("014.png", 24)) {

        @Override
        public void actionPerformed(ActionEvent e) {

            // spoof a click on the matching button for this
            if (addClockwiseButton != null)
                addClockwiseButton.doClick();

        }

    };

    /**
     * Add point in the counterclockwise direction.
     */
    ToolButtonAction AddCounterclockwise =
            new ToolButtonAction(
                    "Add counterclockwise",
                    new ToolIcon("014.png", 24)) {

                @Override
                public void actionPerformed(ActionEvent e) {

                    // spoof a click on the matching button for this
                    if (addCounterClockwiseButton != null)
                        addCounterClockwiseButton.doClick();

                }

            };

    /**
     * Add segment in the clockwise direction.
     */
    ToolButtonAction AddOneClickSegmentClockwise =
            new ToolButtonAction(
                    "Add 'one click' segment",
                    new ToolIcon("090.png", 24)) {

                // The base handles are cleared while the segment editor runs, and the close
                // listener rematches them and restores the toolbar. The segment starts at the
                // selected vertex and ends at its clockwise neighbour.
                @Override
                public void actionPerformed(ActionEvent e) {

                    // get the vertex that's selected
                    VertexHandleButton vhb = vhManager.getSelectedVertex();

                    // get its vertex group
                    VertexHandleButtonGroup vhbg = vhb.getVertexHandleButtonGroup();

                    // create segment editing component
                    OneClickInMapEditor oneClick = new OneClickInMapEditor();

                    // get the initial link of the path, including the selected
                    // vertex and the subsequent vertex
                    final int initialVertexIndex = vhbg.indexOf(vhb);

                    // set the initial coordinates to these verticies
                    oneClick.setSegmentStartCoordinate(vhb.getCoordinate());
                    oneClick.setSegmentEndCoordinate(
                            vhbg.getAdjacentCoordinate(vhb, VertexHandleButtonGroup.Direction.CLOCKWISE));

                    // assign a specialized handler
                    oneClick.addSegmentListener(new PropertyChangeListener() {

                        // A null new value ends here and leaves the route unchanged.
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {

                            // abort operation if new segment is null
                            if (evt.getNewValue() == null)
                                return;

                            // edit data to accommodate new vertex
                            int direction = 1;
                            // Each inner point goes one place past the previous insert, so the
                            // points keep their segment order between the start and end vertices.
                            // Example: with the start at index 2 and three inner points, they land
                            // at 3, 4 and 5, and the old end vertex moves from 3 to 6. Every event
                            // starts again from the index captured when the action began.
                            int newVertexIndex = initialVertexIndex;
                            Path path = getData().route();

                            // insert the inner coordinates of the segment
                            for (Coordinate c : oneClick.getSegment())
                                if (c != oneClick.getSegmentStartCoordinate()
                                        && c != oneClick.getSegmentEndCoordinate()) {

                                    // add coordinate to path
                                    newVertexIndex += direction > 0 ? direction : 0;
                                    // Start and end are skipped by identity, not by value: only
                                    // those exact objects are left out, and an equal coordinate
                                    // held in another object is inserted.
                                    path.addCoordinate(c, newVertexIndex);

                                }

                            // synchronize handles to data
                            vhManager.matchHandlesToData();

                            // fire change event
                            fireDataChange();

                        }

                    });

                    // close component on close
                    oneClick.addCloseListener(new PropertyChangeListener() {

                        // Under the OneClickClearsPriorVertices policy, the segment's start
                        // coordinate is removed by object rather than by index, after any inserts.
                        // The change event carries the segment editor as its source instead of
                        // this editor.
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {

                            // restore the regular toolbar tools
                            ApplicationFrame.getApplicationFrame().getToolbar().returnFromTemporaryTools();

                            // optionally remove the segment's start vertex
                            if (EditorPolicy.OneClickClearsPriorVertices.isPolicy()) {

                                // obtain path for editing
                                Path path = getData().route();

                                // get first coordinate
                                Coordinate initial = oneClick.getSegmentStartCoordinate();

                                // remove it from the path
                                path.removeCoordinate(initial);

                            }

                            // synchronize handles to data
                            vhManager.matchHandlesToData();

                            // fire change event
                            fireDataChange(new ChangeEvent(oneClick));

                        }

                    });

                    // remove our vertex handles temporarily
                    vhManager.clear();

                    // add a segment button to the toolbar, but as a temporary
                    // tool, and allow the base editor to be resumed only when
                    // the latter tool is closed / canceled
                    ApplicationFrame.getApplicationFrame().getToolbar()
                            .showTemporaryTools(oneClick.getToolbarTools());

                    // add this segment editor to the world view
                    ApplicationFrame.getApplicationFrame()
                            .getWorldControlLayer()
                            .addWorldControl(oneClick);

                }

            };

    /**
     * Delete the current selection.
     */
    ToolButtonAction DeleteOne =
            new ToolButtonAction(
                    "Delete selection",
                    new ToolIcon("013.png", 24)) {

                @Override
                public void actionPerformed(ActionEvent e) {

                    // get selected handle button
                    VertexHandleButtonGroup vhbg =
                            vhManager.getSelectedVertex().getVertexHandleButtonGroup();

                    // remove selected coordinate
                    if (getData().route().getNumberOfCoordinates() <= 1) {
                        // This check runs before any deletion, so for a one-point route the
                        // message is the only effect.
                        JOptionPane.showMessageDialog(
                                RouteInMapEditor.this,
                                "This route can not have\nfewer than 1 point.");
                        return;
                    }

                    else if (vhManager.hasMultipleSelectedVerticies()) {
                        // delete the selected verticies of this group
                        List<Integer> indices = new ArrayList<>();
                        for (VertexHandleButton vhb : vhManager.getSelectedVerticies()) {
                            // With several vertices selected, only those in the same group as the
                            // primary selected vertex are removed, highest index first, and only
                            // while the route keeps more than one point.
                            if (vhb.getVertexHandleButtonGroup() == vhbg &&
                                    vhbg.size() > 1) {
                                indices.add(vhbg.indexOf(vhb));
                            }
                        }
                        indices.sort(Collections.reverseOrder());
                        for (int index : indices)
                            if (getData().route().getNumberOfCoordinates() > 1)
                                getData().route().removeCoordinate(index);
                    }

                    else {
                        // delete the one coordinate as selected
                        int index = vhbg.indexOf(
                                vhManager.getSelectedVertex()
                        );
                        getData().route().removeCoordinate(index);
                    }

                    // synchronize handles to data
                    vhManager.matchHandlesToData();

                    // fire change event
                    fireDataChange();

                }

            };

    /**
     * Delete all vertices.
     */
    ToolButtonAction DeleteAll = new ToolButtonAction("Delete all",
            new ToolIcon("013.png", 24)) {

        // The selected vertex's coordinate is kept as the only point, so the route stays at one
        // point minimum. The confirm dialog's Yes is 0, the same value as OK_OPTION. The data
        // change fires whether or not the user agrees.
        @Override
        public void actionPerformed(ActionEvent e) {

            // confirm behavior
            if (JOptionPane.showConfirmDialog(RouteInMapEditor.this,
                    "Are you sure you want\nto delete all points in this\nroute?")
                    == JOptionPane.OK_OPTION) {

                // get the selected coordinate on the path
                Coordinate c = vhManager.getSelectedVertex().getCoordinate();

                // remove old coordinates
                getData().route().resetPath();

                // reassign the selected coordinate to allow the vertex set to
                // be non-empty
                getData().route().addCoordinate(c);

                // synchronize handles to data
                vhManager.matchHandlesToData();

            }

            // fire change event
            fireDataChange();

        }

    };

    /**
     * Zoom to the city level scale.
     */
    ToolButtonAction ZoomToCityLevel =
            new ToolButtonAction(
                    "Zoom to city level",
                    new ToolIcon("063.png", 24)) {

                // This differs from the nation-level action only in its second argument, 0.000_003
                // here against 0.000_400 there.
                @Override
                public void actionPerformed(ActionEvent e) {

                    // tell movement processor to work on action to attain this zoom level
                    getDisplayPosition()
                            .addAction(
                                    new DisplayPositionAction(
                                            vhManager.getSelectedVertex()
                                                    .getCoordinate(),
                                            0.000_003)
                            );

                }

            };

    /**
     * Zoom to the nation level scale.
     */
    ToolButtonAction ZoomToNationLevel =
            new ToolButtonAction(
                    "Zoom to nation level",
                    new ToolIcon("063.png", 24)) {

                @Override
                public void actionPerformed(ActionEvent e) {

                    // tell movement processor to work on action to attain this zoom level
                    getDisplayPosition()
                            .addAction(
                                    new DisplayPositionAction(
                                            vhManager.getSelectedVertex()
                                                    .getCoordinate(),
                                            0.000_400)
                            );

                }

            };

    /**
     * Snap the selected vertex onto a city center, if one is within
     * snapping distance.
     */
    ToolButtonAction SnapOntoCity =
            new ToolButtonAction(
                    "Snap onto City",
                    new ToolIcon("259.png", 24)) {

                @Override
                public void actionPerformed(ActionEvent e) {

                    // get lat/lon position of selected vertex
                    Coordinate vhb_c =
                            vhManager.getSelectedVertex()
                                    .getCoordinate();

                    // get index of selected vertex
                    int vhb_i =
                            vhManager.getSelectedVertex()
                                    .getVertexHandleButtonGroup()
                                    .indexOf(vhManager.getSelectedVertex());

                    // obtain (editable) coordinate on the actual route
                    Coordinate d_c =
                            getData().route().getCoordinate(vhb_i);

                    // do search for a location in range
                    class Candidate {
                        RRObject o;
                        Coordinate c;

                        public Candidate(RRObject o, Coordinate c) {
                            this.o = o;
                            this.c = c;
                        }
                    }
                    // The first city that passes every filter wins, as findAny gives, not
                    // necessarily the nearest one. A city must lie within 8 times the current zoom
                    // in radians and also under 5,000 m of the vertex, and its center is compared
                    // to Coordinate.NOWHERE by identity. d_c is later changed field by field, so
                    // the route only changes if getCoordinate hands back its stored coordinate
                    // object; vhb_c is used only for the distance tests.
                    Candidate candidate =
                            RRObject.all(dp.getCalendarDate())
                                    .filter(o -> o.type() == City.TYPE)
                                    .filter(o -> o.stateOn(dp.getCalendarDate())
                                            .location() != null)
                                    .map(o -> new Candidate(
                                            o,
                                            ((Location) o.stateOn(dp.getCalendarDate())
                                                    .location()).getCenter()))
                                    .filter(can -> can.c != null)
                                    .filter(can -> can.c != Coordinate.NOWHERE)
                                    .filter(can -> Projection.Equirectangular
                                            .getDistanceAsRadians(vhb_c, can.c)
                                            < 8 * dp.getZoom())
                                    .filter(can -> Projection.Equirectangular
                                            .getDistanceInM(vhb_c, can.c)
                                            < 5_000)
                                    .findAny().orElse(null);

                    // no city found nearby
                    if (candidate == null || candidate.o == null) {
                        JOptionPane.showMessageDialog(RouteInMapEditor.this,
                                "No city near the vertex.");
                        return;
                    }

                    // confirm behavior
                    if (JOptionPane.showConfirmDialog(RouteInMapEditor.this,
                            "Do you wish to snap this vertex\n"
                                    + "to city " + candidate.o.name() + "?")
                            == JOptionPane.OK_OPTION) {

                        // modify coordinate in place
                        d_c.latitude = candidate.c.latitude;
                        d_c.longitude = candidate.c.longitude;
                        d_c.uncertainty = candidate.c.uncertainty;

                        // synchronize handles to data
                        vhManager.matchHandlesToData();

                        // synchronize view
                        fireDataChange();
                        repaint();
                        ApplicationFrame.getApplicationFrame().repaint();

                    }

                }

            };

    /**
     * Declared above the snap actions that receive it, as vhManager is. Field initializers run in
     * textual order, so moving either one below those actions would pass them null.
     */
    VertexSnapAction.SnapHighlightListener snapListener =
            new VertexSnapAction.SnapHighlightListener() {

                @Override
                public void highlight(Coordinate highlightedCoordinate) {
                    highlight = highlightedCoordinate;
                    repaint();
                }

                // Handles are rematched before the selected vertex is written back to the route.
                // handleVertexCoordinateChange fires its own data change, so one snap reaches the
                // data listener twice.
                @Override
                public void snapPerformed() {

                    // synchronize handles to data
                    vhManager.matchHandlesToData();

                    // write the selected vertex's coordinate back to the route
                    vhManager.handleVertexCoordinateChange(vhManager.getSelectedVertex());

                    // remove highlight
                    highlight = null;

                    // synchronize view
                    fireDataChange();
                    revalidate();
                    repaint();
                    getParent().repaint();

                }

                @Override
                public void snapCanceled() {

                    // remove highlight
                    highlight = null;
                    repaint();

                }

                @Override
                public CalendarDate getDate() {
                    return dp.getCalendarDate();
                }

                @Override
                public double getZoom() {
                    return dp.getZoom();
                }

                // This is the listener's own getData, and it forwards to the editor, so every call
                // reads the route currently set.
                @Override
                public RouteData getData() {
                    return RouteInMapEditor.this.getData();
                }

            };

    /**
     * Snap the selected vertex onto a road, if one is within
     * snapping distance.
     */
    ToolButtonAction SnapOntoRoad =
            new VertexSnapAction(
                    "Snap onto Road",
                    new ToolIcon("259.png", 24),
                    "Snap this point onto the nearest point of a nearby road. "
                            + "Good for making intersections match exactly.",
                    Road.TYPE,
                    vhManager,
                    RouteInMapEditor.this,
                    snapListener);

    /**
     * Snap the selected vertex onto a railroad, if one is within
     * snapping distance.
     */
    ToolButtonAction SnapOntoRailroad =
            new VertexSnapAction(
                    "Snap onto Railroad",
                    new ToolIcon("259.png", 24),
                    "Snap this point onto the nearest point of a nearby railroad. "
                            + "Good for making intersections match exactly.",
                    RailLine.TYPE,
                    vhManager,
                    RouteInMapEditor.this,
                    snapListener);

    /**
     * Snap the selected vertex onto a river, if one is within
     * snapping distance.
     */
    ToolButtonAction SnapOntoRiver =
            new VertexSnapAction(
                    "Snap onto River",
                    new ToolIcon("259.png", 24),
                    "Snap this point onto the nearest point of a nearby river. "
                            + "Good for making intersections match exactly.",
                    River.TYPE,
                    vhManager,
                    RouteInMapEditor.this,
                    snapListener);

    /**
     * Snap the selected vertex onto a stream, if one is within
     * snapping distance.
     */
    ToolButtonAction SnapOntoStream =
            new VertexSnapAction(
                    "Snap onto Stream",
                    new ToolIcon("259.png", 24),
                    "Snap this point onto the nearest point of a nearby stream. "
                            + "Good for making intersections match exactly.",
                    Stream.TYPE,
                    vhManager,
                    RouteInMapEditor.this,
                    snapListener);

    /**
     * Snap the selected vertex onto a shipping lane, if one is within
     * snapping distance.
     */
    ToolButtonAction SnapOntoShippingLane =
            new VertexSnapAction(
                    "Snap onto Shipping Lane",
                    new ToolIcon("259.png", 24),
                    "Snap this point onto the nearest point of a nearby shipping lane. "
                            + "Good for making intersections match exactly.",
                    ShippingLane.TYPE,
                    40_000,
                    vhManager,
                    RouteInMapEditor.this,
                    snapListener);

    /**
     * Remove any annotation from the selected vertex.
     */
    ToolButtonAction ClearAnnotation =
            new ToolButtonAction(
                    "None",
                    new ToolIcon("023.png", 24)) {

                // The vertex is replaced by a plain Coordinate built from the handle's coordinate.
                // It is removed and reinserted at the same index, so its place in the route is
                // kept.
                @Override
                public void actionPerformed(ActionEvent e) {

                    // get lat/lon position of selected vertex
                    Coordinate vhb_c =
                            vhManager.getSelectedVertex()
                                    .getCoordinate();

                    // get index of selected vertex
                    int vhb_i =
                            vhManager.getSelectedVertex()
                                    .getVertexHandleButtonGroup()
                                    .indexOf(vhManager.getSelectedVertex());

                    // create new coordinate
                    //TODO: does the ID for the vertex handle need to be this same ID, so mouse click events are treated the same?
                    Coordinate c =
                            new Coordinate(vhb_c);

                    // remove old coordinate
                    getData().route().removeCoordinate(vhb_i);

                    // add new coordinate
                    getData().route().addCoordinate(c, vhb_i);

                    // synchronize handles to data
                    vhManager.matchHandlesToData();

                    // fire change event
                    fireDataChange();

                }

            };

    /**
     * Annotate the selected vertex as a tower.
     */
    ToolButtonAction AnnotateAsTower =
            new ToolButtonAction(
                    "Tower",
                    new ToolIcon("/org/cymetix/model/world/structure/Building.png")) {

                // This is the same swap as ClearAnnotation, but it uses a CoordinateAnnotation
                // with an insert tag. Which tags a route type may use is set in
                // handleVertexSelectionChange.
                @Override
                public void actionPerformed(ActionEvent e) {

                    // get lat/lon position of selected vertex
                    Coordinate vhb_c =
                            vhManager.getSelectedVertex()
                                    .getCoordinate();

                    // get index of selected vertex
                    int vhb_i =
                            vhManager.getSelectedVertex()
                                    .getVertexHandleButtonGroup()
                                    .indexOf(vhManager.getSelectedVertex());

                    // create new coordinate
                    //TODO: does the ID for the vertex handle need to be this same ID, so mouse click events are treated the same?
                    CoordinateAnnotation c =
                            new CoordinateAnnotation(vhb_c, "insert=[Tower]");

                    // remove old coordinate
                    getData().route().removeCoordinate(vhb_i);

                    // add new coordinate
                    getData().route().addCoordinate(c, vhb_i);

                    // synchronize handles to data
                    vhManager.matchHandlesToData();

                    // fire change event
                    fireDataChange();

                }

            };

    /**
     * Annotate the selected vertex as a gate.
     */
    ToolButtonAction AnnotateAsGate =
            new ToolButtonAction(
                    "Gate",
                    new ToolIcon("/org/cymetix/model/world/structure/Building.png")) {

                @Override
                public void actionPerformed(ActionEvent e) {

                    // get lat/lon position of selected vertex
                    Coordinate vhb_c =
                            vhManager.getSelectedVertex()
                                    .getCoordinate();

                    // get index of selected vertex
                    int vhb_i =
                            vhManager.getSelectedVertex()
                                    .getVertexHandleButtonGroup()
                                    .indexOf(vhManager.getSelectedVertex());

                    // create new coordinate
                    //TODO: does the ID for the vertex handle need to be this same ID, so mouse click events are treated the same?
                    CoordinateAnnotation c =
                            new CoordinateAnnotation(vhb_c, "insert=[Gate]");

                    // remove old coordinate
                    getData().route().removeCoordinate(vhb_i);

                    // add new coordinate
                    getData().route().addCoordinate(c, vhb_i);

                    // synchronize handles to data
                    vhManager.matchHandlesToData();

                    // fire change event
                    fireDataChange();

                }

            };

    /**
     * Annotate the selected vertex as a bridge.
     */
    ToolButtonAction AnnotateAsBridge =
            new ToolButtonAction(
                    "Bridge",
                    new ToolIcon("/org/cymetix/model/world/structure/Building.png")) {

                @Override
                public void actionPerformed(ActionEvent e) {

                    // get lat/lon position of selected vertex
                    Coordinate vhb_c =
                            vhManager.getSelectedVertex()
                                    .getCoordinate();

                    // get index of selected vertex
                    int vhb_i =
                            vhManager.getSelectedVertex()
                                    .getVertexHandleButtonGroup()
                                    .indexOf(vhManager.getSelectedVertex());

                    // create new coordinate
                    //TODO: does the ID for the vertex handle need to be this same ID, so mouse click events are treated the same?
                    CoordinateAnnotation c =
                            new CoordinateAnnotation(vhb_c, "insert=[Bridge]");

                    // remove old coordinate
                    getData().route().removeCoordinate(vhb_i);

                    // add new coordinate
                    getData().route().addCoordinate(c, vhb_i);

                    // synchronize handles to data
                    vhManager.matchHandlesToData();

                    // fire change event
                    fireDataChange();

                }

            };

    /**
     * Annotate the selected vertex as a canal lock.
     */
    ToolButtonAction AnnotateAsCanalLock =
            new ToolButtonAction(
                    "Canal Lock",
                    new ToolIcon("/org/cymetix/model/world/structure/Building.png")) {

                @Override
                public void actionPerformed(ActionEvent e) {

                    // get lat/lon position of selected vertex
                    Coordinate vhb_c =
                            vhManager.getSelectedVertex()
                                    .getCoordinate();

                    // get index of selected vertex
                    int vhb_i =
                            vhManager.getSelectedVertex()
                                    .getVertexHandleButtonGroup()
                                    .indexOf(vhManager.getSelectedVertex());

                    // create new coordinate
                    //TODO: does the ID for the vertex handle need to be this same ID, so mouse click events are treated the same?
                    CoordinateAnnotation c =
                            new CoordinateAnnotation(vhb_c, "insert=[CanalLock]");

                    // remove old coordinate
                    getData().route().removeCoordinate(vhb_i);

                    // add new coordinate
                    getData().route().addCoordinate(c, vhb_i);

                    // synchronize handles to data
                    vhManager.matchHandlesToData();

                    // fire change event
                    fireDataChange();

                }

            };

    /**
     * Prompt, and, if the user wills it, simplify the route.
     */
    ToolButtonAction SimplifyGeometry = new VertexSimplifyAction.PathAction()
            .path(() -> getData().route())
            .onSuccess(simplifiedData -> {

                // consume produced path
                getData().route(simplifiedData);

                // synchronize handles to data
                vhManager.matchHandlesToData();

                // synchronize view
                fireDataChange();
                repaint();
                ApplicationFrame.getApplicationFrame().repaint();

            });

    /**
     * A simple reference to this editor's object.
     */
    private RRObject object = null;

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////        PARAMETERIZED METHODS        /////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public RRObject getObject() {
        return object;
    }

    @Override
    public void setObject(RRObject object) {
        this.object = object;
    }

    private ChangeListener dp_listener = null;

    private DisplayPosition dp;

    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    @Override
    public void setDisplayPosition(DisplayPosition displayPositionAssistant) {

        this.dp = displayPositionAssistant;

        // Each non-null display position registers a listener that rematches the handles whenever
        // the position changes.
        if (displayPositionAssistant != null) {
            dp_listener = new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {

                    // resynchronize components with the data
                    vhManager.matchHandlesToData();

                }

            };
            this.dp.addChangeListener(dp_listener);
        }

        // this should be done to reflect the new positioning
        vhManager.matchHandlesToData();

    }

    private WorldControlLayer worldControlLayer;

    @Override
    public WorldControlLayer getWorldControlLayer() {
        return worldControlLayer;
    }

    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer) {

        this.worldControlLayer = worldControlLayer;

        if (worldControlLayer != null) {
            // The panel takes the layer's bounds, so it covers the same area as the layer it sits
            // on.
            setBounds(worldControlLayer.getBounds());
            vhManager.matchHandlesToData();
        }

        repaint();

    }

    private int layer = 50;

    @Override
    public void setPreferredLayerDepth(int layer) {
        this.layer = layer;
    }

    @Override
    public int getPreferredLayerDepth() {
        return layer;
    }

    @Override
    public boolean getShouldBlockObjectSelections() {
        return true;
    }

    /**
     * Is the component active?
     */
    private boolean isActive = true;

    @Override
    public boolean isActive() {
        return isActive;
    }

    /**
     * The boolean firePropertyChange of Component sends nothing when the old and new values are
     * equal.
     */
    @Override
    public void setActive(boolean active) {

        // store old value
        boolean oldValue = isActive;

        // store new value
        this.isActive = active;

        // fire active change event
        firePropertyChange("ACTIVATION_EVENT", oldValue, isActive);

    }

    @Override
    public List<Component> getToolbarTools() {
        return jToolbarList;
    }

    /**
     * Only one data listener is held. Adding replaces the previous one, and removing clears it
     * whatever listener is passed.
     */
    private ChangeListener dataChangeListener = null;

    @Override
    public void addDataChangeListener(ChangeListener listener) {
        this.dataChangeListener = listener;
    }

    @Override
    public void removeDataChangeListener(ChangeListener listener) {
        this.dataChangeListener = null;
    }

    /**
     * This single event, with the editor as its source, is reused for every plain data change. The
     * overload taking an event lets a caller name another source.
     */
    private ChangeEvent event = new ChangeEvent(this);

    final void fireDataChange() {

        // listener is the front-end control-side client of this particular
        // editing delegate--if it doesn't exist, then skip this passive behavior
        if (dataChangeListener == null)
            return;

        // this call notifies that data has changed, and things should repaint
        // such that the UI synchronizes with actions performed by this instance
        dataChangeListener.stateChanged(event);

    }

    final void fireDataChange(ChangeEvent event) {

        // listener is the front-end control-side client of this particular
        // editing delegate--if it doesn't exist, then skip this passive behavior
        if (dataChangeListener == null)
            return;

        // this call notifies that data has changed, and things should repaint
        // such that the UI synchronizes with actions performed by this instance
        dataChangeListener.stateChanged(event);

    }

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

    private RouteData routeData = null;

    @Override
    public RouteData getData() {
        return routeData;
    }

    /**
     * Only RouteData is accepted. Anything else throws IllegalArgumentException, including a null
     * passed as an AggregateRelationship. A literal null picks the more specific RouteData
     * overload, which stores it.
     */
    @Override
    public void setData(AggregateRelationship data) {

        // if we have an appropriate type of data relationship (should be)
        if (data instanceof RouteData)
            setData((RouteData) data);

            // otherwise don't allow
        else
            throw new IllegalArgumentException(
                    "Can not set this kind of data for this Editor.");

    }

    /**
     * Null is stored as given. With null data, matchHandlesToData returns without touching the
     * handles.
     */
    public void setData(RouteData routeData) {

        // assign route data
        this.routeData = routeData;

        // match vertex handles to data
        vhManager.matchHandlesToData();

    }

}
