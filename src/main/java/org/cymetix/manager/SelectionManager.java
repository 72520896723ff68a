/*
 * Keeps the application's current selection, which is one object plus an optional aggregate
 * relationship type, and links selection sources to selection listeners. connectSelectionSource
 * subscribes the shared selectedObjectListener to a source and, depending on the source's type,
 * adds wiring that moves the display position, opens the object creator or pushes the selection
 * back to a 2D layer. Every change goes through setSelectedObject or
 * setSelectedAggregateRelationship, which update the shared fields and notify each registered
 * SelectionListener. setWorld ties the selection to the current world: it selects the object named
 * "Earth" when attaching and on load, and follows world switches.
 */
package org.cymetix.manager;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.WorldObject2DLayer;
import org.cymetix.manager.object.create.CreateMenuAssistant;
import org.cymetix.manager.object.create.ObjectCreator;
import org.cymetix.manager.object.view.ObjectHover;
import org.cymetix.manager.old.FactoidEditorControl;
import org.cymetix.manager.sidebar.SearchSidebar;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;
import org.cymetix.manager.util.selector.SearchSelector;

/**
 * Manages the current view. Viewing something will change some of the content on the page, the current
 * editor and will change the content in a page.
 */
public class SelectionManager extends JPanel implements SelectionSource {

    /** Creates the selection manager and attaches it to the current world. */
    public SelectionManager() {
        // Instance field initializers run before this body, so the listener list and
        // selectedObjectListener already exist when setWorld fires the first selection event. A
        // failure while attaching is printed and the panel is still built.
        initComponents();
        try {
            setWorld(Directory.getCurrentWorld());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        setMinimumSize(new Dimension(480, 34));
        setPreferredSize(new Dimension(480, 34));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                formMouseClicked(evt);
            }
        });
        setLayout(new GridBagLayout());
    }

    /**
     * Clicks on the panel itself are routed here, but nothing is done with them.
     */
    private void formMouseClicked(MouseEvent evt) {

    }

    private World world = null;
    /**
     * By setting a world, this view automatically: (1) Attaches itself as a world listener (2) Sets the earth object as both the selected object and
     * the known object.
     * 
     * @param w the world to attach to
     */
    public final void setWorld(World w) {
        // The world must be stored before the listener is added, because the listener reads this
        // field rather than the parameter.
        world = w; // Set new world

        // A new listener is added on every call, so a world switch re-enters setWorld and attaches
        // a fresh listener to the new world.
        world.addWorldListener(new WorldListener() {
            @Override
            public void worldChanged(WorldEvent evt) {

                if (evt instanceof WorldEvent.WorldLoadedEvent) {
                    Earth = world.object("Earth");
                    setSelectedObject(Earth);
                } else if (evt instanceof WorldEvent.WorldSwitchEvent) {
                    // The listener detaches from the old world first, so that world no longer
                    // drives the selection after the switch.
                    world.removeWorldListener(this);
                    setWorld(Directory.getCurrentWorld());
                } else if (evt instanceof WorldEvent.WorldInjectionEvent) {
                    // When the injected object is the one selected, the field is nulled so that
                    // setSelectedObject does not return early and listeners are notified again. A
                    // selected relationship type is reselected rather than dropped.
                    if (selectedObject == evt.getObject() && selectedObject != null) {
                        selectedObject = null;
                        if (selectedRType != null) {
                            setSelectedAggregateRelationship(evt.getObject(), selectedRType);
                        } else {
                            setSelectedObject(evt.getObject());
                        }
                    }
                }

                // TODO: Monitor object deletion
            }
        });

        // Selecting Earth straight away gives listeners a selection before any load event arrives.
        Earth = w.object("Earth");
        setSelectedObject(Earth);

    }

    private static final ObjectHover oh = new ObjectHover();

    @SuppressWarnings("unchecked")
    public void connectSelectionSource(SelectionSource ssource) {
        // Every source feeds its SELECT, OPEN and MENU events to the shared handler below; the
        // type-specific branches add further listeners on top.
        ssource.addSelectionListener(selectedObjectListener);
        // If we are dealing with a worldobject 2D layer....
        if (ssource instanceof WorldObject2DLayer) {
            // For a 2D layer the link runs both ways: the layer feeds this manager, and the
            // listener added here mirrors each selection change back onto the layer.
            final WorldObject2DLayer wol = (WorldObject2DLayer) ssource;

            // Connect this manager to respond to selection events from the source
            addSelectionListener(new SelectionListener() {
                @Override
                public void objectSelected(SelectionEvent e) {
                    // The manager's own fields are read here; they match the event, because both
                    // setters build their events from selectedObject.
                    if (e.relationshiptype != null) {
                        wol.setSelectedRelationship(selectedObject, e.relationshiptype);
                    } else {
                        wol.setSelectedObject(selectedObject);
                    }
                    if (!wol.isDisplayable()) {
                        wol.removeSelectionListener(this);
                    }
                }
            });

        } else if (ssource instanceof FactoidEditorControl) {
            FactoidEditorControl fec = (FactoidEditorControl) ssource;
            fec.addSelectionListener(new SelectionListener() {
                @Override
                public void objectSelected(SelectionEvent e) {
                    // Only relationship selections are taken from the editor, and only for the
                    // object already selected or when nothing is selected. Plain object events
                    // reach the manager through the shared handler instead.
                    if (selectedObject == null || e.object == selectedObject) {
                        if (e.relationshiptype != null) {
                            setSelectedAggregateRelationship(e.object, e.relationshiptype);
                        }
                    }
                    // Once the editor is no longer displayable, this listener detaches itself from
                    // it.
                    if (!fec.isDisplayable())
                        fec.removeSelectionListener(this);
                }
            });

        } else if (ssource instanceof SearchSelector) {
            SearchSelector searchSelector = (SearchSelector) ssource;
            searchSelector.addDateSelectionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The event source carries the chosen CalendarDate, and the display jumps to
                    // it.
                    DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
                    dp.setCalendarDate((CalendarDate) e.getSource());
                }
            });
            searchSelector.addEventSelectionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
                    // While a selection-blocking control is active, search results do not move the
                    // display.
                    if (wcl.isThereASelectionBlockingControl()) {
                        return;
                    }
                    DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();

                    RREvent evt = (RREvent) e.getSource();
                    RRObject o = evt.getObject2();
                    State state = null;
                    StateTimelineNavigator navigator = o.timeline().navigator();
                    // Walks the second object's timeline state by state until the state is found
                    // or the walk passes the final state. Events are compared by identity, so only
                    // the very instance that came from the search matches.
                    while (navigator.isNotBeyondFinalState() && state == null) {
                        for (RREvent evt2 : navigator.getCurrentState().events()) {
                            if (evt == evt2) {
                                state = navigator.getCurrentState();
                            }
                        }
                        navigator.advanceCurrentState();
                    }

                    // If no state holds the event, the display stays where it is.
                    if (state != null) {
                        dp.addAction(new DisplayPositionAction(state));
                    }
                }
            });
            searchSelector.addSelectionListener(new SelectionListener() {
                @Override
                public void objectSelected(SelectionEvent e) {

                    WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
                    if (wcl.isThereASelectionBlockingControl()) {
                        return;
                    }

                    // Set the position of the display so that it can present the given object
                    DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();

                    // The display is moved to the state carried by the event before the object
                    // becomes the selection.
                    dp.addAction(new DisplayPositionAction(e.state));
                    setSelectedObject(e.object);
                }
            });
            searchSelector.addObjectNoLocationSelectionListener(new SelectionListener() {
                @Override
                public void objectSelected(SelectionEvent e) {

                    WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
                    if (wcl.isThereASelectionBlockingControl()) {
                        return;
                    }

                    // An open editor makes the user choose first; choosing cancel drops the
                    // selection request.
                    if (wcl.isThereAnEditingBlockingControl()) { // Someone is editing something
                        if (wcl.checkWithUserAboutHowToHandleAnOpenEditor() == JOptionPane.CANCEL_OPTION) {
                            return;
                        }
                    }

                    ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
                    setSelectedObject(e.object);
                }
            });
            // Requests to create an object pass the same blocking and editor checks before the
            // creator opens.
            searchSelector.addObjectCreationListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
                    if (wcl.isThereASelectionBlockingControl()) {
                        return;
                    }

                    if (wcl.isThereAnEditingBlockingControl()) { // Someone is editing something
                        if (wcl.checkWithUserAboutHowToHandleAnOpenEditor() == JOptionPane.CANCEL_OPTION) {
                            return;
                        }
                    }

                    // At this point, we are ready to open the new object creator

                    DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
                    ObjectCreator oc = new ObjectCreator();
                    // The event source carries the name entered in the search, which seeds the new
                    // object; the creator also gets the current display position and replaces the
                    // sidebar pane.
                    oc.setObjectName((String) e.getSource());
                    oc.setDisplayPosition(dp);
                    SidebarActions.getSidebar().setSidebarPane(oc);
                }

            });

        } else if (ssource instanceof SearchSidebar) {
            SearchSidebar searchSidebar = (SearchSidebar) ssource;

            // Mirrors the SearchSelector event handling: find the state holding the event and move
            // the display to it.
            searchSidebar.addEventSelectionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
                    if (wcl.isThereASelectionBlockingControl()) {
                        return;
                    }
                    DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();

                    RREvent evt = (RREvent) e.getSource();
                    RRObject o = evt.getObject2();
                    State state = null;
                    StateTimelineNavigator navigator = o.timeline().navigator();
                    while (navigator.isNotBeyondFinalState() && state == null) {
                        for (RREvent evt2 : navigator.getCurrentState().events()) {
                            if (evt == evt2) {
                                state = navigator.getCurrentState();
                            }
                        }
                        navigator.advanceCurrentState();
                    }

                    if (state != null) {
                        dp.addAction(new DisplayPositionAction(state));
                    }
                }
            });

            // Like the SearchSelector listener, this moves the display to the event's state before
            // changing the selection.
            searchSidebar.addSelectionListener(new SelectionListener() {
                @Override
                public void objectSelected(SelectionEvent e) {
                    WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
                    if (wcl.isThereASelectionBlockingControl()) {
                        return;
                    }
                    // Set the position of the display so that it can present the given object
                    DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();

                    dp.addAction(new DisplayPositionAction(e.state));
                    setSelectedObject(e.object);
                }
            });

            searchSidebar.addObjectNoLocationSelectionListener(new SelectionListener() {
                @Override
                public void objectSelected(SelectionEvent e) {
                    WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getWorldControlLayer();
                    if (wcl.isThereASelectionBlockingControl()) {
                        return;
                    }

                    if (wcl.isThereAnEditingBlockingControl()) { // Someone is editing something
                        if (wcl.checkWithUserAboutHowToHandleAnOpenEditor() == JOptionPane.CANCEL_OPTION) {
                            return;
                        }
                    }

                    DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
                    // When the object does not exist on the displayed date but has real data, the
                    // display jumps to the earliest date of that data. Objects with no real data
                    // are selected without moving the display.
                    if (!e.object.existsOn(dp.getCalendarDate()) && e.object.timeline().hasRealData()) { // If the current object does not exist on the
                      // selected date, advance to the earliest check in
                      dp.addAction(new DisplayPositionAction(e.object.timeline().getEarliestDateOfRealData()));
                    }

                    setSelectedObject(e.object);
                }
            });

        }

    };

    /**
     * Handles events from every connected source and dispatches on the event type. It is
     * synchronized on this listener instance, so events from different sources are handled one at
     * a time.
     */
    private SelectionListener selectedObjectListener = new SelectionListener() {
        @Override
        public synchronized void objectSelected(SelectionEvent evt) {
            if (evt == null) {
                return;
            }

            WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
            DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
            switch (evt.type) {
            // SELECT is ignored while a selection-blocking control is active; a null object clears
            // the selection.
            case SELECT:
                if (wcl.isThereASelectionBlockingControl()) {
                    return;
                }
                if (evt.object == null) {
                    setSelectedObject(null);
                    return;
                }
                // A relationship type in the event selects that aggregate relationship instead of
                // the bare object.
                if (evt.relationshiptype != null) {
                    setSelectedAggregateRelationship(evt.object, evt.relationshiptype);
                } else {
                    setSelectedObject(evt.object);
                }
                break;
            case OPEN:
                // OPEN is refused while a selection-blocking control is active, and the editor
                // check runs only when the event names an object.
                if (wcl.isThereASelectionBlockingControl()) { // We are moving - do not open
                    return;
                }

                if (evt.object != null) {
                    if (wcl.isThereAnEditingBlockingControl()) { // Someone is editing something
                        if (wcl.checkWithUserAboutHowToHandleAnOpenEditor() == JOptionPane.CANCEL_OPTION) {
                            return;
                        }
                    }
                }

                break;
            // MENU expects the event source to be a List of the objects under the click; a String
            // source marks a click on blank space and shows no menu.
            case MENU:
                if (wcl.isThereASelectionBlockingControl()) { // No Menus if we are selecting
                    return;
                }
                List<RRObject> list = null;
                if (evt.getSource() instanceof List<?>) {
                    list = (List<RRObject>)evt.getSource();
                } else if (evt.getSource() instanceof String) { // If this is a click on blank space
                    return;
                }

                // A missing or empty list also ends here, so a popup is never opened without
                // entries.
                if (list == null || list.isEmpty())
                    return;

                JPopupMenu m = new JPopupMenu();
                // The menu is filled for the clicked coordinate and the display position, with
                // this handler passed along, then shown at the event's point.
                CreateMenuAssistant.populatePopupMenu(m,evt.coordinate, list, dp, this);
                wcl.openPopupMenu(m, evt.point);
                break;

            }
        }

    };

    /**
     * Listeners are notified in the order they were added, each time either setter runs.
     */
    private ArrayList<SelectionListener> selectionListeners = new ArrayList<SelectionListener>(1);

    @Override
    public synchronized void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public synchronized void removeSelectionListener(SelectionListener listener) {
        selectionListeners.remove(listener);
    }

    /**
     * Holds the current selection, which may be null; the world listener, the listeners added by
     * connectSelectionSource and both setters all read or write it.
     */
    private RRObject selectedObject = null;

    private RRObject Earth = null;

    /**
     * Non-null only while an aggregate relationship is selected; setSelectedObject resets it to
     * null.
     */
    private Class<? extends Relationship> selectedRType = null;

    public RRObject getSelectedObject() {
        return selectedObject;
    }

    private void setSelectedObject(RRObject o) {
        // Selecting the same object again does nothing, unless a relationship type is selected; in
        // that case the call drops back to the plain object and notifies listeners.
        if (o == selectedObject && selectedRType == null) {
            return;
        }
        // TODO: Do things when an object is deselected
        // Remove old arrows
         if (selectedObject != null) {
           // Object-specific display items of the previous selection are cleared only when there
           // was one.
           ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeAllObjectSpecific();
         }
         selectedObject = o;
         selectedRType = null;

        // Each listener gets its own event built from the new selection, which may be null.
        for (SelectionListener listener : selectionListeners) {
            listener.objectSelected(new SelectionEvent(selectedObject));
        }

    }

    public Class<? extends Relationship> getSelectedAggregateRelationship() {
        return selectedRType;
    }

    /**
     * Sets the selection to a particular relationship type (and the given object)
     * 
     * @param o
     *            the object to show the Relationship
     * @param rtype
     *            the relationship type
     */
    private void setSelectedAggregateRelationship(RRObject o, Class<? extends Relationship> rtype) {
        // Unlike setSelectedObject, there is no early return and no clearing of display items;
        // listeners are always notified, with the relationship type in the event.
        selectedObject = o;
        selectedRType = rtype;

        for (SelectionListener listener : selectionListeners) {
            listener.objectSelected(new SelectionEvent(selectedObject, rtype));
        }
    }

}
