/*
 * Edits a movement, an ordered list of MovementData points that each hold a map location and a
 * date, on a transparent Swing overlay drawn above the map, using draggable vertex handles. The
 * anonymous VertexHandleManager keeps one handle per list element in the same order, turns handle
 * drags into location updates, and enables or disables the many ToolButtonAction fields as the
 * selection changes. Those actions, the vertex popup menu and the toolbar list built by
 * initActions all edit the same list in place. Edits of the list end in fireDataChange, which
 * notifies the single registered data listener, and most also rescan the vertices through
 * MovementAssistant to refresh the error count and the overlap flag. Handles appear only once the
 * display position, the world control layer and the data list have all been set.
 */
package org.cymetix.model.world.location.relationship;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateAnnotation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.kernal.engine.tools.MovementAssistant;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.MapGraphics;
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
import org.cymetix.manager.util.selector.DateSelector;
import org.cymetix.manager.util.selector.HourSelector;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.world.location.City;

/**
 * Implements InMapEditor as a JPanel with a null layout, so the vertex handles and the helper
 * buttons created below are placed by explicit pixel coordinates rather than by a layout manager.
 */
public class MovementInMapEditor extends JPanel implements InMapEditor {
  
	/**
	 * Field initializers, including every action and vhManager, run before this body even though
	 * they appear later in the file, so initComponents can already attach ManuallyReflowDates.
	 * initActions runs here once and again from each of the three mode setters to rebuild the
	 * menus and the toolbar.
	 */
	public MovementInMapEditor() {
		initComponents();
    initActions();
		revalidate();
		repaint();
	}
	@Override
	protected void paintComponent(Graphics g) {
		// MapGraphics combines the display position with this panel's bounds to project
		// coordinates to pixels. The colour is set before rendering so the movement line matches
		// the handles' normal colour, and nothing is drawn until setDataList has supplied a list.
		MapGraphics map = new MapGraphics(dp, (Graphics2D)g, this.getBounds());
    map.g.setColor(VertexHandleButton.normalColor);
    if(this.getDataList() != null) {
      movementRenderer.render(this.getDataList(), true, true, map);
		}
	}
  /**
   * One renderer instance is reused across every repaint of the movement line.
   */
  private MovementRenderer movementRenderer = new MovementRenderer();
	/**
	 * Builds the behavior popup and the panel styling. The vertex-handle popup is only created
	 * empty here; initActions fills it, and getConfiguredPopupMenu adjusts its top entries for
	 * each vertex.
	 */
	private void initComponents() {

    jVertexHandleButtonPopupMenu = new javax.swing.JPopupMenu();
    jBehaviorPopupMenu = new javax.swing.JPopupMenu();
    jWaypointInfo1MenuItem = new javax.swing.JMenuItem();
    jWaypointInfo2MenuItem = new javax.swing.JMenuItem();
    jWaypointConstantEndsRadioButtonMenuItem = new javax.swing.JRadioButtonMenuItem();
    jWaypointConstantSpeedRadioButtonMenuItem = new javax.swing.JRadioButtonMenuItem();
    jWaypointConstantDateRadioButtonMenuItem = new javax.swing.JRadioButtonMenuItem();
    jSeparator1 = new javax.swing.JPopupMenu.Separator();
    jWaypointInfo1MenuItem1 = new javax.swing.JMenuItem();
    jAutoReflowCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
    jManualReflowMenuItem = new javax.swing.JMenuItem();
    jWaypointButtonGroup = new javax.swing.ButtonGroup();

    // Disabled items in the behavior menu act as non-clickable headings and explanatory captions
    // above the choices they describe.
    jWaypointInfo1MenuItem.setText("Behavior of Date of a Vertex When Its Location Is Changed");
    jWaypointInfo1MenuItem.setEnabled(false);
    jBehaviorPopupMenu.add(jWaypointInfo1MenuItem);

    jWaypointInfo2MenuItem.setFont(new java.awt.Font("Lucida Grande", 0, 10));
    jWaypointInfo2MenuItem.setEnabled(false);
    jWaypointInfo2MenuItem.setLabel("       (How moving a vertex location should affect relative speed and dates)");
    jBehaviorPopupMenu.add(jWaypointInfo2MenuItem);

    // The three reflow-method items share one ButtonGroup, so selecting one deselects the others
    // and at most one method is active at a time.
    jWaypointButtonGroup.add(jWaypointConstantEndsRadioButtonMenuItem);
    jWaypointConstantEndsRadioButtonMenuItem.setSelected(true);
    jWaypointConstantEndsRadioButtonMenuItem.setText("Maintain total duration during adjustments");
    jWaypointConstantEndsRadioButtonMenuItem.setToolTipText("As the distance between vertices changes, adjust speed so arrival at next vertex stays at the same time.");
    jWaypointConstantEndsRadioButtonMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/261.png"))); // NOI18N
    jWaypointConstantEndsRadioButtonMenuItem.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        jWaypointConstantEndsRadioButtonMenuItemItemStateChanged(evt);
      }
    });
    jBehaviorPopupMenu.add(jWaypointConstantEndsRadioButtonMenuItem);

    jWaypointButtonGroup.add(jWaypointConstantSpeedRadioButtonMenuItem);
    jWaypointConstantSpeedRadioButtonMenuItem.setText("Maintain constant speeds during adjustments");
    jWaypointConstantSpeedRadioButtonMenuItem.setToolTipText("Adjust vertex date as if the speed across the motion were constant (i.e 60mph or 100kmh).");
    jWaypointConstantSpeedRadioButtonMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/005.png"))); // NOI18N
    jWaypointConstantSpeedRadioButtonMenuItem.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        jWaypointConstantSpeedRadioButtonMenuItemItemStateChanged(evt);
      }
    });
    jBehaviorPopupMenu.add(jWaypointConstantSpeedRadioButtonMenuItem);

    jWaypointButtonGroup.add(jWaypointConstantDateRadioButtonMenuItem);
    jWaypointConstantDateRadioButtonMenuItem.setText("Maintain constant all dates during adjustments");
    jWaypointConstantDateRadioButtonMenuItem.setToolTipText("Do not change any vertex date when location changes.");
    jWaypointConstantDateRadioButtonMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/036.png"))); // NOI18N
    jWaypointConstantDateRadioButtonMenuItem.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        jWaypointConstantDateRadioButtonMenuItemItemStateChanged(evt);
      }
    });
    jBehaviorPopupMenu.add(jWaypointConstantDateRadioButtonMenuItem);
    jBehaviorPopupMenu.add(jSeparator1);

    jWaypointInfo1MenuItem1.setText("Behavior of Dates of Downstream Vertices");
    jWaypointInfo1MenuItem1.setEnabled(false);
    jBehaviorPopupMenu.add(jWaypointInfo1MenuItem1);

    // Selected before its listener exists, so construction stores nothing. initActions then sets
    // it from the stored preference, whose default is false, so on a first run the box ends up
    // unchecked despite this line.
    jAutoReflowCheckBoxMenuItem.setSelected(true);
    jAutoReflowCheckBoxMenuItem.setText("Auto-reflow downstream dates");
    jAutoReflowCheckBoxMenuItem.setToolTipText("Fix downstream dates after a vertex has been moved (except for those vertices with locked dates).");
    jAutoReflowCheckBoxMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/204.png"))); // NOI18N
    jAutoReflowCheckBoxMenuItem.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        jAutoReflowCheckBoxMenuItemItemStateChanged(evt);
      }
    });
    jBehaviorPopupMenu.add(jAutoReflowCheckBoxMenuItem);

    // ManuallyReflowDates is already assigned because field initializers run first; setAction
    // takes the action's name, and the next line replaces the text with a longer label.
    jManualReflowMenuItem.setAction(ManuallyReflowDates);
    jManualReflowMenuItem.setText("Manually reflow downstream dates");
    jBehaviorPopupMenu.add(jManualReflowMenuItem);

    setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
    setOpaque(false);
    setPreferredSize(new java.awt.Dimension(200, 200));
    setLayout(null);
	}

  /**
   * No action command is set on these radio items, so AbstractButton.getActionCommand returns the
   * item's text and the stored preference is the label itself. Item listeners fire on deselection
   * as well as selection, and this handler writes its own item's command in both cases.
   */
  private void jWaypointConstantEndsRadioButtonMenuItemItemStateChanged(java.awt.event.ItemEvent evt) {
    preferences.put(REFLOW_METHOD_KEY, jWaypointConstantEndsRadioButtonMenuItem.getActionCommand());
  }

  private void jWaypointConstantSpeedRadioButtonMenuItemItemStateChanged(java.awt.event.ItemEvent evt) {
    preferences.put(REFLOW_METHOD_KEY, jWaypointConstantSpeedRadioButtonMenuItem.getActionCommand());
  }

  private void jWaypointConstantDateRadioButtonMenuItemItemStateChanged(java.awt.event.ItemEvent evt) {
    preferences.put(REFLOW_METHOD_KEY, jWaypointConstantDateRadioButtonMenuItem.getActionCommand());
  }

  /**
   * Runs whenever the check box changes state, including the programmatic setSelected in
   * initActions, and stores the new boolean under the auto-reflow key.
   */
  private void jAutoReflowCheckBoxMenuItemItemStateChanged(java.awt.event.ItemEvent evt) {
    preferences.putBoolean(AUTO_REFLOW_KEY, jAutoReflowCheckBoxMenuItem.isSelected());
  }
  /**
   * A per-class preferences node from IOUtilities; it holds the reflow method and auto-reflow
   * choices across sessions and is ready before the constructor body runs.
   */
  private Preferences preferences = IOUtilities.getPreferences(MovementInMapEditor.class);
  private static final String REFLOW_METHOD_KEY = "Reflow Method";
  private static final String AUTO_REFLOW_KEY = "Auto Reflow";
  private javax.swing.JCheckBoxMenuItem jAutoReflowCheckBoxMenuItem;
  private javax.swing.ButtonGroup jWaypointButtonGroup;
  private javax.swing.JMenuItem jWaypointInfo1MenuItem;
  private javax.swing.JMenuItem jWaypointInfo1MenuItem1;
  private javax.swing.JMenuItem jWaypointInfo2MenuItem;
  private javax.swing.JPopupMenu jBehaviorPopupMenu;
  private javax.swing.JMenuItem jManualReflowMenuItem;
  private javax.swing.JPopupMenu.Separator jSeparator1;
  private javax.swing.JPopupMenu jVertexHandleButtonPopupMenu;
  private javax.swing.JRadioButtonMenuItem jWaypointConstantDateRadioButtonMenuItem;
  private javax.swing.JRadioButtonMenuItem jWaypointConstantEndsRadioButtonMenuItem;
  private javax.swing.JRadioButtonMenuItem jWaypointConstantSpeedRadioButtonMenuItem;

	/**
	 * Anonymous handle manager bound to this panel. Its callbacks read the panel's list and toggle
	 * action fields declared further down in textual order; the constructor's call to initActions
	 * makes the first explicit call to handleVertexSelectionChange once every field exists.
	 */
	VertexHandleManager vhManager = new VertexHandleManager(this) {
    @Override
    public void matchHandlesToData() {
			// Handles are rebuilt only when the display position, the world layer and the list are
			// all present. Coordinates are collected in list order, so handle i always corresponds
			// to list index i, which every indexOf lookup in this class relies on.
			if (MovementInMapEditor.this.dp != null && getWorldControlLayer() != null
				&& MovementInMapEditor.this.getDataList() != null) {
        ArrayList<Coordinate> coords = new ArrayList<>();
        for( MovementData md : MovementInMapEditor.this.getDataList() ) {
          coords.add( md.location() );
        }
        matchHandlesToLine( coords );
				// Rebuilding handles can change which vertices are out of order or overlapping, so
				// the error scan runs right after every rematch done here.
				scanVertexHandlesForErrors();
			}
		}
    // One shared popup menu serves every vertex, and only its top is rebuilt per vertex. For a
    // vertex with both an error and an annotation, the separator, the annotation and then the
    // error are each inserted at index 0, so the menu reads ERROR, ANNOTATION, separator, then Add
    // ahead and the regular items.
    @Override
    public JPopupMenu getConfiguredPopupMenu( final VertexHandleButton vertex ) {
      // remove the error and annotation messages that have been added to the top
      // of this menu by the selection of a previous vertex for good behavior
      for( int i = 0; i < 5; i ++ ) // "5" just for safety to prevent runaway while
        for( String s : List.of("ANNOTATION","ERROR"))
          if( jVertexHandleButtonPopupMenu.getComponent(0) instanceof JMenuItem mi )
            if( mi.getText().startsWith(s) )
              jVertexHandleButtonPopupMenu.remove(mi);
        
      // The loop above strips stale ANNOTATION and ERROR items; this removes the separator that
      // sat under them, so separators do not pile up when the user right-clicks vertex after
      // vertex.
      if( jVertexHandleButtonPopupMenu.getComponent(0) instanceof JSeparator s)
        jVertexHandleButtonPopupMenu.remove(s);
      
      // The separator goes in first because each later insertion at index 0 pushes it down,
      // leaving it below the message lines.
      if( vertex.isError() || vertex.isAnnotated() ) jVertexHandleButtonPopupMenu.add(new JSeparator(), 0);
      if( vertex.isAnnotated()) {
        // The annotation text is shown only when the handle's coordinate really is a
        // CoordinateAnnotation; otherwise no annotation line is added.
        if( vertex.getCoordinate() instanceof CoordinateAnnotation c ) {
          JMenuItem mi = new JMenuItem( "ANNOTATION: " + c.getAnnotationDataAsString() );
          jVertexHandleButtonPopupMenu.add( mi, 0);
        }
      }      
      if( vertex.isError()) {
        JMenuItem mi = new JMenuItem( "ERROR: " + vertex.getError() );
        mi.setForeground( Color.red );
        jVertexHandleButtonPopupMenu.add(mi, 0);
      }
			return jVertexHandleButtonPopupMenu;
		}
    
    // Both add buttons are cleared first, so AddAhead and AddBehind do nothing unless fresh
    // buttons were made for the current vertex. Returns null rather than an empty list when no
    // vertex or several vertices are selected.
    @Override
    public synchronized Iterable<JComponent> getConfiguredAuxiliaryComponents ( VertexHandleButton vertex ) {
      addClockwiseButton = null;
      addCounterClockwiseButton = null;
      if( vertex == null || hasMultipleSelectedVerticies() ) return null;
			ArrayList<JComponent> aux = new ArrayList<>();

      // With zero or one point there is no segment to split, so only the clockwise (ahead) button
      // is offered; with two or more points both directions are offered.
      if( getDataList().size() <= 1 ) {
				addClockwiseButton = new AddHandleButton(vertex, VertexHandleButtonGroup.Direction.CLOCKWISE);
				aux.add(addClockwiseButton);
			} else {
				addClockwiseButton = new AddHandleButton(vertex, VertexHandleButtonGroup.Direction.CLOCKWISE);
				addCounterClockwiseButton = new AddHandleButton(vertex, VertexHandleButtonGroup.Direction.COUNTERCLOCKWISE);
				aux.add(addClockwiseButton);
        aux.add(addCounterClockwiseButton);
        
        int selectedVertexIndex = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());        
        if( selectedVertexIndex > 0 && ! vertex.isSpecialLocked() ) {
        }
			}

      return aux;
    }
		// The handle's index in its group equals the data index because matchHandlesToData builds
		// handles in list order. The stored location is replaced by a clone of the handle's
		// coordinate, and the previous location is cloned before the update so the reflow can use
		// it.
		@Override
		public synchronized void handleVertexCoordinateChange(VertexHandleButton vertexThatChanged) {
      int index = vertexThatChanged.getVertexHandleButtonGroup().indexOf(vertexThatChanged);
      MovementData md = getDataList().get(index);
      Coordinate oldCoord = (Coordinate)getDataList().get(index).location().clone();
      Coordinate newCoord = (Coordinate)vertexThatChanged.getCoordinate().clone();
      // The date is written back unchanged apart from its round trip through an editable copy; any
      // change to dates comes only from the reflow below.
      CalendarDate.Fixed oldDate = getDataList().get(index).getDate();
      CalendarDate.Editable newDate = oldDate.toEditableDate();
			
      md.location(newCoord);
      md.setDate(newDate.toFixedDate());

      // Whether later dates are reflowed is decided by EditorPolicy.MovementsAutoReflow; the
      // reflow receives the edited object, the whole list, this manager and the coordinate the
      // vertex had before the move.
      if( EditorPolicy.MovementsAutoReflow.isPolicy()) {
        MovementAssistant.reflowDatesForward(MovementInMapEditor.this.object, MovementInMapEditor.this.getDataList(), this, oldCoord);
      }

			// Scan and notify run whether or not a reflow happened, because the location change
			// alone can create or clear errors.
			scanVertexHandlesForErrors();
			fireDataChange();
		}
    
    // Sets enable states for three cases: several vertices selected, exactly one, or none.
    // SelectAll and DeleteAll are enabled after every case.
    @Override
    public void handleVertexSelectionChange() {
      // With several vertices selected, single-vertex editing is switched off; only the annotate
      // menu stays enabled, and the lock check box is shown cleared.
      if(hasMultipleSelectedVerticies()) {
				MovementInMapEditor.this.AddAhead.setEnabled(false);
				MovementInMapEditor.this.AddBehind.setEnabled(false);
        MovementInMapEditor.this.AddOneClickSegmentAhead.setEnabled(false);      
				MovementInMapEditor.this.DeleteOne.setEnabled(false);
        MovementInMapEditor.this.jConnectMenuButton.setEnabled(false);
        MovementInMapEditor.this.jAnnotateMenuButton.setEnabled(true);
        MovementInMapEditor.this.jDateMenuButton.setEnabled(false);
        MovementInMapEditor.this.SnapOntoCity.setEnabled(false);
        MovementInMapEditor.this.JoinRoad.setEnabled(false);
        MovementInMapEditor.this.JoinRiver.setEnabled(false);
        MovementInMapEditor.this.JoinRail.setEnabled(false);
        MovementInMapEditor.this.JoinAirRoute.setEnabled(false);
        MovementInMapEditor.this.LeaveRoute.setEnabled(false);
        MovementInMapEditor.this.LockDate.setEnabled(false);
        MovementInMapEditor.this.LockDate.putValue("SwingSelectedKey", false);
        
        MovementInMapEditor.this.SetToCurrentHourAndDate.setEnabled(false);
				MovementInMapEditor.this.SetToSpecificDate.setEnabled(false);
        MovementInMapEditor.this.SetStartToCurrentDate.setEnabled(false);
				MovementInMapEditor.this.SetTo6AM.setEnabled(false);
				MovementInMapEditor.this.SetTo8AM.setEnabled(false);
				MovementInMapEditor.this.SetTo9AM.setEnabled(false);
				MovementInMapEditor.this.SetTo10AM.setEnabled(false);
				MovementInMapEditor.this.SetTo11AM.setEnabled(false);
				MovementInMapEditor.this.SetTo12PM.setEnabled(false);
				MovementInMapEditor.this.SetTo1PM.setEnabled(false);
				MovementInMapEditor.this.SetTo2PM.setEnabled(false);
				MovementInMapEditor.this.SetTo3PM.setEnabled(false);
				MovementInMapEditor.this.SetTo4PM.setEnabled(false);
				MovementInMapEditor.this.SetTo5PM.setEnabled(false);
				MovementInMapEditor.this.SetTo6PM.setEnabled(false);
				MovementInMapEditor.this.SetTo7PM.setEnabled(false);
				MovementInMapEditor.this.SetTo8PM.setEnabled(false);
				MovementInMapEditor.this.SetTo10PM.setEnabled(false);

        MovementInMapEditor.this.ClearAnnotation.setEnabled(false); // might need to hide?
        MovementInMapEditor.this.annotations.forEach( a -> a.setEnabled( false ));
        // Firing-position identification depends only on whether an object is set and its type
        // allows it, and the same test is used in all three branches.
        MovementInMapEditor.this.IdentifyFiringPosition.setEnabled( MovementInMapEditor.this.getObject() != null 
          && MovementAssistant.canAutoIdentifyFiringPosition(MovementInMapEditor.this.getObject().type()));

			} else if(getSelectedVertex() != null) {
				MovementInMapEditor.this.AddAhead.setEnabled(true);
				MovementInMapEditor.this.AddBehind.setEnabled(true);
        MovementInMapEditor.this.AddOneClickSegmentAhead.setEnabled(true);	
				// Deleting requires at least two points, matching the guard inside DeleteOne that
				// refuses to leave an empty movement.
				MovementInMapEditor.this.DeleteOne.setEnabled(MovementInMapEditor.this.getDataList().size() > 1);
        MovementInMapEditor.this.jConnectMenuButton.setEnabled(true);
        MovementInMapEditor.this.jAnnotateMenuButton.setEnabled(true);
        MovementInMapEditor.this.jDateMenuButton.setEnabled(true);
        MovementInMapEditor.this.SnapOntoCity.setEnabled(true);
        // Road, rail and air-route following are disabled for ships by comparing the object's type
        // with Ship.TYPE, while river following stays available for any object.
        MovementInMapEditor.this.JoinRoad.setEnabled(object().type() != Ship.TYPE);
        MovementInMapEditor.this.JoinRiver.setEnabled(true);
        MovementInMapEditor.this.JoinRail.setEnabled(object().type() != Ship.TYPE);
        MovementInMapEditor.this.JoinAirRoute.setEnabled(object().type() != Ship.TYPE);
        MovementInMapEditor.this.LeaveRoute.setEnabled(false);
        
				// Hour mode is in effect when the default step is under one day; for example a
				// delta of 0.25 enables the fixed-hour actions, while a delta of 1.0 disables
				// them.
				boolean isOneDay = MovementInMapEditor.this.getDefaultDayDelta() < 1.0;
        boolean isLocked = getSelectedVertex().isSpecialLocked();
        boolean isError = getSelectedVertex().isError();
        // The first point carries the movement's start date, so it cannot be locked or set to a
        // waypoint date; only SetStartToCurrentDate applies to it.
        boolean isFirst = 
          MovementInMapEditor.this.vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(
            MovementInMapEditor.this.vhManager.getSelectedVertex())
            ==  0;
        boolean isAnnotated = getSelectedVertex().getCoordinate() instanceof CoordinateAnnotation;
        
        MovementInMapEditor.this.LockDate.setEnabled(!isFirst);
        // "SwingSelectedKey" is the Swing Action selected-state key, so this makes every check box
        // item built on LockDate mirror the selected vertex's lock flag.
        MovementInMapEditor.this.LockDate.putValue("SwingSelectedKey", 
                  getSelectedVertex().isSpecialLocked());

				MovementInMapEditor.this.SetToCurrentHourAndDate.setEnabled(!isFirst && !isLocked);
				MovementInMapEditor.this.SetToSpecificDate.setEnabled(!isFirst && !isLocked);
        MovementInMapEditor.this.SetStartToCurrentDate.setEnabled(isFirst);
        // Correcting to the motion start date is offered only in hour mode and only for a vertex
        // that the last scan flagged as an error.
        MovementInMapEditor.this.SetToMotionStartDate.setEnabled(isOneDay && isError);
        
        MovementInMapEditor.this.ClearAnnotation.setEnabled(isAnnotated);
        // While a vertex is annotated only "None" is offered; the other annotations become
        // available again after it has been cleared.
        MovementInMapEditor.this.annotations.forEach( a -> a.setEnabled( ! isAnnotated ));
        
				MovementInMapEditor.this.SetTo6AM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo8AM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo9AM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo10AM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo11AM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo12PM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo1PM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo2PM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo3PM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo4PM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo5PM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo6PM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo7PM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo8PM.setEnabled(isOneDay);
				MovementInMapEditor.this.SetTo10PM.setEnabled(isOneDay);
        MovementInMapEditor.this.IdentifyFiringPosition.setEnabled( MovementInMapEditor.this.getObject() != null 
          && MovementAssistant.canAutoIdentifyFiringPosition(MovementInMapEditor.this.getObject().type()));
			} else {
				MovementInMapEditor.this.AddAhead.setEnabled(false);
				MovementInMapEditor.this.AddBehind.setEnabled(false);
        MovementInMapEditor.this.AddOneClickSegmentAhead.setEnabled(false);        
				MovementInMapEditor.this.DeleteOne.setEnabled(false);
        MovementInMapEditor.this.jConnectMenuButton.setEnabled(false);
        MovementInMapEditor.this.jAnnotateMenuButton.setEnabled(true); // maybe should be false?
        MovementInMapEditor.this.jDateMenuButton.setEnabled(false);
        MovementInMapEditor.this.SnapOntoCity.setEnabled(false);
        MovementInMapEditor.this.JoinRoad.setEnabled(false);
        MovementInMapEditor.this.JoinRiver.setEnabled(false);
        MovementInMapEditor.this.JoinRail.setEnabled(false);
        MovementInMapEditor.this.JoinAirRoute.setEnabled(false);
        MovementInMapEditor.this.LeaveRoute.setEnabled(false);
        MovementInMapEditor.this.LockDate.setEnabled(false);
        MovementInMapEditor.this.LockDate.putValue("SwingSelectedKey", false);
        
        MovementInMapEditor.this.SetToCurrentHourAndDate.setEnabled(false);
				MovementInMapEditor.this.SetToSpecificDate.setEnabled(false);
        MovementInMapEditor.this.SetStartToCurrentDate.setEnabled(false);
        MovementInMapEditor.this.SetToMotionStartDate.setEnabled(false);
        
				MovementInMapEditor.this.SetTo6AM.setEnabled(false);
				MovementInMapEditor.this.SetTo8AM.setEnabled(false);
				MovementInMapEditor.this.SetTo9AM.setEnabled(false);
				MovementInMapEditor.this.SetTo10AM.setEnabled(false);
				MovementInMapEditor.this.SetTo11AM.setEnabled(false);
				MovementInMapEditor.this.SetTo12PM.setEnabled(false);
				MovementInMapEditor.this.SetTo1PM.setEnabled(false);
				MovementInMapEditor.this.SetTo2PM.setEnabled(false);
				MovementInMapEditor.this.SetTo3PM.setEnabled(false);
				MovementInMapEditor.this.SetTo4PM.setEnabled(false);
				MovementInMapEditor.this.SetTo5PM.setEnabled(false);
				MovementInMapEditor.this.SetTo6PM.setEnabled(false);
				MovementInMapEditor.this.SetTo7PM.setEnabled(false);
				MovementInMapEditor.this.SetTo8PM.setEnabled(false);
				MovementInMapEditor.this.SetTo10PM.setEnabled(false);
        MovementInMapEditor.this.ClearAnnotation.setEnabled(false);
        MovementInMapEditor.this.annotations.forEach( a -> a.setEnabled(false));
        MovementInMapEditor.this.IdentifyFiringPosition.setEnabled( MovementInMapEditor.this.getObject() != null 
          && MovementAssistant.canAutoIdentifyFiringPosition(MovementInMapEditor.this.getObject().type()));
			}
			MovementInMapEditor.this.SelectAll.setEnabled(true);
			MovementInMapEditor.this.DeleteAll.setEnabled(true);

    }
		
  };
  
  /**
   * Scanning is skipped while nothing is selected, leaving the previous error count and overlap
   * flag untouched. The error scan depends on the default day delta; the overlap scan receives the
   * factoid being re-edited, if any.
   */
  private synchronized void scanVertexHandlesForErrors() {
    if( vhManager == null || vhManager.getSelectedVertex() == null ) return;
    countOfVerticesWithErrors = MovementAssistant.scanVertexHandlesForErrors(object, movementData, vhManager, defaultDayDelta);
    hasOverlapsWithExistingMovementFactoids = MovementAssistant.scanVertexHandlesForOverlaps(object, movementData, knownReEditFactoid);
	}
  private int countOfVerticesWithErrors = 0;
  /**
   * Returns the count from the most recent scan; it is not recomputed on read.
   */
  public int getCountOfVerticesWithErrors() {
    return countOfVerticesWithErrors;
  }
  /**
   * True when the last overlap scan found this movement overlapping other movement factoids of the
   * object; it keeps its last value between scans.
   */
  private boolean hasOverlapsWithExistingMovementFactoids = false;
  public boolean hasOverlapsWithExistingMovementFactoids() {
    return hasOverlapsWithExistingMovementFactoids;
  }
  /**
   * Assigned by getConfiguredAuxiliaryComponents for the current vertex; AddAhead and AddBehind
   * simply click these buttons when they exist.
   */
  private JButton addClockwiseButton = null;
	private JButton addCounterClockwiseButton = null;
	/**
	 * A helper button beside a vertex that inserts a new point next to it, on the side given by
	 * its direction, at the coordinate it reports.
	 */
	private class AddHandleButton extends VertexAddButton {
    public AddHandleButton ( final VertexHandleButton vertex, final VertexHandleButtonGroup.Direction direction ) {
      super(vertex, direction);
    }
		@Override
		public void handleClick(VertexHandleButton vertex, Coordinate c, VertexHandleButtonGroup.Direction direction) {
			// Clockwise inserts after the selected vertex and counterclockwise inserts at its
			// index, pushing it one place later; with the selected vertex at index 2, clockwise
			// gives index 3 and counterclockwise gives index 2.
			int selectedVertexIndex = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());
			int newVertexIndex = selectedVertexIndex + (direction == VertexHandleButtonGroup.Direction.CLOCKWISE ? 1 : 0);
      CalendarDate.Fixed selectedDate = getDataList().get(selectedVertexIndex).getDate();
      CalendarDate.Editable newDate = selectedDate.toEditableDate();
      
      // place the inserted date halfway to the neighbouring vertex's date
      try {
        // The new date sits halfway between the selected date and its neighbour's: if
        // getDayDifference returns 4, two days are added to the selected date. Past either end of
        // the list the lookup throws, and the fallback steps one default delta forward for
        // clockwise or back for counterclockwise.
        CalendarDate date1 = getDataList().get(selectedVertexIndex + (direction == VertexHandleButtonGroup.Direction.CLOCKWISE ? 1 : -1)).getDate();
        double dTime = date1.getDayDifference(selectedDate) / 2.0;
        newDate.addDayDifference(dTime);
      } catch (Exception ex) {
        newDate.addDayDifference(direction == VertexHandleButtonGroup.Direction.CLOCKWISE ? 
          getDefaultDayDelta() : -getDefaultDayDelta());
      }
      
      MovementData newMovementData = new MovementData(getObject());
      newMovementData.location(c);
      newMovementData.setDate(newDate.toFixedDate());
			getDataList().add(newVertexIndex, newMovementData);
			vhManager.matchHandlesToData();

			// Adding ahead moves the selection onto the new vertex; adding behind keeps it on the
			// original vertex, which now sits one index later.
			if(direction == VertexHandleButtonGroup.Direction.CLOCKWISE) vhManager.setSelectedVertex(vhManager.getSelectedVertex().getVertexHandleButtonGroup().getAdjacent(vhManager.getSelectedVertex(), VertexHandleButtonGroup.Direction.CLOCKWISE));
			fireDataChange();

		}
	}
	/**
	 * Builds a small button that pushes this vertex and every later one forward by the default day
	 * delta, placed just right of the vertex's screen position.
	 */
	private JButton createNewDateIncrementButton(VertexHandleButton vertex) {
		JButton up1DayButton = new JButton();
		up1DayButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right_grey.png"))); // NOI18N
		up1DayButton.setBorderPainted(false);
		up1DayButton.setContentAreaFilled(false);
		up1DayButton.setFocusPainted(false);
		up1DayButton.setFocusable(false);
    up1DayButton.setToolTipText("Adjust the number of days between this waypoint and the prior one.");
		up1DayButton.setBounds(0,0,18,18);
		up1DayButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int selectedVertexIndex = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());
				if (selectedVertexIndex == 0) {
					return;
				}

				// Shifting the selected vertex and all later ones by the same amount keeps every
				// later gap unchanged and widens only the gap to the previous vertex, here by one
				// default delta.
				for(int i = selectedVertexIndex; i < getDataList().size(); i++) {
          MovementData md_i = getDataList().get(i);
          md_i.setDate(md_i.getDate().getProximateDay(getDefaultDayDelta()));
        }
				repaint();
        fireDataChange();				
			}
		});
		Coordinate c = vertex.getCoordinate();
		// Projects the coordinate to pixels relative to the panel centre: with a longitude 1
		// degree east of the view centre, zoom 0.01 and a panel 800 wide, x = 100 + 400 - 9 + 40 =
		// 531, since the 18-pixel button width halves to 9.
		double x = (c.longitude - dp.getLongitude())/dp.getZoom()+ getWidth()/2 - up1DayButton.getWidth()/2+40;
		double y = -(c.latitude - dp.getLatitude())/dp.getZoom() + getHeight()/2 - up1DayButton.getHeight()/2+15;
		up1DayButton.setLocation((int)x,(int)y);
		return up1DayButton;
	}
	private JButton createNewDateDecrementButton(VertexHandleButton vertex) {
		JButton down1DayButton = new JButton();
		down1DayButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left_grey.png"))); // NOI18N
		down1DayButton.setBorderPainted(false);
		down1DayButton.setContentAreaFilled(false);
		down1DayButton.setFocusPainted(false);
		down1DayButton.setFocusable(false);
    down1DayButton.setToolTipText("Adjust the number of days between this waypoint and the prior one.");
		down1DayButton.setBounds(0,0,18,18);
		down1DayButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int selectedVertexIndex = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());
				// The first vertex carries the start date and is never shifted by these buttons.
				if (selectedVertexIndex == 0) {
					return;
				}
				// Refuses to shrink a gap below a day: if getDayDifference against the previous
				// vertex is 1.0 nothing changes, while at 2.0 the selected and later vertices all
				// move back one default delta.
				if(getDataList().get(selectedVertexIndex).getDate().getDayDifference(
            getDataList().get(selectedVertexIndex-1).getDate()) < 1.5) {
					return;
				}
        for(int i = selectedVertexIndex; i < getDataList().size(); i++) {
          MovementData md_i = getDataList().get(i);
          md_i.setDate(md_i.getDate().getProximateDay(-getDefaultDayDelta()));
        }
				repaint();
        fireDataChange();
			}
		});
		Coordinate c = vertex.getCoordinate();
		double x = (c.longitude - dp.getLongitude())/dp.getZoom()+ getWidth()/2 - down1DayButton.getWidth()/2+23;
		double y = -(c.latitude - dp.getLatitude())/dp.getZoom() + getHeight()/2 - down1DayButton.getHeight()/2+15;
		down1DayButton.setLocation((int)x,(int)y);
		return down1DayButton;
	}
	/**
	 * Reuses the SetToSpecificDate action with its text cleared so only the icon shows; its
	 * offsets of 23 and 15 pixels are the same as the decrement button's.
	 */
	private JButton createNewDateSetButton(VertexHandleButton vertex) {
		JButton setButton = new JButton(SetToSpecificDate);
		setButton.setBorderPainted(false);
		setButton.setContentAreaFilled(false);
		setButton.setFocusPainted(false);
		setButton.setFocusable(false);
		setButton.setText("");
    setButton.setToolTipText("Set the date for this vertex, then lock that date.");
		setButton.setBounds(0,0,18,18);
		Coordinate c = vertex.getCoordinate();
		double x = (c.longitude - dp.getLongitude())/dp.getZoom()+ getWidth()/2 - setButton.getWidth()/2+23;
		double y = -(c.latitude - dp.getLatitude())/dp.getZoom() + getHeight()/2 - setButton.getHeight()/2+15;
		setButton.setLocation((int)x,(int)y);
		return setButton;
	}
  /**
   * The list handed out by getToolbarTools; initActions clears and refills this same list object,
   * so holders of the reference see the rebuilt tools.
   */
  ArrayList<Component> jToolbarList = new ArrayList<>();
  
  ToolIcon jDateIcon = new ToolIcon("026.png", 16);
  ToolIcon jConnectIcon = new ToolIcon("002.png", 16);
  ToolIcon jDeployIcon = new ToolIcon("148.png", 16);
  /**
   * These popup buttons are created anew on every initActions call, replacing the previous
   * instances in these fields.
   */
  ToolPopupButton jDateMenuButton;
  ToolPopupButton jHourMenuButton;
  ToolPopupButton jConnectMenuButton;
  ToolPopupButton jAnnotateMenuButton;
  JMenu jVertexHandleButtonSetDateSubMenu;
  JMenu jVertexHandleButtonSetAnnotationSubMenu;

  /**
   * Whenever a date action sets the date of the last point, that point is locked. The LockDate
   * check state is updated only when the locked vertex is the current selection, since the check
   * box reflects the selected vertex.
   */
  private void lockDateIfFinalVertex( VertexHandleButton vertex, int vertexIndex ) {
    if( vertex != null && vertexIndex ==  getDataList().size() -1 ){
    // that is, if the selected vertex is the final vertex in the motion
     vertex.setSpecialLocked(true);
      if( vhManager.getSelectedVertex() == vertex ) {
        LockDate.putValue("SwingSelectedKey", true);
      }
    }
  }
	/**
	 * Rebuilds the vertex popup, the toolbar popup buttons and the toolbar list from the current
	 * delta and feature flags, then resyncs enable states and the behavior menu with the stored
	 * preferences. Because it starts with removeAll and clear, repeated calls from the setters do
	 * not duplicate entries.
	 */
	private void initActions() {
    jVertexHandleButtonPopupMenu.removeAll();

    jVertexHandleButtonPopupMenu.add(new JMenuItem(AddAhead));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(AddBehind));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(AddOneClickSegmentAhead));
    jVertexHandleButtonPopupMenu.add(new JSeparator());
    jVertexHandleButtonPopupMenu.add(new JMenuItem(DeleteOne));

    jVertexHandleButtonPopupMenu.add(new JSeparator());
    // Route items appear in the popup only when connecting is enabled; setConnectingEnabled reruns
    // this method to add or drop them.
    if( isConnectingEnabled ) {
      jVertexHandleButtonPopupMenu.add(new JMenuItem(SnapOntoCity));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(JoinRoad));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(JoinRiver));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(JoinRail));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(JoinAirRoute));
      jVertexHandleButtonPopupMenu.add(new JMenuItem(LeaveRoute));
      jVertexHandleButtonPopupMenu.add(new JSeparator());
    }
    jVertexHandleButtonPopupMenu.add(new JMenuItem(SetStartToCurrentDate));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(SetToCurrentHourAndDate));
    // Day mode offers a single specific-date item, while hour mode offers the fixed-hour submenu;
    // with a delta of 0.5 the popup gets "Set waypoint to..." with fifteen hour items.
    if(defaultDayDelta >= 1) {
      jVertexHandleButtonPopupMenu.add(new JMenuItem(SetToSpecificDate));
    } else if (defaultDayDelta < 1.0) {
        jVertexHandleButtonSetDateSubMenu = new JMenu("Set waypoint to...");
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo6AM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo8AM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo9AM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo10AM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo11AM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo12PM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo1PM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo2PM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo3PM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo4PM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo5PM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo6PM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo7PM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo8PM));
        jVertexHandleButtonSetDateSubMenu.add(new JMenuItem(SetTo10PM));
        jVertexHandleButtonPopupMenu.add(jVertexHandleButtonSetDateSubMenu);
      }
    // The check box item is bound to LockDate, so its checked state follows the action's selected
    // key set in handleVertexSelectionChange.
    jVertexHandleButtonPopupMenu.add(new JCheckBoxMenuItem(LockDate));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(ManuallyReflowDates));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(SetToMotionStartDate));
    
    jVertexHandleButtonPopupMenu.add(new JSeparator());
    // The annotation submenu is rebuilt only when annotations are enabled; the same seven
    // annotation actions also back the toolbar's annotate button, so enable changes apply in both
    // places.
    if(isAnnotationEnabled) {
      jVertexHandleButtonSetAnnotationSubMenu = new JMenu("Set annotation to...");
      jVertexHandleButtonSetAnnotationSubMenu.add(new JMenuItem(ClearAnnotation));
      annotations.forEach( a -> jVertexHandleButtonSetAnnotationSubMenu.add(a));
      jVertexHandleButtonSetAnnotationSubMenu.add(new JSeparator());
      jVertexHandleButtonSetAnnotationSubMenu.add(new JMenuItem(IdentifyFiringPosition));
      jVertexHandleButtonPopupMenu.add(jVertexHandleButtonSetAnnotationSubMenu);
      jVertexHandleButtonPopupMenu.add(new JSeparator());
    }
    jVertexHandleButtonPopupMenu.add(new JMenuItem(ZoomToCityLevel));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(ZoomToNationLevel));


    // Each ToolPopupButton takes an icon, a label and the entries of its drop-down; popDown is
    // called after building in each case.
    jConnectMenuButton = new ToolPopupButton( jConnectIcon, "ROUTE", new Object[] {
        SnapOntoCity, JoinRoad, JoinRiver, JoinRail, JoinAirRoute, LeaveRoute })
        .popDown();
    // The annotate button is assembled in steps: "None" and a separator, then the annotation
    // actions, then another separator and the firing-position action added straight to its popup.
    jAnnotateMenuButton = new ToolPopupButton( jDeployIcon, "ANNOTATE", new Object[] {
        ClearAnnotation,
        new JSeparator()
      })
        .add(annotations);
    jAnnotateMenuButton.getPopupMenu().add(new JSeparator());
    jAnnotateMenuButton.getPopupMenu().add(IdentifyFiringPosition);
      jAnnotateMenuButton.popDown();
    jDateMenuButton = new ToolPopupButton( jDateIcon, "DATE", new Object[] {
        SetStartToCurrentDate, SetToCurrentHourAndDate, SetToSpecificDate, 
        new JSeparator(), LockDate, ManuallyReflowDates
      })
        .popDown();
    jHourMenuButton = new ToolPopupButton( jDateIcon, "TIME", new Object[] {
        SetStartToCurrentDate, SetToCurrentHourAndDate, 
        SetTo6AM, SetTo8AM, SetTo9AM, SetTo10AM, SetTo11AM, SetTo12PM, SetTo1PM, 
        SetTo2PM, SetTo3PM, SetTo4PM, SetTo5PM, SetTo6PM, SetTo7PM, SetTo8PM, SetTo10PM,
        new JSeparator(), LockDate, ManuallyReflowDates, SetToMotionStartDate
      })
        .popDown();

    // Toolbar order: hour selector, select all, add, one-click segment, delete, then the date or
    // time menu, and the route and annotate menus when enabled, followed by glue that pushes the
    // tools to one side.
    jToolbarList.clear();
    jToolbarList.add(new HourSelector("View units @"));
    jToolbarList.add(Box.createHorizontalStrut(5));
    jToolbarList.add(new JButton(SelectAll));
    jToolbarList.add(Box.createHorizontalStrut(5));
    jToolbarList.add(new JButton(AddAhead));
    jToolbarList.add(new JButton(AddOneClickSegmentAhead));
    jToolbarList.add(new JButton(DeleteOne));
    jToolbarList.add(Box.createHorizontalStrut(5));
    if(defaultDayDelta >= 1.0) {
      jToolbarList.add(jDateMenuButton);
    } else if (defaultDayDelta < 1.0) {
      jToolbarList.add(jHourMenuButton);
    }
    if(isConnectingEnabled) {
      jToolbarList.add(jConnectMenuButton);
    }
    if(isAnnotationEnabled) {
      jToolbarList.add(jAnnotateMenuButton);
    }
    jToolbarList.add(Box.createHorizontalStrut(5));

    jToolbarList.add(Box.createHorizontalGlue());

		// Runs after the actions are placed in menus so their enable states match the current
		// selection.
		vhManager.handleVertexSelectionChange();

    // CONFIGURE THE REFLOW METHOD IN THE BEHAVIOR BUTTON
    String reflow_method = preferences.get(REFLOW_METHOD_KEY, jWaypointConstantDateRadioButtonMenuItem.getActionCommand());
    Enumeration<AbstractButton> methods = jWaypointButtonGroup.getElements();
    while(methods.hasMoreElements()) {// there are only 3 methods in the group
      AbstractButton b = methods.nextElement();
      if(reflow_method.equals(b.getActionCommand())) {
        if(!b.isSelected()) {
          b.setSelected(true);
        }
      }
    }
    // Writes the resolved method back so the key holds a value from the first run onward.
    preferences.put(REFLOW_METHOD_KEY, reflow_method);
    
    // CONFIGURE AUTOMATIC REFLOW IN THE BEHAVIOR BUTTON
    boolean isAutoReflow = preferences.getBoolean(AUTO_REFLOW_KEY, false);
    jAutoReflowCheckBoxMenuItem.setSelected(isAutoReflow);
  
	}


	/**
	 * The action's own name doubles as its toggle state. Each press clears the selection; under
	 * "Select all" it then adds every VertexHandleButton child and relabels itself "Select none",
	 * and the next press only clears and relabels back.
	 */
	ToolButtonAction SelectAll = new ToolButtonAction("Select all", new ToolIcon("247.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
			MovementInMapEditor.this.vhManager.clearSelection();
			if (getValue("Name").equals("Select all")) {
				for (Component c : MovementInMapEditor.this.getComponents()) {
					if (c instanceof VertexHandleButton) {
						MovementInMapEditor.this.vhManager.addVertexToSelection((VertexHandleButton) c);
					}
				}
				putValue("Name", "Select none");

			} else {
				putValue("Name", "Select all");
			}
		}
	};
	/**
	 * Delegates to the clockwise add button made for the selected vertex; nothing happens if no
	 * auxiliary components were configured for it.
	 */
	ToolButtonAction AddAhead = new ToolButtonAction("Add ahead", new ToolIcon("014.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
			if(MovementInMapEditor.this.addClockwiseButton != null)
				MovementInMapEditor.this.addClockwiseButton.doClick();
		}
	};
  
	/**
	 * Delegates to the counterclockwise add button, which exists only when the movement has at
	 * least two points.
	 */
	ToolButtonAction AddBehind = new ToolButtonAction("Add behind", new ToolIcon("014.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
			if(MovementInMapEditor.this.addCounterClockwiseButton != null)
				MovementInMapEditor.this.addCounterClockwiseButton.doClick();
		}
	};
	/**
	 * Hands one segment, from the selected vertex to its clockwise neighbour, to a
	 * OneClickInMapEditor, then inserts the points it produces between them. The handles are
	 * cleared and the one-click tools take over the toolbar until it closes.
	 */
	ToolButtonAction AddOneClickSegmentAhead = new ToolButtonAction("Add 'one click' segment", new ToolIcon("090.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
      VertexHandleButton vhb = vhManager.getSelectedVertex();
      VertexHandleButtonGroup vhbg = vhb.getVertexHandleButtonGroup();
      OneClickInMapEditor oneClick = new OneClickInMapEditor();
      final int initialVertexIndex = vhbg.indexOf(vhb);
      oneClick.setSegmentStartCoordinate(vhb.getCoordinate());
      oneClick.setSegmentEndCoordinate(vhbg.getAdjacentCoordinate(vhb, VertexHandleButtonGroup.Direction.CLOCKWISE));
      oneClick.addSegmentListener(new PropertyChangeListener(){
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          // A null new value carries no segment and is ignored.
          if(evt.getNewValue() == null) return;
          List<MovementData> movement = getDataList();
          int direction = 1;
          int newVertexIndex = initialVertexIndex;
          CalendarDate.Editable newVertexDate = movement.get(newVertexIndex).getDate().toEditableDate();
          double dayDifference = getDefaultDayDelta();
          // The step between inserted points is the existing gap to the next vertex; on the last
          // vertex the default delta is used instead.
          if( newVertexIndex < getDataList().size() -1 )
            dayDifference = movement.get(newVertexIndex+1).getDate().getDayDifference(newVertexDate);
          // Only interior points are inserted, skipping the start and end coordinate objects by
          // identity. Each goes after the previous one with its date advanced by the step: if
          // getDayDifference gives 2 from day 10, three interior points get days 12, 14 and 16 at
          // the next three indices.
          for( Coordinate c : oneClick.getSegment()) {
            if( c != oneClick.getSegmentStartCoordinate() && c != oneClick.getSegmentEndCoordinate()) {
              newVertexIndex += (direction > 0 ? direction: 0);
              newVertexDate.addDayDifference(dayDifference);
              MovementData newMD = new MovementData(object);
              newMD.location(c);
              newMD.setDate(newVertexDate.toFixedDate());
              movement.add(newVertexIndex, newMD);
            }
          }
          vhManager.matchHandlesToData();
          fireDataChange();
        }
      });
      oneClick.addCloseListener(new PropertyChangeListener(){
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          // the one-click control temporarily replaced this editor's tools;
          // restore them when it closes
          ApplicationFrame.getApplicationFrame().getToolbar().returnFromTemporaryTools();
        }
      });
      // Handles are cleared so the editor's own handles do not sit over the one-click control;
      // inserting points later calls matchHandlesToData, which rebuilds them.
      vhManager.clear();
      ApplicationFrame.getApplicationFrame().getToolbar().showTemporaryTools(oneClick.getToolbarTools());
      ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(oneClick);
		}
	};
	/**
	 * Recomputes all dates through MovementAssistant. A false result means a step would be 180
	 * days or more, so the user is warned and no data change is fired.
	 */
	ToolButtonAction ManuallyReflowDates = new ToolButtonAction("Reflow dates", new ToolIcon("026.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {

      if( getDataList().size() <= 2 ) return; // build in protection for those times
                                              // when the button might be in error and
                                              // not properly disabled
			if(!MovementAssistant.reflowDates(object, getDataList(), vhManager)) {
				JOptionPane.showMessageDialog(MovementInMapEditor.this,
					"This movement is too long to reflow with the current number of vertices.\n"
          + "Add more vertices so that no movement step is 180 days or longer.",
					"Can Not Reflow Movement Dates", JOptionPane.WARNING_MESSAGE);
				return;
      } 
      scanVertexHandlesForErrors();
			fireDataChange();
			MovementInMapEditor.this.repaint();
		}
	};
	/**
	 * Moves the start point to the display date, optionally shifting every later point by the same
	 * amount.
	 */
	ToolButtonAction SetStartToCurrentDate = new ToolButtonAction("Set startpoint to current date and time", new ToolIcon("262.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
      boolean reflow = false;
      if( getDataList().size() > 1 ) {
        String message = "Changing the date of the startpoint of this movement\n"
          + "will change the factoid's date. \nIt can also reflow the dates of "
          + "all subsequent waypoints.\n"
          + "E.g. they will still be +1day but now from " + dp.getCalendarDate() + ".";

        String CHANGE = "Change date only";
        String CHANGE_AND_REFLOW = "Change date & reflow";
        String CANCEL = "Cancel";
        // showOptionDialog returns the index of the chosen button: 0, "Change date & reflow",
        // equals YES_OPTION and turns on reflow; 1, "Change date only", equals NO_OPTION and keeps
        // later dates; 2 equals CANCEL_OPTION and, like closing the dialog (CLOSED_OPTION),
        // aborts.
        int selection = JOptionPane.showOptionDialog(
          MovementInMapEditor.this,
          message,
          "Date Consistency",
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE,
          null,     //do not use a custom Icon
          new Object[] { CHANGE_AND_REFLOW, CHANGE, CANCEL }, //the titles of buttons
          CHANGE_AND_REFLOW);
        if( selection == JOptionPane.CANCEL_OPTION || selection == JOptionPane.CLOSED_OPTION ) return;
        else if (selection == JOptionPane.YES_OPTION ) reflow = true;
      } else {
        String message = "Changing the date of the startpoint of this movement\n"
          + "will change the factoid's date.";
        JOptionPane.showMessageDialog(MovementInMapEditor.this, message);
      }
			
      // The shift is computed before the start date is overwritten; if the start is two days
      // earlier than the display date, the negation yields the amount that moves every later point
      // by the same two days.
      double dayDifference = -(getDataList().get(0).getDate().getDayDifference(dp.getCalendarDate()));
			getDataList().get(0).setDate(dp.getCalendarDate());
      if(reflow) {
				for(int i = 1; i < getDataList().size(); i++) {
          MovementData md_i = getDataList().get(i);
          md_i.setDate(md_i.getDate().getProximateDay(dayDifference));
        }
			}

      scanVertexHandlesForErrors();
			fireDataChange();
			MovementInMapEditor.this.repaint();
		}
	};

	/**
	 * Sets the selected waypoint to the display's date and time, provided the start date is
	 * strictly before the display date; otherwise it warns and changes nothing.
	 */
	ToolButtonAction SetToCurrentHourAndDate = new ToolButtonAction("Set waypoint to current date and time", new ToolIcon("262.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
      VertexHandleButton selectedVertex = vhManager.getSelectedVertex();
      int selectedVertexIndex = selectedVertex.getVertexHandleButtonGroup().indexOf(selectedVertex);
			if(!getDataList().get(0).getDate().before(dp.getCalendarDate())) {
				JOptionPane.showMessageDialog(worldControlLayer,
					"Can not set date for a waypoint that is\n"
          + "at or before the date of the start\n"
          + "point of this movement.\n"
          + "(" + getDataList().get(0).getDate() + ")",
					"Date Consistency Warning", JOptionPane.WARNING_MESSAGE);
				return;
			}
			getDataList().get(selectedVertexIndex).setDate(dp.getCalendarDate());
      // Setting the last point's date this way locks it, so later reflows keep the date just set.
      lockDateIfFinalVertex(selectedVertex, selectedVertexIndex);
      scanVertexHandlesForErrors();
			fireDataChange();
			MovementInMapEditor.this.repaint();
		}
	};
	/**
	 * Copies the start point's date into the selected waypoint; offered for hour-mode vertices
	 * with errors, where a date before the start would otherwise remain.
	 */
	ToolButtonAction SetToMotionStartDate = new ToolButtonAction("Correct waypoint to date of motion", new ToolIcon("262.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
      VertexHandleButton selectedVertex = vhManager.getSelectedVertex();
      int selectedVertexIndex = selectedVertex.getVertexHandleButtonGroup().indexOf(selectedVertex);
      CalendarDate motionStartDate = getDataList().get(0).getDate().toEditableDate();
			getDataList().get(selectedVertexIndex).setDate(motionStartDate.toFixedDate());
      lockDateIfFinalVertex(selectedVertex, selectedVertexIndex);
      scanVertexHandlesForErrors();
			fireDataChange();
			MovementInMapEditor.this.repaint();
		}
	};
	/**
	 * Opens a date picker at the selected handle after a one-second single-shot Swing timer, whose
	 * callback runs on the event thread. The vertex and its index are captured when the action
	 * runs, and the picker starts at that vertex's current date.
	 */
	ToolButtonAction SetToSpecificDate = new ToolButtonAction("Set waypoint to specific date", new ToolIcon("262.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
      final VertexHandleButton vhb = vhManager.getSelectedVertex();
      final int selectedVertexIndex = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhb);
      Timer timer = new Timer(1000, evt -> {
        DateSelector.showPopupDateSelector(worldControlLayer, vhb.getX(), vhb.getY()
        , getDataList().get(selectedVertexIndex).getDate(), e1 -> {
        CalendarDate date = (CalendarDate) e1.getSource();
        // The chosen date must be strictly after the start date; a date equal to or before it is
        // rejected with a warning.
        if( ! getDataList().get(0).getDate().before(date)) {
          JOptionPane.showMessageDialog(worldControlLayer,
            "Can not set date for a waypoint that is\n"
            + "before the date of the start\n"
            + "point of this movement.\n"
            + "(" + getDataList().get(0).getDate() + ")",
            "Date Consistency Warning", JOptionPane.WARNING_MESSAGE);
          return;
        }

        getDataList().get(selectedVertexIndex).setDate(date.toFixedDate());
        // this button 'locks' the date of the vertex because it is a one-off
        scanVertexHandlesForErrors();
        // A date chosen by hand is locked on the vertex selected when the date is picked, and the
        // LockDate check state is set to match.
        vhManager.getSelectedVertex().setSpecialLocked(true);
        LockDate.putValue("SwingSelectedKey", true);
        
        fireDataChange();
        MovementInMapEditor.this.repaint();
      });
      });
      timer.setRepeats(false);
      timer.start();
		}
	};
	/**
	 * Hours are given in 24-hour form; SetTo1PM passes 13 and SetTo10PM passes 22.
	 */
	ToolButtonAction SetTo6AM = new HourSetAction(6);
	ToolButtonAction SetTo8AM = new HourSetAction(8);
	ToolButtonAction SetTo9AM = new HourSetAction(9);
	ToolButtonAction SetTo10AM = new HourSetAction(10);
	ToolButtonAction SetTo11AM = new HourSetAction(11);
	ToolButtonAction SetTo12PM = new HourSetAction(12);
	ToolButtonAction SetTo1PM = new HourSetAction(13);
	ToolButtonAction SetTo2PM = new HourSetAction(14);
	ToolButtonAction SetTo3PM = new HourSetAction(15);
	ToolButtonAction SetTo4PM = new HourSetAction(16);
	ToolButtonAction SetTo5PM = new HourSetAction(17);
	ToolButtonAction SetTo6PM = new HourSetAction(18);
	ToolButtonAction SetTo7PM = new HourSetAction(19);
	ToolButtonAction SetTo8PM = new HourSetAction(20);
	ToolButtonAction SetTo10PM = new HourSetAction(22);
	/**
	 * Sets the selected waypoint to a fixed hour of its own day, for use in hour mode.
	 */
	private class HourSetAction extends ToolButtonAction {

		int hour;

		public HourSetAction(int hour) {
			// Builds the label from the hour: 6 gives "6AM", 12 gives "12PM", 13 gives "1PM" and
			// 22 gives "10PM", since hours below 13 are shown as given and hours of 12 and above
			// get PM.
			super( "Set waypoint to " + (hour < 13 ? hour : hour - 12)
				+ ((hour < 12 ? "AM" : "PM")), new ToolIcon("262.png", 24));
			this.hour = hour;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
      VertexHandleButton selectedVertex = vhManager.getSelectedVertex();
      int selectedVertexIndex = selectedVertex.getVertexHandleButtonGroup().indexOf(selectedVertex);
      CalendarDate.Editable date = getDataList().get(selectedVertexIndex).getDate().toEditableDate();
			// Keeps year, month and day and replaces the time; applying SetTo9AM to a point at
			// 3:45 PM gives 9:00 on the same day.
			date.set(date.year(), date.month(), date.day(), hour, 0);
      getDataList().get(selectedVertexIndex).setDate(date.toFixedDate());
      lockDateIfFinalVertex(selectedVertex, selectedVertexIndex);
      scanVertexHandlesForErrors();
      fireDataChange();
			MovementInMapEditor.this.repaint();
		}
	}
  /**
   * A toggle action whose selected key mirrors the selected vertex's lock flag.
   */
  ToolButtonAction LockDate = new ToolButtonAction("Lock waypoint's date", new ToolIcon("176.png"), false) {
    @Override
    public void actionPerformed(ActionEvent e) {
      // The check box item toggles the selected key before the action runs, so this reads the new
      // state and copies it onto the vertex.
      boolean isSelected = (boolean) this.getValue("SwingSelectedKey");
      vhManager.getSelectedVertex().setSpecialLocked(isSelected);
    }
  };
	/**
	 * Removes the selected point; the movement must keep at least one point.
	 */
	ToolButtonAction DeleteOne = new ToolButtonAction("Delete selection", new ToolIcon("013.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
      VertexHandleButtonGroup vhbg = vhManager.getSelectedVertex().getVertexHandleButtonGroup();
			if(getDataList().size() <= 1) {
				JOptionPane.showMessageDialog(MovementInMapEditor.this,
					"This movement can not have\n"
          + "fewer than 1 point.");
				return;
			}

			// Only a single selected vertex is removed; with several selected the list is left as
			// it is, though handles are still rebuilt and the change is fired.
			if(!vhManager.hasMultipleSelectedVerticies()) {
				int index = vhbg.indexOf(vhManager.getSelectedVertex());
				getDataList().remove(index);
			}
			vhManager.matchHandlesToData();
			fireDataChange();
		}
	};
	ToolButtonAction DeleteAll = new ToolButtonAction("Delete all", new ToolIcon("013.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
			fireDataChange();
		}
	};
	/**
	 * Both zoom actions queue a DisplayPositionAction centred on the selected vertex, differing
	 * only in the zoom value passed.
	 */
	ToolButtonAction ZoomToCityLevel = new ToolButtonAction("Zoom to city level", new ToolIcon("063.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
      getDisplayPosition().addAction(new DisplayPositionAction(vhManager.getSelectedVertex().getCoordinate(), 3e-6));
		}
	};
	ToolButtonAction ZoomToNationLevel = new ToolButtonAction("Zoom to nation level", new ToolIcon("063.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
      getDisplayPosition().addAction(new DisplayPositionAction(vhManager.getSelectedVertex().getCoordinate(), 4e-4));
		}
	};
  // PLACE
	ToolButtonAction SnapOntoCity = new ToolButtonAction("Snap onto a city", new ToolIcon("259.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
      // Distances are measured from the handle's coordinate, but the snap writes into the stored
      // location object for the same index.
      Coordinate vhb_c = vhManager.getSelectedVertex().getCoordinate();
      int vhb_i = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());
      Coordinate d_c = getDataList().get(vhb_i).location();
      class Candidate {
        RRObject o;
        Coordinate c; 
        public Candidate(RRObject o, Coordinate c) { this.o = o; this.c = c; }
      }
      // Searches cities whose location at the display date has a centre that is neither null nor
      // NOWHERE, within 8 times the current zoom in radians of the vertex and under 5000 m away.
      // findAny returns some match, not necessarily the closest.
      Candidate candidate = RRObject.all(dp.getCalendarDate())
        .filter( o -> o.type() == City.TYPE )
        .filter( o -> o.stateOn(dp.getCalendarDate()).location() != null)
        .map( o -> new Candidate(o, ((org.cymetix.api.data.Location) o.stateOn(dp.getCalendarDate()).location()).getCenter()) )
        .filter( can -> can.c != null )
        .filter( can -> can.c != Coordinate.NOWHERE )
        .filter( can -> Projection.Equirectangular.getDistanceAsRadians(vhb_c, can.c) < 8 * dp.getZoom() )
        .filter( can -> Projection.Equirectangular.getDistanceInM(vhb_c, can.c) < 5000 )
        .findAny().orElse(null);
      if( candidate == null || candidate.o == null ) {
        JOptionPane.showMessageDialog(MovementInMapEditor.this,
                "No city near the vertex.");
        return;
      }
      int confirm = JOptionPane.showConfirmDialog(MovementInMapEditor.this,
                "Do you wish to snap this vertex\n"
              + "to city " + candidate.o.name() + "?");
      // OK_OPTION has the same value as YES_OPTION, so answering "Yes" snaps; "No", "Cancel" or
      // closing the dialog leave the vertex unchanged.
      if (confirm == JOptionPane.OK_OPTION) {
        // Latitude, longitude and uncertainty are copied field by field into the existing location
        // object, and the handles are rebuilt from it afterwards.
        d_c.latitude = candidate.c.latitude;
        d_c.longitude = candidate.c.longitude;
        d_c.uncertainty = candidate.c.uncertainty;        
        vhManager.matchHandlesToData();
        fireDataChange();
        MovementInMapEditor.this.repaint();
        ApplicationFrame.getApplicationFrame().repaint();
       }
    }
  };
	ToolButtonAction JoinRoad = new ToolButtonAction("Follow a road", new ToolIcon("002.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
		}
	};
	ToolButtonAction JoinRail = new ToolButtonAction("Follow a railline (on a train)", new ToolIcon("002.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
			}
		};
	ToolButtonAction JoinRiver = new ToolButtonAction("Follow river, canal, or shipping lane (on a ship)", new ToolIcon("002.png", 24))
		{
			@Override
			 public void actionPerformed(ActionEvent e) {
			}
		};
	ToolButtonAction JoinAirRoute = new ToolButtonAction("Follow air route (in an aircraft)", new ToolIcon("002.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {

		}
	};
	ToolButtonAction LeaveRoute = new ToolButtonAction("Leave road, river, etc", new ToolIcon("002.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
		}
	};
	/**
	 * Labelled "None" in the annotation menus; it strips the annotation from the selected vertex.
	 */
	ToolButtonAction ClearAnnotation = new ToolButtonAction("None", new ToolIcon("023.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
			MovementInMapEditor.this.clearAnnotationFromSelectedVertex();
		}
	};
  /**
   * Replaces the selected point's location with a CoordinateAnnotation that wraps the handle's
   * coordinate and this action's annotation string, then rebuilds the handles so they show it.
   */
  private class AnnotationAction extends ToolButtonAction {
    String annotation;
    public AnnotationAction( String name, String annotation ) {
      super(name, new ToolIcon("148.png", 24));
      this.annotation = annotation;
    }
		@Override
		public void actionPerformed(ActionEvent e) {
      Coordinate vhb_c = vhManager.getSelectedVertex().getCoordinate();
      int vhb_i = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());
      CoordinateAnnotation c = new CoordinateAnnotation(vhb_c, annotation );
      movementData.get(vhb_i).location(c);
      vhManager.matchHandlesToData();
      fireDataChange();
		}
  }
  /**
   * Does the same replacement as AnnotationAction for an arbitrary annotation string, for use from
   * outside the menus.
   */
  public void annotateSelectedVertex(String annotation) {
    Coordinate vhb_c = vhManager.getSelectedVertex().getCoordinate();
    int vhb_i = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());
    CoordinateAnnotation c = new CoordinateAnnotation(vhb_c, annotation );
    movementData.get(vhb_i).location(c);
    vhManager.matchHandlesToData();
    fireDataChange();
  }
  /**
   * A plain Coordinate built from the handle's coordinate replaces the stored location, dropping
   * any annotation it carried.
   */
  public void clearAnnotationFromSelectedVertex() {
    Coordinate vhb_c = vhManager.getSelectedVertex().getCoordinate();
    int vhb_i = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());
    Coordinate c = new Coordinate(vhb_c);
    movementData.get(vhb_i).location(c);
    vhManager.matchHandlesToData();
    fireDataChange();
  }
  /**
   * The seven actions pair a menu name with the string stored on the vertex, such as "Square" with
   * "deploy=square"; this one immutable list feeds both the popup submenu and the toolbar's
   * annotate button.
   */
  List<ToolButtonAction> annotations = List.of(
    new AnnotationAction("Square", "deploy=square"),
    new AnnotationAction("Rectangle", "deploy=rectangle"),
    new AnnotationAction("Line", "deploy=line"),
    new AnnotationAction("Firing", "event=firing"),
    new AnnotationAction("Attacking", "event=attacking"),
    new AnnotationAction("Marching", "event=marching"),
    new AnnotationAction("Retreating", "event=retreating")
  );  
  /**
   * MovementAssistant scans the movement for patterns and calls the given mapping to choose an
   * annotation; only the "J Hook" pattern maps to "firing", and every other pattern maps to null.
   */
  ToolButtonAction IdentifyFiringPosition = new ToolButtonAction("Identify firing position", new ToolIcon("148.png", 24)) {
		@Override
		public void actionPerformed(ActionEvent e) {
      MovementAssistant.identifyCandidateEventsAlongMovement(object, movementData, pattern -> {
        return "J Hook".equals(pattern) ? "firing" : null;
      });
      vhManager.matchHandlesToData();
      fireDataChange();
			MovementInMapEditor.this.repaint();
      ApplicationFrame.getApplicationFrame().repaint();
		}
	};

	/**
	 * The object whose movement is edited; new points are created for it, and its type controls
	 * route options and firing-position detection.
	 */
	RRObject object = null;
	public RRObject getObject() {
		return object;
	}
	public void setObject(RRObject object) {
		this.object = object;
	}
  private DisplayPosition dp;
	private ChangeListener dp_listener = null;
	private WorldControlLayer worldControlLayer;
	public DisplayPosition getDisplayPosition() {
		return dp;
	}
	/**
	 * Each call with a non-null position registers a new change listener. On every change the
	 * handles are rebuilt, and a movement of exactly one point has that point's date follow the
	 * display date, so moving the view's date also moves the lone point's date.
	 */
	public void setDisplayPosition(DisplayPosition dp) {
		this.dp = dp;
		if(dp != null) {
      dp_listener = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					vhManager.matchHandlesToData();
					if( MovementInMapEditor.this.dp != null && getDataList() != null 
            && ! getDataList().isEmpty() 
            && getDataList().size() == 1 ) {
            getDataList().get(0).setDate(MovementInMapEditor.this.dp.getCalendarDate());
						repaint();
					}
				}
			};
			this.dp.addChangeListener(dp_listener);
		}
    vhManager.matchHandlesToData();
	}
	public WorldControlLayer getWorldControlLayer() {
		return worldControlLayer;
	}
	/**
	 * The panel takes the layer's bounds, so its centre, used in the pixel formulas above, matches
	 * the map's centre.
	 */
	public void setWorldControlLayer(WorldControlLayer worldControlLayer) {
		this.worldControlLayer = worldControlLayer;
		if(worldControlLayer != null) {
			this.setBounds(worldControlLayer.getBounds());
			vhManager.matchHandlesToData();
		}
		repaint();
	}
	/**
	 * Depth at which the panel is stacked among world controls; it starts at 50 until
	 * setPreferredLayerDepth changes it.
	 */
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
    // Always true, so while this editor is showing, clicks on the map are not used to select other
    // objects.
    return true;
  }
  private boolean isActive = true;
  @Override
  public boolean isActive() {
    return isActive;
  }
  /**
   * Fires ACTIVATION_EVENT with the old and new values; Component.firePropertyChange sends nothing
   * when they are equal.
   */
  @Override
  public void setActive(boolean active) {
    boolean oldValue = isActive;
    isActive = active;
    firePropertyChange("ACTIVATION_EVENT", oldValue, isActive);
  }
  @Override
  public List<Component> getToolbarTools() {
    return jToolbarList;
  }
  /**
   * Holds a single listener: adding replaces any earlier one, and removing clears the slot
   * whatever listener is passed.
   */
  private ChangeListener dataChangeListener = null;
  @Override
  public void addDataChangeListener(ChangeListener listener) {
    dataChangeListener = listener;
  }
  @Override
  public void removeDataChangeListener(ChangeListener listener) {
    dataChangeListener = null;
  }
  /**
   * One event object, with this panel as its source, is reused for every data change notification.
   */
  private ChangeEvent event = new ChangeEvent(this);
  final void fireDataChange() {
    if(dataChangeListener == null) return;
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
  
  
  /**
   * The list is held by reference, so adds, removes and date or location changes made here happen
   * directly in the list the caller passed in.
   */
  private List<MovementData> movementData = null;
  public List<MovementData> getDataList() {
    return movementData;
  }
  /**
   * Rebuilds the handles for the new list and rescans; the scan is skipped while no vertex is
   * selected.
   */
  public void setDataList( List<MovementData> movementData ) {
    this.movementData = movementData;
    vhManager.matchHandlesToData();
    scanVertexHandlesForErrors();
  }

  @Override
  public AggregateRelationship getData() {
    return movementData.get(0);
  }
  @Override
  public void setData(AggregateRelationship data) {
    // Data can only be supplied as a whole list through setDataList.
    throw new UnsupportedOperationException("Not supported.");
  }
  
  private double defaultDayDelta = 1;
  public double getDefaultDayDelta() { return defaultDayDelta; }
  /**
   * Changing the delta can switch between day and hour mode, so the menus and toolbar are rebuilt,
   * and errors are rescanned because the error scan depends on the delta.
   */
  public void setDefaultDayDelta ( double dayDelta) {
    defaultDayDelta = dayDelta; 
    initActions();
    scanVertexHandlesForErrors();
  }
  private boolean isConnectingEnabled = true;
  public boolean isConnectingEnabled() { return isConnectingEnabled; }
  /**
   * Rebuilds the menus so the route items and the route toolbar button appear or disappear.
   */
  public void setConnectingEnabled ( boolean enabled) {
    isConnectingEnabled = enabled; 
    initActions();
  }
  private boolean isAnnotationEnabled = false;
  public boolean isAnnotationEnabled() { return isAnnotationEnabled; }
  /**
   * Rebuilds the menus so the annotation submenu and the annotate toolbar button appear or
   * disappear; annotations start disabled.
   */
  public void setAnnotationEnabled ( boolean enabled) {
    isAnnotationEnabled = enabled; 
    initActions();
  }
  /**
   * The factoid being re-edited, if any; it is passed to the overlap scan alongside the object and
   * the list.
   */
  private Factoid knownReEditFactoid = null;
  public Factoid getKnownReEditFactoid() { return knownReEditFactoid; }
  public void setKnownReEditFactoid( Factoid knownReEditFactoid) {
    this.knownReEditFactoid = knownReEditFactoid;
  }
}
