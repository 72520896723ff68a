/*
 * Edits the route of one RRObject, a Path of coordinates kept in a RouteData, and pairs this panel
 * with a RouteInMapEditor that draws the same data on the world map. Route data is built lazily:
 * setObject and setDisplayPosition drop it whenever the binding changes, and the next getData
 * rebuilds it through createData. setData refreshes the labels and passes the stored data on to
 * the in-map editor. The import button asks OpenStreetMap Overpass for a path by the object's
 * name. Edits raise one change listener only when the edit flag flips, and status messages fade
 * out on a Swing timer.
 */
package org.cymetix.model.world.route.relationship;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Path;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.action.OSMLookupAction;
import org.cymetix.manager.object.edit.DataEditor;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.object.edit.EditorWithAnInMapEditor;
import org.cymetix.manager.object.edit.InMapEditor;
import org.cymetix.manager.resource.parse.osm.OSMOverpassQuery;
import org.cymetix.manager.resource.parse.osm.OSMOverpassResult;

public final class RouteEditor extends JPanel implements DataEditor, EditorWithAnInMapEditor
{

	/**
	 * Leaves object and display position unset, so the first createData has nothing to seed a
	 * coordinate from.
	 */
	public RouteEditor()
	{
		this.initComponents();
		// initComponents shows a "Status..." placeholder, which is cleared here until a real
		// message arrives.
		this.jChangeLabel.setText("");
	}
	
	public RouteEditor(RRObject RRObject, DisplayPosition dp)
	{
		this.initComponents();
		// Both setters reset routeData to null, so no data is built here; getData or painting
		// builds it later for this object and position.
		this.setObject(RRObject);
		this.setDisplayPosition(dp);
		this.jChangeLabel.setText("");
	}
	
    /* ********************************************************** METHODS MODIFIED BY STUDIO */
    private void initComponents()
    {
        jVertexCountLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jLocationLabel = new javax.swing.JLabel();
        jImportButton = new javax.swing.JButton();
        jChangeLabel = new javax.swing.JLabel();
        jLargeVertexCountLabel = new javax.swing.JLabel();

        jVertexCountLabel.setFont(new java.awt.Font("Helvetica", Font.PLAIN, 14)); // NOI18N
        jVertexCountLabel.setText("0 verticies");
        jVertexCountLabel.setOpaque(true);

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        jLocationLabel.setFont(new java.awt.Font("Helvetica Neue", Font.PLAIN, 14)); // NOI18N
        jLocationLabel.setText("route = (+0.0000,+0.0000)");
        jLocationLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLocationLabel.setMaximumSize(new java.awt.Dimension(295, 1000));
        jLocationLabel.setMinimumSize(new java.awt.Dimension(295, 18));
        jLocationLabel.setOpaque(true);
        jLocationLabel.setPreferredSize(new java.awt.Dimension(295, 18));
        jLocationLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        // The location label sits in a scroll pane with no horizontal bar, so long route text
        // scrolls vertically instead of widening the panel.
        jScrollPane1.setViewportView(jLocationLabel);

        jImportButton.setFont(new java.awt.Font("Helvetica", Font.PLAIN, 11)); // NOI18N
        jImportButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/069.png"))); // NOI18N
        jImportButton.setText("Import route...");
        jImportButton.setToolTipText("Try to import a route by checking various websites for coordinates.");
        jImportButton.setMargin(new java.awt.Insets(5, 14, 5, 14));
        jImportButton.setOpaque(true);
        jImportButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jImportButtonActionPerformed(evt);
            }
        });

        jChangeLabel.setFont(new java.awt.Font("Helvetica", Font.PLAIN, 12)); // NOI18N
        jChangeLabel.setText("Status...");
        jChangeLabel.setOpaque(true);

        jLargeVertexCountLabel.setFont(new java.awt.Font("Helvetica Neue", Font.BOLD, 14)); // NOI18N
        jLargeVertexCountLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/046.png"))); // NOI18N
        // The html prefix makes the JLabel render HTML, which lets the warning wrap within its 292
        // pixel width.
        jLargeVertexCountLabel.setText("<html><body>Operations may be slow for large vertex counts");
        jLargeVertexCountLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        // Top to bottom: vertex count, scrolling route text, large-count warning, import button,
        // status line; the scroll pane's minimum width of 0 stops its content from forcing the
        // panel wider.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jChangeLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jImportButton)
                .addGap(0, 0, Short.MAX_VALUE))
                .addComponent(jVertexCountLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(jLargeVertexCountLabel, GroupLayout.PREFERRED_SIZE, 292, GroupLayout.PREFERRED_SIZE)))));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jVertexCountLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 106, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLargeVertexCountLabel, GroupLayout.DEFAULT_SIZE, 45, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jImportButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jChangeLabel)
                .addContainerGap()));
    }

	private void jImportButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		try
		{
			this.sendChangeMessage("Checking OpenStreetmap for route...");
			
			final Name name = this.object.name();
			// The first query uses the full name, is limited by the current display position, and
			// allows connected routes and looser name matches.
			final OSMOverpassQuery query = OSMOverpassQuery.byName(name)
				.filter(this.dp)
				.includeConnectedRoutes(true)
				.allowBroaderPatternMatches();
			// If the reference spelling has a comma after its first character, a second query uses
			// only the text before it; for example "Main Street, Springfield" also tries "Main
			// Street", while a leading comma (index 0) gives no alternate.
			final int comma = name.getReferenceSpelling().indexOf(',');
			
			final OSMOverpassQuery alternate = comma > 0 ? 
					OSMOverpassQuery.byName(name.getReferenceSpelling().substring(0, comma))
						.filter(this.dp)
						.includeConnectedRoutes(true)
						.allowBroaderPatternMatches() : null;
			
			// The alternate query runs only when the full-name result has zero coordinates, so at
			// most two fetches are made.
			Path found = OSMLookupAction.run(this, () ->
			{
				Path route = query.fetch().toPath(OSMOverpassResult.ALL_IDs);
				if (route.getNumberOfCoordinates() == 0 && alternate != null)
					route = alternate.fetch().toPath(OSMOverpassResult.ALL_IDs);
				
				return route;
			});
			
			// An empty result is turned into an exception so that it reaches the generic handler
			// and reports "Could not find a route...".
			if (found.getNumberOfCoordinates() == 0)
				throw new Exception("Empty path");

			// The found path replaces the route on the current data object, and setData is run
			// again so the labels and the in-map editor pick up the change.
			this.getData().route(found);
			this.setData(this.getData());

			this.sendChangeMessage("Found a route...");
			// The edit flag is set only after a non-empty path has been stored, so a failed import
			// leaves it as it was.
			this.setDataEdits(true);
		}
		catch (IOException ex)
		{
			// IOException has to be caught before the general Exception clause, so network
			// failures get their own message.
			this.sendChangeMessage("Could not reach the server.");
			OSMLookupAction.showError(this, ex);
		}
		catch (Exception ex)
		{
			this.sendChangeMessage("Could not find a route...");
			OSMLookupAction.showError(this, ex);
		}
	}

    @Override
    protected void paintComponent(Graphics g)
    {
		// Calling getData before painting makes sure the data, and the labels it sets, exist once
		// the panel is first shown.
		this.getData();
    	super.paintComponent(g);
    }
	
    private JLabel jChangeLabel;
    private JButton jImportButton;
    private JLabel jLargeVertexCountLabel;
    private JLabel jLocationLabel;
    private JScrollPane jScrollPane1;
    private JLabel jVertexCountLabel;
	
	/* ****************************************************************** DATA METHODS */
	@Override
	public String getDataName()
	{
		return "path";
	}
	
	@Override
	public String getDataAsFactoidContent()
	{
		// Produces "[Route] has " followed by the path in factoid format;
		// setDataFromFactoidContent strips the same prefix when reading it back.
		return "[Route] has "+this.getData().route().toFactoidFormat();
	}
	
	@Override
	public void setDataFromFactoidContent(String content, CalendarDate date)
	{
		// This check sits outside the try, so null or empty content throws to the caller instead
		// of falling back to defaults.
		if (content == null || content.length() == 0)
			throw new IllegalArgumentException("Editor can not handle null or empty factoid content.");
		
		try
		{
			// The prefix is optional, so both the full factoid sentence and bare path text are
			// accepted.
			if (content.startsWith("[Route] has "))
				content = content.substring("[Route] has ".length());
			
			final RouteData newData = new RouteData(this.object);
			// Only the first parsed path is kept; if none is parsed, get(0) throws and the catch
			// below handles it.
			newData.route(Path.fromFactoidFormat(content).get(0));
			
			this.setData(newData);
		} 
		catch (Exception e)
		{
			// Any parse failure quietly replaces the data with the default from createData and
			// prints the trace.
			this.setData(this.createData());
			e.printStackTrace();
		}
	}
	
	@Override
	public CalendarDate getDateOfFactoidContent()
	{
		return DataEditor.PREFER_TO_USE_ENCLOSING_EDITORS_DATE;
	}
	
	/**
	 * Null means no data yet or a stale binding; getData rebuilds it on demand.
	 */
	private RouteData routeData = null;
	@Override
	public RouteData getData()
	{
		if (this.routeData == null)
			this.setData(this.createData());
		return this.routeData;
	}

	@Override
	public void setData(AggregateRelationship data)
	{
		// Only RouteData is accepted, so any other AggregateRelationship is rejected.
		if (data instanceof RouteData)
			this.setData((RouteData) data);
		else
			throw new IllegalArgumentException("Can not set this kind of data for this Editor.");
	}
	
	public void setData(RouteData routeData)
	{
		this.routeData = routeData;
		// Null data, a null route or a route with zero coordinates is replaced by createData's
		// default, so the stored field ends up non-null.
		if (this.routeData == null || this.routeData.route() == null || this.routeData.route().getNumberOfCoordinates() == 0)
			this.routeData = this.createData();
		
		// The labels follow the argument, not the replaced field, so a replaced empty input shows
		// "path = empty" even though the default seeds one coordinate.
		if (routeData != null && routeData.route() != null && routeData.route().getNumberOfCoordinates() != 0)
		{
			this.jLocationLabel.setText("<html><body>" + routeData.route().toFactoidFormat());
			int vertexCount = routeData.route().getNumberOfCoordinates();
			// Exactly one coordinate gives "1 vertex."; any other count uses the plural text.
			this.jVertexCountLabel.setText(vertexCount + (vertexCount == 1 ? " vertex." : " verticies."));	
			// The warning appears only above 200 vertices: 201 shows it, 200 does not.
			this.jLargeVertexCountLabel.setVisible(vertexCount > 200);
		}
		else
		{
			this.jLocationLabel.setText("path = empty");
			this.jVertexCountLabel.setText("No verticies.");
			this.jLargeVertexCountLabel.setVisible(false);
		}
	 
		// The in-map editor always gets the stored field, which is the createData default whenever
		// the argument was replaced.
		this.inMapEditor.setData(this.routeData);
	}
	
	@Override
	public RouteData createData()
	{
		// c stays null only when both the display position and the object are unset.
		Coordinate c = null;
		if (this.dp == null)
		{
			if (this.object != null)
			{
				// With no display position, the seed is the coordinate of the object's earliest
				// state that has real data.
				c = this.object.timeline().getEarliestStateWithRealData().coordinate();
			}
		}
		else if (this.object != null && this.object.existsOn(this.dp.getCalendarDate()))
		{
			// The third component is the display zoom times 500; at zoom 4 this gives 2000.
			c = new Coordinate(
					this.dp.getLatitude(), 
					this.dp.getLongitude(), 
					(float) this.dp.getZoom()*500);
			// If the object's state on the display date already has RouteData, editing starts from
			// the copy made by cloneDeep, not from the stored instance.
			final RouteData existingData = this.object.stateOn(this.dp.getCalendarDate()).location(RouteData.class);
			if (existingData != null)
			{
				final RouteData clonedData = existingData.cloneDeep();
				// An empty existing route gets the display centre as its only vertex, so editing
				// starts from one point.
				if (clonedData.route().getNumberOfCoordinates() == 0)
					clonedData.route().addCoordinate(c);
				return clonedData;
			}
			
		}
		else
			c = new Coordinate(
					this.dp.getLatitude(), 
					this.dp.getLongitude(), 
					(float) this.dp.getZoom()*500);
		
		// In the other cases a fresh RouteData is built holding just the seed coordinate.
		final RouteData DeedData = new RouteData(this.object);
		DeedData.route().addCoordinate(c);
		return DeedData;
	}
	
	/* ****************************************************************** BINDING METHODS */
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
		// The comparison is by reference, so binding the same object again keeps the current data.
		if (this.object != object)
			this.routeData = null;
		
		this.object = object;
		this.inMapEditor.setObject(object);
	}
	
	@Override
	public DisplayPosition getDisplayPosition()
	{
		return this.dp;
	}
	
	@Override
	public void setDisplayPosition(DisplayPosition displayPosition)
	{
		// As with setObject, a different DisplayPosition instance discards the data so it is
		// rebuilt for the new position.
		if (this.dp != displayPosition)
			this.routeData = null;

		this.dp = displayPosition;
		this.inMapEditor.setDisplayPosition(displayPosition);
	}
	
	/* ****************************************************************** EDITOR METHODS */
	private boolean isEditable = true;

	@Override
	public boolean isEditable()
	{
		return this.isEditable;
	}

	@Override
	public void setEditable(boolean isEditable)
	{
		this.isEditable = isEditable;
		// Turning editing on applies the current show state again, so a pending in-map editor gets
		// added to the map; turning it off does nothing more here.
		if (isEditable)
			this.setShowingInMapEditor(this.isShowingInMapEditor());
	}
	
	private boolean dataEditsMade = false;
	
	@Override
	public boolean hasDataEdits()
	{
		return this.dataEditsMade;
	}

	private void setDataEdits(boolean edit)
	{
		final boolean oldValue = this.dataEditsMade;
		this.dataEditsMade = edit;
		
		// The listener fires only when the flag changes, so repeated true calls notify once.
		if (oldValue != this.dataEditsMade && this.dataChangeListener != null)
		{
			this.dataChangeListener.stateChanged(new ChangeEvent(this));
		}
	}
	
	/**
	 * There is only one listener slot: adding replaces the old listener.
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
		// Clears the slot whatever listener is passed.
		this.dataChangeListener = null;
	}

	/* ****************************************************************** IMAP EDITOR METHODS */
	private RouteInMapEditor inMapEditor = new RouteInMapEditor();
	private boolean isShowingInMapEditor = false;
	private ChangeListener inMapEditorListener = null;
	
	@Override
	public synchronized boolean isShowingInMapEditor()
	{
		return this.isShowingInMapEditor;
	}

	@Override
	public synchronized void setShowingInMapEditor(boolean show)
	{
		// Each call registers another listener on the in-map editor; it sets the edit flag,
		// rebuilds the labels from this editor's routeData, not from the event, and then forwards
		// the event.
		this.inMapEditor.addDataChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				RouteEditor.this.setDataEdits(true);
				if (RouteEditor.this.routeData == null || RouteEditor.this.routeData.route() == null || RouteEditor.this.routeData.route().getNumberOfCoordinates() == 0)
				{
					RouteEditor.this.jLocationLabel.setText("path = empty");
					RouteEditor.this.jVertexCountLabel.setText("No verticies.");
					RouteEditor.this.jLargeVertexCountLabel.setVisible(false);
				}
				else
				{
					RouteEditor.this.jLocationLabel.setText("<html><body>" + routeData.route().toFactoidFormat());
					int vertexCount = routeData.route().getNumberOfCoordinates();
					RouteEditor.this.jVertexCountLabel.setText(vertexCount + (vertexCount == 1 ? " vertex." : " verticies."));
					RouteEditor.this.jLargeVertexCountLabel.setVisible(vertexCount > 200);
				}

				if (RouteEditor.this.inMapEditorListener != null)
					RouteEditor.this.inMapEditorListener.stateChanged(e);
			}
		});
		
		// The map control is added only when both requested and editable; otherwise the current
		// data is applied again and the control is removed from the map.
		if (show && this.isEditable())
		{
			ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(this.inMapEditor);
			this.inMapEditor.setActive(true);
		}
		else
		{
			this.setData(this.routeData);
			ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(this.inMapEditor);
		}
		
		final boolean wasShowing = this.isShowingInMapEditor;
		this.isShowingInMapEditor = show;
		
		// The outer listener hears about show-state changes only on a real transition.
		if (this.inMapEditorListener != null && wasShowing != this.isShowingInMapEditor)
			this.inMapEditorListener.stateChanged(new ChangeEvent(this));
		
		// With the one-click policy, switching from hidden to shown first makes sure data exists,
		// then presses select-first and add-clockwise-segment on a later event-queue turn, once
		// this call has finished.
		if (EditorPolicy.OneClickAutoStarts.isPolicy() &&
			this.isShowingInMapEditor &&
			!wasShowing)
		{
			this.getData();
			SwingUtilities.invokeLater(() ->
			{
				this.inMapEditor.SelectFirst.doClick();
				this.inMapEditor.AddOneClickSegmentClockwise.doClick();
			});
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

	/* ****************************************************************** TOOL BAR */
	@Override
	public List<Component> getToolbarTools()
	{
		// This editor offers no toolbar tools.
		return null;
	}
	
	/* ****************************************************************** CHANGE STATUS */
	private void sendChangeMessage(String message)
	{
		this.jChangeLabel.setText(message);
		// Each message starts bright yellow; the timer then darkens it until it disappears.
		this.jChangeLabel.setForeground(Color.YELLOW);
		
		if (this.timerForChangeMessage != null)
		{
			// An existing timer is restarted, which also starts it again after it stopped at the
			// end of an earlier fade.
			this.timerForChangeMessage.restart();
		}
		else
		{
			// Fades the message out step by step, then clears it.
			this.timerForChangeMessage = new Timer(400, new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Color.darker scales each channel by 0.7 and truncates, so red 255 goes 178,
					// 124, 86, 60, 42, 29, 20, 14, 9, 6, 4, 2.
					RouteEditor.this.jChangeLabel.setForeground(RouteEditor.this.jChangeLabel.getForeground().darker());
					// Red reaches 3 or below on the twelfth 400 ms tick, clearing the text about
					// 4.8 seconds after the message.
					if (RouteEditor.this.jChangeLabel.getForeground().getRed() <= 3)
					{
						RouteEditor.this.jChangeLabel.setText("");
						RouteEditor.this.timerForChangeMessage.stop();
					}
					RouteEditor.this.repaint();
				}
			});
			this.timerForChangeMessage.setRepeats(true);
			this.timerForChangeMessage.start();
		}
		
		this.repaint();
	}
	private Timer timerForChangeMessage = null;
}
