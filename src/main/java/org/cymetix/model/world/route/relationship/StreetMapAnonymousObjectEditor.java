/*
 * Provides a Swing panel for placing an anonymous street-map object, either a road or a building,
 * and for producing its data and factoid text. Choosing a type in the combo box swaps the in-map
 * editor between a route editor and a location editor, and each swap reseeds the editor around the
 * display position or the object's location. Showing the editor adds it to the application's
 * world-control layer. Map edits feed back into the location label and the data-edit flag.
 * `getData` and `getDataAsFactoidContent` then read the result from whichever editor is current.
 */
package org.cymetix.model.world.route.relationship;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.AnonymousObjectDataEditor;
import org.cymetix.manager.object.edit.DataEditor;
import org.cymetix.manager.object.edit.EditorWithAnInMapEditor;
import org.cymetix.manager.object.edit.InMapEditor;
import org.cymetix.manager.object.view.list.TypeCellRenderer;
import org.cymetix.model.world.location.relationship.LocationInMapEditor;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.structure.Building;

public final class StreetMapAnonymousObjectEditor extends JPanel implements AnonymousObjectDataEditor, EditorWithAnInMapEditor {
    
    /**
     * Builds the widgets and replaces the placeholder strings in the combo box with the real
     * object types. No object or display position is set here, so the in-map editor keeps its
     * initial route data until `setObject` or `setDisplayPosition` is called.
     */
    public StreetMapAnonymousObjectEditor()
    {
        initComponents();
        
        this.configureUnitsComboBox();
    }
    
    /**
     * The object and display position are set before the combo box holds real types. At that point
     * `getType` returns null, so `resetInMapData` passes the object itself to the route editor.
     */
    public StreetMapAnonymousObjectEditor(RRObject object, DisplayPosition displayPosition)
    {
        initComponents();
        
        setObject(object);
        setDisplayPosition(displayPosition);
        
        this.configureUnitsComboBox();
    }

    /**
     * Lays the panel out as "[type] has location" above an explanatory note. The combo box's first
     * model holds plain strings, which `configureUnitsComboBox` later replaces.
     */
    private void initComponents()
    {
        jPanel2 = new JPanel();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jVirtualObjectTypeComboBox = new JComboBox<>();
        jLabel2 = new JLabel();
        jLocationLabel = new JLabel();
        jLabel3 = new JLabel();

        setBackground(new java.awt.Color(204, 204, 204));
        setOpaque(false);
        setLayout(new BorderLayout());

        jPanel2.setOpaque(false);
        jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

        jPanel1.setOpaque(false);
        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        jLabel1.setFont(new Font("Helvetica Neue", 0, 14)); // NOI18N
        jLabel1.setText("[");
        jPanel1.add(jLabel1);

        jVirtualObjectTypeComboBox.setFont(new Font("Helvetica Neue", 0, 16)); // NOI18N
        jVirtualObjectTypeComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Neighborhood", "Road / Street", "Building" }));
        jVirtualObjectTypeComboBox.setPreferredSize(new Dimension(160, 35));
        // The listener is added after `setModel`, so the placeholder model fires no item events.
        // The item changes made in `configureUnitsComboBox` do reach it.
        jVirtualObjectTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt)
            {
                jVirtualObjectTypeComboBoxItemStateChanged(evt);
            }
        });
        jPanel1.add(jVirtualObjectTypeComboBox);

        jLabel2.setFont(new Font("Helvetica Neue", 0, 14)); // NOI18N
        jLabel2.setText("] has");
        jPanel1.add(jLabel2);
        jPanel2.add(jPanel1);

        jLocationLabel.setFont(new Font("Helvetica Neue", 0, 14)); // NOI18N
        jLocationLabel.setText("location = (+0.0000,+0.0000)");
        jPanel2.add(jLocationLabel);

        add(jPanel2, BorderLayout.CENTER);

        jLabel3.setBackground(new Color(102, 102, 102));
        jLabel3.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLabel3.setForeground(new java.awt.Color(102, 102, 102));
        jLabel3.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png"))); // NOI18N
        jLabel3.setText("<html><body>Note: anonymous objects don't have their own name or timeline and just render as part of the parent city's street map.<br><br>");
        jLabel3.setVerticalTextPosition(SwingConstants.TOP);
        add(jLabel3, BorderLayout.SOUTH);
    }

    /**
     * Handles type changes by replacing the in-map editor only when its class differs from the one
     * the new type needs. The showing state is kept across the swap.
     */
    private void jVirtualObjectTypeComboBoxItemStateChanged(ItemEvent evt)
    {
        // Only a selection other than Road marks the data as edited, so the default Road selection
        // set during construction does not count as an edit. Selecting Building does.
        if(evt.getStateChange() == ItemEvent.SELECTED && evt.getItem() != Road.TYPE)
        {
            setDataEdits(true);
        }
        
        // reset InMapEditor for new type
        boolean wasShowing = this.isShowingInMapEditor();
        
        // The hide-then-reshow sequence removes the old editor from the world-control layer before
        // the field is replaced. If the field were replaced first, the old editor would stay
        // registered.
        if(evt.getItem() == Road.TYPE)
        {
            if(!(this.inMapEditor instanceof RouteInMapEditor))
            {
                // do NOT have to call removeListeners since they will be garbage collected
                //  the EditorWithAnInMapEditor interface's contract states to remove any MapEditTool listeners
                //      in this method, probably would do this for a Vector of changeListeners here if they existed
                //  right now, all we care about is removing any WorldControl listeners to this class's inMapEditor
                this.setShowingInMapEditor(false);
                this.inMapEditor = new RouteInMapEditor();
                // The fresh editor starts empty, so it must be seeded with data centred on the
                // display position or the object's location.
                this.resetInMapData();
                // TODO: recreate other inMapEditor data
                this.setShowingInMapEditor(wasShowing);                
            }
        }
        else if(evt.getItem() == Building.TYPE)
        {
            if(!(this.inMapEditor instanceof LocationInMapEditor))
            {
                // do NOT have to call removeListeners since they will be garbage collected
                //  the EditorWithAnInMapEditor interface's contract states to remove any MapEditTool listeners
                //      in this method, probably would do this for a Vector of changeListeners here if they existed
                //  right now, all we care about is removing any WorldControl listeners to this class's inMapEditor
                this.setShowingInMapEditor(false);
                this.inMapEditor = new LocationInMapEditor();
                this.resetInMapData();
                // TODO: recreate other inMapEditor data
                this.setShowingInMapEditor(wasShowing);                
            }            
        }
    }
    
    
    private RRObject object = null;
    private DisplayPosition dp;
        
    @Override
    public RRObject getObject()
    {
        return this.object;
    }

    @Override
    public void setObject(RRObject object)
    {
        this.object = object;
        this.resetInMapData();
    }

    @Override
    public DisplayPosition getDisplayPosition()
    {
        return this.dp;
    }

    @Override
    public void setDisplayPosition(DisplayPosition displayPosition)
    {
        this.dp = displayPosition;
        // `inMapEditor` is initialised in its field declaration, so it is non-null even when this
        // runs from the constructor.
        this.inMapEditor.setDisplayPosition(displayPosition);
        this.resetInMapData();
    }
    
    private boolean isEditable = true;

    @Override
    public boolean isEditable()
    {
        return isEditable;
    }

    @Override
    public void setEditable(boolean isEditable)
    {
        this.isEditable = isEditable;
        
        // Only enabling re-applies the current show state. Re-applying is what adds the world
        // control, because `setShowingInMapEditor` adds it only when the panel is editable.
        if(isEditable)
        {
            // call to set state
            this.setShowingInMapEditor(this.isShowingInMapEditor());
        }
    }
    
    private boolean dataEditsMade = false;
    
    @Override
    public boolean hasDataEdits()
    {
        return this.dataEditsMade;
    }
    
    /**
     * Notifies the single listener only when the flag actually changes. Repeated
     * `setDataEdits(true)` calls therefore fire just once.
     */
    private void setDataEdits(boolean edit)
    {
        boolean oldValue = this.dataEditsMade;
        this.dataEditsMade = edit;
        
        if(oldValue != this.dataEditsMade && dataChangeListener != null)
        {
            dataChangeListener.stateChanged(new ChangeEvent(this));
        }
    }
    
    /**
     * Holds one listener slot. Adding a listener replaces any earlier one, and removing clears the
     * slot whatever listener is passed in.
     */
    private ChangeListener dataChangeListener = null;

    @Override
    public void addDataEditListener(ChangeListener listener)
    {
        this.dataChangeListener = listener;
    }
    
    @Override
    public void removeDataEditListener(ChangeListener listener)
    {
        this.dataChangeListener = null;
    }
    
    /**
     * Starts as a route editor to match the Road selection that the constructors make.
     */
    private InMapEditor inMapEditor = new RouteInMapEditor();
    
    private boolean isShowingInMapEditor = false;

    private ChangeListener inMapEditorListener = null;
    
    @Override
    public synchronized boolean isShowingInMapEditor()
    {
        return isShowingInMapEditor;
    }

    /**
     * Each call registers a new change listener on the current in-map editor. A map edit then
     * refreshes the label and sets the edit flag. The panel must be editable for `show` to add the
     * control; otherwise the control is removed and the label is synced to the data.
     */
    @Override
    public synchronized void setShowingInMapEditor(boolean show)
    {
        // listen for data edits changes
        this.inMapEditor.addDataChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                matchLabelToData();
                setDataEdits(true);
            }
        });
        // add or remove the map world control for editing this in the map layer
        if(show && this.isEditable())
        {
            ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(this.inMapEditor);
            this.inMapEditor.setActive(true);
        }
        else
        {
            this.matchLabelToData();
            ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(this.inMapEditor);
        }
        
        // The show-state listener fires only on a real transition, for example false to true.
        // Re-applying the same state, as `setEditable` does, stays silent.
        boolean wasShowing = this.isShowingInMapEditor;
        
        this.isShowingInMapEditor = show;
        
        if(this.inMapEditorListener != null && wasShowing != this.isShowingInMapEditor)
        {
            this.inMapEditorListener.stateChanged(new ChangeEvent(this));
        }
        
        this.repaint();
    }

    @Override
    public synchronized void addInMapEditorListener(ChangeListener listener)
    {
        this.inMapEditorListener = listener;
    }

    @Override
    public synchronized InMapEditor getInMapEditor()
    {
        return this.inMapEditor;
    }
    
    
    /**
     * Pushes an object and seed data into whichever editor type is current. When a type is
     * selected, a new `RRObject` carrying only that type is passed in place of the real object.
     * With no type selected, the real object is used.
     */
    private void resetInMapData()
    {
        RRObject fakeAnonymousObject = object;
        if(this.getType() != null)
        {
            fakeAnonymousObject = new RRObject();
            fakeAnonymousObject.type(this.getType());
        }
        if(inMapEditor instanceof RouteInMapEditor)
        {
            ((RouteInMapEditor)inMapEditor).setObject(fakeAnonymousObject);
            ((RouteInMapEditor)inMapEditor).setData(this.createRouteData());            
        }
        else if(inMapEditor instanceof LocationInMapEditor)
        {
            ((LocationInMapEditor)inMapEditor).setObject(fakeAnonymousObject);
            ((LocationInMapEditor)inMapEditor).setData(this.createLocationData());
        }        
    }

    @Override
    public List<Component> getToolbarTools()
    {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }
    
    @Override
    public String getDataAsFactoidContent()
    {
        // Produces text such as "[Structures][<type>] has location = <coordinate>" for a building,
        // or the route's factoid format for a road. The selected item is inserted through string
        // concatenation.
        String factoid = "[Structures][" + this.jVirtualObjectTypeComboBox.getSelectedItem() + "]" + " has ";
        if(this.inMapEditor instanceof RouteInMapEditor)
        {
            RouteData data = ((RouteInMapEditor)this.inMapEditor).getData();
            factoid += data.route().toFactoidFormat();
        }
        else if(this.inMapEditor instanceof LocationInMapEditor)
        {
            Coordinate data = ((LocationInMapEditor)this.inMapEditor).getDataAsCoordinate();
            factoid += "location" + " = " + data.toFactoidFormat();
        }
        
        return factoid;
    }

    @Override
    public void setDataFromFactoidContent(String content, CalendarDate date)
    {
        // Rejects null or empty content with `IllegalArgumentException`.
        if(content == null || content.length() == 0)
        {
            throw new IllegalArgumentException("Editor can not handle null or empty factoid content.");
        }
        
        // TODO: parsing
    }
    
    @Override
    public CalendarDate getDateOfFactoidContent()
    {
        // anonymous objects don't have states, so pull the date from the parent object editor
        return DataEditor.PREFER_TO_USE_ENCLOSING_EDITORS_DATE;
    }
    
    /**
     * Shows "path = empty" for a missing route or one with zero coordinates. Otherwise it shows
     * the route's factoid text, or "location = " plus the coordinate for a building.
     */
    private void matchLabelToData()
    {
        if(this.inMapEditor instanceof RouteInMapEditor)
        {
            RouteData data = ((RouteInMapEditor)this.inMapEditor).getData();
            if(data == null || data.route() == null || data.route().getNumberOfCoordinates() == 0)
            {
                this.jLocationLabel.setText("path = empty");
            }
            else
            {
                this.jLocationLabel.setText(data.route().toFactoidFormat());
            }
        }
        else if(this.inMapEditor instanceof LocationInMapEditor)
        {
            Coordinate data = ((LocationInMapEditor)this.inMapEditor).getDataAsCoordinate();
            this.jLocationLabel.setText("location = " + data.toFactoidFormat());
        }
    }
    
    /**
     * Picks the centre from the display position first. Without one, it uses the object's earliest
     * state with real data, and with no object it falls back to `Coordinate.NOWHERE`. Around that
     * centre it builds an octagonal region with the size argument 0.001.
     */
    private TerritoryData createLocationData()
    {
        Coordinate center = Coordinate.NOWHERE;
        if(dp == null)
        {
            if(this.object != null)
            {
                center = this.object.timeline().getEarliestStateWithRealData().coordinate();    
            }
        }
        else
        {
            center = dp.getLocation();
        }
        
        Region.Editable region = new Region.Editable();
        region.resetBorderToOctagon(center, 0.001);
        return new TerritoryData(this.object, region);
    }
    
    /**
     * Seeds the route with a single coordinate at the same centre that `createLocationData`
     * chooses.
     */
    private RouteData createRouteData()
    {
        Coordinate center = Coordinate.NOWHERE;
        if(dp == null)
        {
            if(this.object != null)
            {
                center = this.object.timeline().getEarliestStateWithRealData().coordinate();    
            }
        }
        else
        {
            center = dp.getLocation();
        }
        
        RouteData routeData = new RouteData(this.object);
        routeData.route().addCoordinate(center);
        return routeData;
    }
    
    @Override
    public AnonymousObjectData getData()
    {
        // The casts rely on the item listener having already switched the editor to match the
        // selected type. For example, Building implies a `LocationInMapEditor`.
        if(this.getType() == Building.TYPE)
        {
            Coordinate data = ((LocationInMapEditor)this.inMapEditor).getDataAsCoordinate();
            return new StreetMapData.AnonymousBuilding(data, null);
        }
        else if(this.getType() == Road.TYPE)
        {
            RouteData data = ((RouteInMapEditor)this.inMapEditor).getData();
            return new StreetMapData.AnonymousStreet(data.route(), null);
        }
        else
        {
            // Returned when no `RRObjectType` is selected, which includes a plain-string
            // selection.
            return null;
        }
    }
    
    @Override
    public void setData(AnonymousObjectData data)
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public RRObjectType getType()
    {
        // Returns null while the combo box still holds the placeholder strings, because those are
        // not `RRObjectType` instances.
        Object selection = this.jVirtualObjectTypeComboBox.getSelectedItem();
        if(selection instanceof RRObjectType)
        {
            return (RRObjectType)selection;
        }
        return null;
    }

    @Override
    public void setType(RRObjectType type)
    {
        this.jVirtualObjectTypeComboBox.setSelectedItem(type);
    }
    
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLocationLabel;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JComboBox jVirtualObjectTypeComboBox;

    /**
     * Runs after `initComponents`. Removing the placeholder strings fires only deselection events,
     * which the listener ignores. Adding Road to the empty model selects it first, and
     * `setSelectedItem(Road.TYPE)` keeps it selected, so the route editor stays in place.
     */
    private void configureUnitsComboBox()
    {
        this.jVirtualObjectTypeComboBox.setRenderer(new TypeCellRenderer());
        this.jVirtualObjectTypeComboBox.removeAllItems();
        this.jVirtualObjectTypeComboBox.addItem(Road.TYPE);
        this.jVirtualObjectTypeComboBox.addItem(Building.TYPE);
        this.jVirtualObjectTypeComboBox.revalidate();
        this.jVirtualObjectTypeComboBox.setSelectedItem(Road.TYPE);
    }
}
