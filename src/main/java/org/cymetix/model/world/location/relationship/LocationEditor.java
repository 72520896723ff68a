/*
 * Swing panel that edits an object's location as one coordinate, in three ways: typing it into a
 * coordinate selector, placing a marker in a map-layer editor, or importing it by the object's
 * name through a geocoder. The selector holds the value that getData and the factoid methods read.
 * setData(Coordinate) writes to both the selector and the in-map editor so the two views match.
 * Selector changes reach the map editor under an interlock flag, and map changes come back through
 * a listener registered in setShowingInMapEditor. Either path marks the editor as edited, which
 * notifies the single data-edit listener once per false-to-true transition. Cities produce
 * TerritoryData with a one-point region; any other object type produces LocationData.
 */
package org.cymetix.model.world.location.relationship;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.DataEditor;
import org.cymetix.manager.object.edit.EditorWhichMayKnowCitation;
import org.cymetix.manager.object.edit.EditorWithAnInMapEditor;
import org.cymetix.manager.object.edit.InMapEditor;
import org.cymetix.manager.resource.parse.geocoder.GeoCoderAssistant;
import org.cymetix.manager.util.selector.CoordinateSelector;
import org.cymetix.model.world.location.City;

/**
 * General purpose editor that gives a user two different options for editing a location.  The first
 * option takes geographic coordinate values as input and the second allows for dropping of a marker
 * on the map itself.
 */
public final class LocationEditor extends JPanel
        implements DataEditor, EditorWithAnInMapEditor, EditorWhichMayKnowCitation {
    
    private final static Logger log = Logger.getLogger(LocationEditor.class.getName());
    private JLabel jChangeLabel;
    /**
     * Holds the coordinate that getData, getDataAsCoordinate and getDataAsFactoidContent read, so
     * it is the editor's working value.
     */
    private CoordinateSelector jCoordinateSelector;
    private JLabel jFormatStatusLabel;
    private JButton jImportButton;
    private JLabel jLabel3;
    private JLabel jLocationLabel;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jToolbarPanel;

    /**
     * The label texts set in initComponents are layout placeholders, so both are blanked here
     * before the panel is shown. The format ends up with exactly five decimals and a leading plus
     * sign, so 12.3 would print as "+12.30000".
     */
    public LocationEditor() {
        initComponents();
        jChangeLabel.setText( "" );
        jFormatStatusLabel.setText( "" );
        format.setMaximumFractionDigits( 5 );
        format.setMinimumFractionDigits( 5 );
        format.setPositivePrefix( "+" );
    }

    /**
     * Field initializers, including inMapEditor, run before this body, so setObject and
     * setDisplayPosition can forward to the in-map editor. Both setters clear the selector here,
     * because the fields start out null and differ from any non-null argument.
     */
    public LocationEditor( RRObject object, DisplayPosition dp ) {
        initComponents();
        setObject(object);
        setDisplayPosition(dp);
        jChangeLabel.setText( "" );
        jFormatStatusLabel.setText( "" );
        format.setMaximumFractionDigits( 5 );
        format.setMinimumFractionDigits( 5 );
        format.setPositivePrefix( "+" );
    }

    private void initComponents() {

        jToolbarPanel = new JPanel();
        jPanel1 = new JPanel();
        jLocationLabel = new JLabel();
        jCoordinateSelector = new CoordinateSelector();
        jPanel2 = new JPanel();
        jImportButton = new JButton();
        jChangeLabel = new JLabel();
        jLabel3 = new JLabel();
        jFormatStatusLabel = new JLabel();

        jPanel1.setName( "Datafield" ); // NOI18N
        jPanel1.setOpaque( false );
        jPanel1.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 5 ) );

        jLocationLabel.setFont( new Font( "Helvetica Neue", 0, 14 ) ); // NOI18N
        jLocationLabel.setText( "location = " );
        jPanel1.add( jLocationLabel );

        // Selector changes are routed to jCoordinateSelectorPropertyChange, which filters on the
        // "Coordinate" property name.
        jCoordinateSelector.addPropertyChangeListener( new PropertyChangeListener() {

            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                jCoordinateSelectorPropertyChange( evt );
            }
        } );
        jPanel1.add( jCoordinateSelector );

        jPanel2.setOpaque( false );

        jImportButton.setFont( new Font( "Helvetica", 0, 12 ) ); // NOI18N
        jImportButton.setIcon( new ImageIcon( getClass().
                getResource( "/org/cymetix/manager/palette/iconset3/069.png" ) ) );
        jImportButton.setText( "Import location..." );
        jImportButton.setToolTipText( "Try to import a location from wikipedia." );
        jImportButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent evt ) {
                jImportButtonActionPerformed( evt );
            }
        } );

        jChangeLabel.setFont( new Font( "Helvetica", 0, 12 ) ); // NOI18N
        jChangeLabel.setText( "<html><body>Status..." );

        jLabel3.setBackground( new Color( 102, 102, 102 ) );
        jLabel3.setFont( new Font( "Helvetica", 0, 12 ) ); // NOI18N
        jLabel3.setForeground( new Color( 102, 102, 102 ) );
        jLabel3.setIcon( new ImageIcon( getClass().
                getResource( "/org/cymetix/manager/palette/iconfinder/lightbulb.png" ) ) );
        jLabel3.setText( "<html><body>Check for location data for a place with this name at Wikipedia, Geonames, and Pleiades." );
        jLabel3.setVerticalTextPosition( SwingConstants.TOP );

        GroupLayout jPanel2Layout = new GroupLayout( jPanel2 );
        jPanel2.setLayout( jPanel2Layout );
        // Horizontally, the status label, the hint label and the fixed 170-pixel import button
        // share one column inside container gaps, and the status label is right-aligned after a
        // 6-pixel gap.
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup( GroupLayout.Alignment.LEADING ).
                addGroup( jPanel2Layout.createSequentialGroup().
                        addContainerGap().
                        addGroup( jPanel2Layout.createParallelGroup( GroupLayout.Alignment.LEADING ).
                                addGroup( GroupLayout.Alignment.TRAILING, jPanel2Layout.
                                        createSequentialGroup().
                                        addGap( 6, 6, 6 ).
                                        addComponent( jChangeLabel, GroupLayout.DEFAULT_SIZE, 276, Short.MAX_VALUE ) ).
                                addComponent( jLabel3, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE ).
                                addGroup( jPanel2Layout.createSequentialGroup().
                                        addComponent( jImportButton, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE ).
                                        addGap( 0, 0, Short.MAX_VALUE ) ) ).
                        addContainerGap() ) );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup( GroupLayout.Alignment.LEADING ).
                addGroup( jPanel2Layout.createSequentialGroup().
                        addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ).
                        addComponent( jLabel3, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE ).
                        addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).
                        addComponent( jImportButton, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE ).
                        addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).
                        addComponent( jChangeLabel, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE ) ) );

        jFormatStatusLabel.setFont( new Font( "Helvetica", 0, 12 ) ); // NOI18N
        jFormatStatusLabel.setForeground( new Color( 153, 0, 0 ) );
        jFormatStatusLabel.setText( "<html><body>Formatting status..." );

        // The outer layout lays two stacks over each other. The selector row and the format label
        // sit at the top after a 9-pixel gap, while jPanel2 is pushed to the bottom by a flexible
        // gap of at least 393 pixels.
        GroupLayout layout = new GroupLayout( this );
        this.setLayout( layout );
        layout.setHorizontalGroup(
                layout.createParallelGroup( GroupLayout.Alignment.LEADING ).
                addGroup( layout.createSequentialGroup().
                        addContainerGap().
                        addGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING ).
                                addComponent( jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE ).
                                addGroup( GroupLayout.Alignment.TRAILING, layout.
                                        createSequentialGroup().
                                        addComponent( jFormatStatusLabel ).
                                        addContainerGap() ) ) ).
                addGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING ).
                        addGroup( layout.createSequentialGroup().
                                addComponent( jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ).
                                addContainerGap() ) ) );
        layout.setVerticalGroup(
                layout.createParallelGroup( GroupLayout.Alignment.LEADING ).
                addGroup( layout.createSequentialGroup().
                        addGap( 9, 9, 9 ).
                        addComponent( jPanel1, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE ).
                        addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).
                        addComponent( jFormatStatusLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ).
                        addContainerGap( 429, Short.MAX_VALUE ) ).
                addGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING ).
                        addGroup( GroupLayout.Alignment.TRAILING, layout.
                                createSequentialGroup().
                                addContainerGap( 393, Short.MAX_VALUE ).
                                addComponent( jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ).
                                addContainerGap() ) ) );
    }

    /**
     * Requires object to be set, because its reference spelling is the lookup key. Progress text
     * goes to the fading status label and the result goes to setData, which does not call
     * setDataEdits.
     */
    private void jImportButtonActionPerformed( ActionEvent evt ) {
        GeoCoderAssistant.importCoordinate( object.name().getReferenceSpelling(), dp,
                message -> sendChangeMessage(message), result -> setData(result) );
    }

    /**
     * Only "Coordinate" events are handled. A valid coordinate is copied into the in-map editor
     * and marks edits, and the format label shows "Invalid coordinate." only while the selector
     * reports an invalid value.
     */
    private void jCoordinateSelectorPropertyChange( PropertyChangeEvent evt ) {
        if ( evt.getPropertyName().equals( "Coordinate" ) ) {
            if ( propertychange_interlock ) {
                return; // WARN: This LocationPanel change would automatically be called back (sent to absolute coordinate panel), and must be ignored, to prevent looping.
            }
            // The flag is raised before the in-map editor is updated, so any change event that
            // this update triggers back on the selector returns early above instead of recursing.
            propertychange_interlock = true;
            if ( jCoordinateSelector.isCoordinateValid() ) {
                    inMapEditor.setData(jCoordinateSelector.getCoordinate());
                    setDataEdits(true);
            }
            sendFormatMessage( jCoordinateSelector.isCoordinateValid() ? "" : "Invalid coordinate." );
            propertychange_interlock = false;
        }
    }

    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
    }

    /**
     * True only while jCoordinateSelectorPropertyChange is handling an event; it is read and
     * written only by that method.
     */
    private boolean propertychange_interlock = false;

    @Override
    public String getDataName() { return "location"; }

    @Override
    public String getDataAsFactoidContent() {
        // The object type is compared by reference with City.TYPE. Cities are written with the
        // "[Territory]" subject, and every other type uses "[Location]".
        if ( getObject().type() == City.TYPE ) {
            return "[Territory] has location = " + jCoordinateSelector.getCoordinate().toFactoidFormat();
        } else {
            return "[Location] has location = " + jCoordinateSelector.getCoordinate().toFactoidFormat();
        }
    }

    @Override
    public void setDataFromFactoidContent( String content, CalendarDate date ) {
        // Null or empty content is rejected before parsing, so it never reaches the fallback in
        // the catch block.
        if ( content == null || content.length() == 0 ) {
            throw new IllegalArgumentException( "Editor can not handle null or empty factoid content." );
        }
        try {
            // Only the "[Territory] has " prefix is stripped before the rest is passed to
            // Region.fromFactoidFormat. Only the first parsed region is used, through its center.
            if ( content.startsWith( "[Territory] has " ) ) {
                content = content.substring( "[Territory] has ".length() );
            }
            List<Region.Editable> regions = Region.fromFactoidFormat( content );
            setData( regions.get( 0 ).getCenter() );
        } catch ( Exception e ) {
            setData( createData() );
            e.printStackTrace();
        }
    }

    @Override
    public CalendarDate getDateOfFactoidContent() {
        // Returns the DataEditor sentinel, so the caller takes the date from the enclosing editor.
        return DataEditor.PREFER_TO_USE_ENCLOSING_EDITORS_DATE;
    }

    /**
     * Builds a new relationship from the selector's current coordinate on each call, choosing
     * TerritoryData for cities and LocationData otherwise, just as getDataAsFactoidContent does.
     */
    @Override
    public AggregateRelationship getData() {
        Coordinate location = jCoordinateSelector.getCoordinate();
        if ( getObject().type() == City.TYPE ) {
            return new TerritoryData( object, new Region.Editable( location ) );
        } else {
            LocationData ld = new LocationData( object );
            ld.location( location );
            return ld;
        }
    }

    public Coordinate getDataAsCoordinate() {
        return jCoordinateSelector.getCoordinate();
    }

    @Override
    public void setData( AggregateRelationship data ) {
        // Null resets to Coordinate.NOWHERE. TerritoryData contributes its center and LocationData
        // its location, and any other type throws IllegalArgumentException.
        if ( data == null ) {
            setData( Coordinate.NOWHERE  );
        } else if ( data instanceof TerritoryData ) {
            TerritoryData td = (TerritoryData) data;
            setData( td.getCenter() );
        } else if ( data instanceof LocationData ) {
            LocationData ld = (LocationData) data;
            setData( ld.location() );
        } else {
            throw new IllegalArgumentException( "Can not set this kind of data for this Editor." );
        }
    }

    /**
     * Keeps the selector and the in-map editor on the same coordinate. It does not set the edit
     * flag, so loading data this way does not count as a user edit.
     */
    public void setData( Coordinate location ) {
        jCoordinateSelector.setCoordinate( location );
        inMapEditor.setData( location );
    }

    @Override
    public TerritoryData createData() {        
        // A generated starting location is used when GeographicAssistant can build one from the
        // object and display position; an empty Optional falls back to Coordinate.NOWHERE. The
        // result is always TerritoryData, whatever the object type.
        Coordinate center = GeographicAssistant.createLocationFromScratch(object, dp).orElse(Coordinate.NOWHERE);
        return new TerritoryData( object, new Region.Editable( center ) );
    }

    private DecimalFormat format = new DecimalFormat();

    /**
     * Optional.ofNullable turns a null citation into an empty Optional for getCitation.
     */
    private Citation citation_ifKnown = null;
    private ChangeListener citation_listener = null;

    @Override
    public void addCitationListener( ChangeListener listener ) {
        // Only one listener is kept, so a later call replaces the earlier one.
        citation_listener = listener;
    }

    @Override
    public Optional<Citation> getCitation() { return Optional.ofNullable(citation_ifKnown); }

    private RRObject object = null;
    private DisplayPosition dp;

    @Override
    public RRObject getObject() { return object; }

    @Override
    public void setObject( RRObject object ) {
        // Identity comparison: switching to a different object clears the selector's coordinate,
        // while passing the same instance keeps it. The in-map editor is updated in either case.
        if ( this.object != object ) {
            jCoordinateSelector.setCoordinate( null );
        }
        this.object = object;
        inMapEditor.setObject( object );
    }

    @Override
    public DisplayPosition getDisplayPosition() { return dp; }

    @Override
    public void setDisplayPosition( DisplayPosition displayPosition ) {
        // Like setObject, a different display position clears the selector's coordinate before the
        // in-map editor gets the new position.
        if ( dp != displayPosition ) {
            jCoordinateSelector.setCoordinate( null );
        }
        dp = displayPosition;
        inMapEditor.setDisplayPosition( displayPosition );
    }

    private boolean isEditable = true;

    @Override
    public boolean isEditable() { return isEditable; }

    @Override
    public void setEditable( boolean isEditable ) {
        this.isEditable = isEditable;
        // Enabling editing re-applies the current showing state, so a map editor that was
        // requested earlier is added back to the world control layer.
        if ( isEditable ) {
            setShowingInMapEditor(isShowingInMapEditor());
        }
    }

    private boolean dataEditsMade = false;

    @Override
    public boolean hasDataEdits() { return dataEditsMade; }

    /**
     * The listener fires only when the flag actually changes. false to true notifies, and a second
     * true call does not.
     */
    private void setDataEdits( boolean edit ) {
        boolean oldValue = dataEditsMade;
        dataEditsMade = edit;
        if ( oldValue != dataEditsMade && dataChangeListener != null ) {
            dataChangeListener.stateChanged( new ChangeEvent( this ) );
        }
    }

    private ChangeListener dataChangeListener = null;

    @Override
    public void addDataEditListener( ChangeListener listener ) {
        dataChangeListener = listener;
    }

    /**
     * Clears the single stored listener whatever listener is passed in.
     */
    @Override
    public void removeDataEditListener( ChangeListener listener ) {
        dataChangeListener = null;
    }

    private LocationInMapEditor inMapEditor = new LocationInMapEditor();
    private boolean isShowingInMapEditor = false;
    private ChangeListener inMapEditorListener = null;

    @Override
    public synchronized boolean isShowingInMapEditor() { return isShowingInMapEditor; }

    /**
     * Synchronized with the other in-map accessors. The flag records the requested state even when
     * the panel is not editable, although the map editor is only attached when editable.
     */
    @Override
    public synchronized void setShowingInMapEditor( boolean show ) {
        // A map-side change copies the map editor's coordinate into both views through setData and
        // then marks the editor as edited. A new listener instance is registered each time this
        // method runs.
        inMapEditor.addDataChangeListener( new ChangeListener() {

            @Override
            public void stateChanged( ChangeEvent e ) {
                setData( inMapEditor.getDataAsCoordinate() );
                setDataEdits( true );
            }
        } );
        if ( show == true && isEditable() ) {
            ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl( inMapEditor );
            inMapEditor.setActive( true );
        } else {
            // Before the map editor is removed, the selector's coordinate is pushed into it, so
            // both views hold the same value after hiding.
            setData(jCoordinateSelector.getCoordinate());
            ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl( inMapEditor );
        }
        boolean wasShowing = isShowingInMapEditor;
        isShowingInMapEditor = show;
        // The in-map listener is told only when the showing state flips, not on repeated calls
        // with the same value.
        if ( inMapEditorListener != null && wasShowing != isShowingInMapEditor ) {
            inMapEditorListener.stateChanged( new ChangeEvent( this ) );
        }
        repaint();
    }

    @Override
    public synchronized void addInMapEditorListener( ChangeListener cl ) {
        inMapEditorListener = cl;
    }

    @Override
    public synchronized InMapEditor getInMapEditor() { return inMapEditor; }

    List<Component> jToolbarList = null;

    @Override
    public List<Component> getToolbarTools() {
        // The toolbar list is built once from whatever components jToolbarPanel holds at the first
        // call. Arrays.asList returns a fixed-size list, and components added later are not
        // reflected.
        if ( jToolbarList == null ) {
            jToolbarList = Arrays.asList( jToolbarPanel.getComponents() );
        }
        return jToolbarList;
    }

    // Shows a message that fades out step by step until it is cleared.
    private void sendChangeMessage( final String message ) {
        // The label update runs on the Swing event thread, so geocoder callbacks can call this
        // from any thread.
        SwingUtilities.invokeLater( () -> {
            jChangeLabel.setText( "<html><body>" + message );
            jChangeLabel.setForeground( Color.BLUE );
            // A new message resets the label to blue and restarts the existing timer; restart also
            // starts a timer that was stopped earlier.
            if ( timerForChangeMessage != null ) {
                timerForChangeMessage.restart();
            } else {
                // Every 2000 ms, Color.darker scales each channel by 0.7 with truncation. The blue
                // channel goes 255, 178, 124, 86, 60, 42, 29, 20, 14, 9, 6, 4, 2, so after twelve
                // ticks (about 24 seconds) it is at or below 3 and the text is cleared.
                timerForChangeMessage = new Timer( 2000, new ActionListener() {

                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        jChangeLabel.setForeground( jChangeLabel.getForeground().darker() );
                        if ( jChangeLabel.getForeground().getBlue() <= 3 ) {
                            jChangeLabel.setText( "<html><body>" );
                            timerForChangeMessage.stop();
                        }
                    }
                } );
                timerForChangeMessage.setRepeats( true );
                timerForChangeMessage.start();
            }
        });
    }

    private Timer timerForChangeMessage = null;

    /**
     * Sets the label directly, without invokeLater. It is called from the selector's
     * property-change handler.
     */
    private void sendFormatMessage( String message ) {
        jFormatStatusLabel.setText( "<html><body>" + message );
    }

}
