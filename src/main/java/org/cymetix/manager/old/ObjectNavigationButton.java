/*
 * A navigation control that shows one model object, one relationship class or one anonymous object
 * as an arrow-shaped button. It is a transparent panel holding a borderless toggle button; paint
 * fills a chevron polygon behind the toggle with a gradient, chosen from the panel's own selected
 * flag and the toggle's pressed state. setObject, setRelationship and setAnonymousObject each
 * relabel the toggle and rebuild or clear the shared popup menu, whose items and actions read the
 * current object and rclass fields when clicked. Clicks and menu choices reach registered
 * SelectionListeners as SelectionEvents. When both an object and a relationship are used,
 * setObject must run first, because the relationship menu reads that object's state.
 */
package org.cymetix.manager.old;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.planet.Planet;

/**
 * Button that models a navigation link from one RRObject to another, as infused
 * by a Relationship
 * 
 */
public final class ObjectNavigationButton extends JPanel
{

	/**
	 * Construct nav button with no model object
	 */
	public ObjectNavigationButton()
	{
		// initComponents runs first in every constructor because the setters below use
		// jPopupMenuButton and jSelectPopupMenu, which are null until it creates them.
		initComponents();
	}

	/**
	 * Construct button with model object
	 */
	public ObjectNavigationButton(RRObject o)
	{
		initComponents();
		setObject(o);
	}

	/**
	 * Construct button with model object defined by Relationship class
	 */
	public ObjectNavigationButton(RRObject o, Class<? extends Relationship> rclass)
	{
		initComponents();

		// setObject must come before setRelationship: the relationship menu reads
		// object.stateOn(...), and setRelationship then replaces the label, icon and popup that
		// setObject set up.
		setObject(o);
		setRelationship(rclass);
	}

	/**
	 * Construct button with model object and (starting) selection state and
	 * selection listener
	 */
	public ObjectNavigationButton(RRObject o, boolean selected, SelectionListener listener)
	{
		initComponents();

		setObject(o);
		// Only the panel's own flag changes here; the toggle's pressed state is separate and is
		// driven by the popup handlers.
		setSelected(selected);
		addSelectionListener(listener);
	}

	/**
	 * Construct button with model object defined by Relationship class, (starting)
	 * selection state, and selection listener
	 */
	public ObjectNavigationButton(RRObject o, Class<? extends Relationship> rclass, boolean selected,
			SelectionListener listener)
	{
		initComponents();

		setObject(o);
		setRelationship(rclass);
		setSelected(selected);
		addSelectionListener(listener);
	}
	
	/**
	 * Construct button with anonymous object defined by Relationship class, 
	 * (starting) selection state, and selection listener
	 */
	public ObjectNavigationButton(RRObject o, Class<? extends Relationship> rclass, AnonymousObjectData ao, boolean selected,
			SelectionListener listener)
	{
		initComponents();

		setObject(o);
		// setAnonymousObject overwrites the label and icon from setObject and empties the popup
		// menu.
		setAnonymousObject(rclass, ao);
		setSelected(selected);
		addSelectionListener(listener);
	}
	

	/**
	 * Set up components in button.
	 */
	private void initComponents()// GEN-BEGIN:initComponents
	{
		// The fixed items and separators added below stay only until setObject or setRelationship
		// calls removeAll and rebuilds the menu.
		jSelectPopupMenu = new javax.swing.JPopupMenu();
		jOpenTimelineMenuItem = new javax.swing.JMenuItem();
		jSeparator9 = new javax.swing.JPopupMenu.Separator();
		jSeparator1 = new javax.swing.JPopupMenu.Separator();
		jShowAllFactoidsMenuItem = new javax.swing.JMenuItem();
		jPopupMenuButton = new javax.swing.JToggleButton();

		jSelectPopupMenu.addPopupMenuListener(new javax.swing.event.PopupMenuListener()
		{

			public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt)
			{
			}

			public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt)
			{
				// Both closing paths clear the toggle's pressed state, which the mouse handlers
				// set when the menu opens; paint reads it to pick the gradient direction.
				jSelectPopupMenuPopupMenuWillBecomeInvisible(evt);
			}

			public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt)
			{
				jSelectPopupMenuPopupMenuCanceled(evt);
			}
		});

		jOpenTimelineMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/org/cymetix/manager/palette/iconset1/factoid_add.png")));
		jOpenTimelineMenuItem.setText("Open timeline...");
		jSelectPopupMenu.add(jOpenTimelineMenuItem);

		jSelectPopupMenu.add(jSeparator9);
		jSelectPopupMenu.add(jSeparator1);

		jShowAllFactoidsMenuItem.setText("Show All Factoids");
		jSelectPopupMenu.add(jShowAllFactoidsMenuItem);

		setOpaque(false);
		// Moving or resizing re-runs configureComponent so the arrow polygon follows the current
		// width.
		addComponentListener(new java.awt.event.ComponentAdapter()
		{
			public void componentResized(java.awt.event.ComponentEvent evt)
			{
				formComponentResized(evt);
			}

			public void componentMoved(java.awt.event.ComponentEvent evt)
			{
				formComponentMoved(evt);
			}
		});

		setLayout(new java.awt.BorderLayout());

		// Style 0 is Font.PLAIN; the margin leaves 5 px on the left and 10 px on the right, where
		// the arrow tip of the polygon is drawn.
		jPopupMenuButton.setFont(new java.awt.Font("Arial", 0, 12));
		jPopupMenuButton.setText("Unknown");
		jPopupMenuButton.setBorderPainted(false);
		jPopupMenuButton.setContentAreaFilled(false);
		jPopupMenuButton.setMargin(new java.awt.Insets(0, 5, 0, 10));
		// The popup trigger is tested on both press and release because platforms differ on which
		// of the two mouse events reports it.
		jPopupMenuButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				jPopupMenuButtonMousePressed(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt)
			{
				jPopupMenuButtonMouseReleased(evt);
			}
		});

		jPopupMenuButton.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(java.awt.event.ItemEvent evt)
			{
				jPopupMenuButtonItemStateChanged(evt);
			}
		});

		jPopupMenuButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jPopupMenuButtonActionPerformed(evt);
			}
		});

		add(jPopupMenuButton, java.awt.BorderLayout.CENTER);

	}// GEN-END:initComponents

	/**
	 * Deselect button when popup menu is closing
	 */
	private void jSelectPopupMenuPopupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt)// GEN-FIRST:event_jSelectPopupMenuPopupMenuWillBecomeInvisible
	{// GEN-HEADEREND:event_jSelectPopupMenuPopupMenuWillBecomeInvisible
		jPopupMenuButton.setSelected(false);
	}// GEN-LAST:event_jSelectPopupMenuPopupMenuWillBecomeInvisible

	/**
	 * Deselect button when popup menu is canceled
	 */
	private void jSelectPopupMenuPopupMenuCanceled(javax.swing.event.PopupMenuEvent evt)// GEN-FIRST:event_jSelectPopupMenuPopupMenuCanceled
	{// GEN-HEADEREND:event_jSelectPopupMenuPopupMenuCanceled
		jPopupMenuButton.setSelected(false);
	}// GEN-LAST:event_jSelectPopupMenuPopupMenuCanceled

	private void jPopupMenuButtonItemStateChanged(java.awt.event.ItemEvent evt)// GEN-FIRST:event_jPopupMenuButtonItemStateChanged
	{// GEN-HEADEREND:event_jPopupMenuButtonItemStateChanged
	}// GEN-LAST:event_jPopupMenuButtonItemStateChanged

	/**
	 * Notify any listeners of the select event
	 */
	private void jPopupMenuButtonActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jPopupMenuButtonActionPerformed
	{// GEN-HEADEREND:event_jPopupMenuButtonActionPerformed
		// When the panel is already selected, a click sends no event, so listeners hear only about
		// moves to a new selection.
		if (isSelected) return; // already selected

		SelectionEvent evt2 = new SelectionEvent(object);
		// With a relationship class set, the event carries both the object and rclass; otherwise
		// it carries only the object.
		if (rclass != null) evt2 = new SelectionEvent(object, rclass); // could be a relationship call instead of object

		for (SelectionListener listener : selectionListeners)
			listener.objectSelected(evt2);
	}// GEN-LAST:event_jPopupMenuButtonActionPerformed

	/**
	 * Set arrow dimensions when button resizes
	 */
	private void formComponentResized(java.awt.event.ComponentEvent evt)// GEN-FIRST:event_formComponentResized
	{// GEN-HEADEREND:event_formComponentResized
		configureComponent();
		repaint();
	}// GEN-LAST:event_formComponentResized

	/**
	 * Set arrow dimesions when button is moving
	 */
	private void formComponentMoved(java.awt.event.ComponentEvent evt)// GEN-FIRST:event_formComponentMoved
	{// GEN-HEADEREND:event_formComponentMoved
		configureComponent();
		repaint();
	}// GEN-LAST:event_formComponentMoved

	/**
	 * Open popup menu on mouse release
	 */
	private void jPopupMenuButtonMouseReleased(java.awt.event.MouseEvent evt)// GEN-FIRST:event_jPopupMenuButtonMouseReleased
	{// GEN-HEADEREND:event_jPopupMenuButtonMouseReleased
		if (evt.isPopupTrigger())
		{
			// Marks the toggle pressed so paint switches gradient while the menu is open; the
			// popup listener clears it again on close or cancel.
			if (!isSelected) jPopupMenuButton.setSelected(true);
			// A negative y equal to the menu's preferred height opens it directly above the
			// button: a 200 px menu spans y = -200 to 0 relative to the toggle.
			jSelectPopupMenu.show(jPopupMenuButton, 0, -jSelectPopupMenu.getPreferredSize().height);
		}
	}// GEN-LAST:event_jPopupMenuButtonMouseReleased

	/**
	 * Open popup menu on mouse press
	 */
	private void jPopupMenuButtonMousePressed(java.awt.event.MouseEvent evt)// GEN-FIRST:event_jPopupMenuButtonMousePressed
	{// GEN-HEADEREND:event_jPopupMenuButtonMousePressed
		if (evt.isPopupTrigger())
		{
			if (!isSelected) jPopupMenuButton.setSelected(true);
			jSelectPopupMenu.show(jPopupMenuButton, 0, -jSelectPopupMenu.getPreferredSize().height);
		}
	}// GEN-LAST:event_jPopupMenuButtonMousePressed

	/**
	 * Shape to fill with gradient color
	 */
	Polygon borderPolygon = null;

	// Define paints for the object button's possible states
	Color normalColor = Color.lightGray;
	Color selectedColor = Color.yellow;
	/**
	 * The gradients span a fixed 0..30 px vertical range, close to the 32 px height
	 * configureComponent imposes; each colour has one variant that is bright at the top and dark
	 * at the bottom (the Popup ones) and one running the other way.
	 */
	GradientPaint normalGradient = new GradientPaint(0, 30, normalColor.brighter(), 0, 0, normalColor.darker());
	GradientPaint normalPopupGradient = new GradientPaint(0, 0, normalColor.brighter(), 0, 30, normalColor.darker());
	GradientPaint selectedGradient = new GradientPaint(0, 30, selectedColor.brighter(), 0, 0, selectedColor.darker());
	GradientPaint selectedPopupGradient = new GradientPaint(0, 0, selectedColor.brighter(), 0, 30, selectedColor.darker());

	/**
	 * Set component's effective size (border poly)
	 */
	private void configureComponent()
	{
		int w = getWidth();
		// Height is fixed at 32 px whatever the layout offers; only the width comes from the
		// current size.
		int h = 32;

		// Draw polygon with arrow only if component hasn't been resized to
		// zero (won't do to create a window of 0,0,0,0 dimensions)
		if (w > 0)
		{
			// Seven points trace a chevron: top edge to w-5, tip at (w, h/2), bottom edge back to
			// 0, notch at (5, h/2). For w=100: (0,0),(95,0),(100,16),(95,32),(0,32),(5,16),(0,0).
			int[] x =
			{ 0, w - 5, w, w - 5, 0, 5, 0 };
			int[] y =
			{ 0, 0, h / 2, h, h, h / 2, 0 };

			borderPolygon = new Polygon(x, y, x.length);

			Dimension d = new Dimension(w, h);
			// Setting actual, preferred, minimum and maximum size to the same value pins the panel
			// at w by 32 for layout managers that read these sizes; validate then lays out the
			// toggle again.
			setSize(d);
			setPreferredSize(d);
			setMinimumSize(d);
			setMaximumSize(d);

			validate();
		}

	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		// addNotify runs once the panel joins a displayable hierarchy; the polygon is built here
		// if a width is already known, and while the width is 0 configureComponent does nothing.
		configureComponent();
	}

	@Override
	public void update(Graphics g)
	{
		// Routes update straight to the custom paint, so the polygon and arrow are drawn on both
		// paint paths.
		paint(g);
	}

	@Override
	public void paint(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Select proper color scheme based on selected state
		if (!isSelected() && !jPopupMenuButton.isSelected())
		{
			g2d.setPaint(normalPopupGradient);
		}
		else
		if (!isSelected() && jPopupMenuButton.isSelected())
		{
			g2d.setPaint(normalGradient);
		}
		else
		if (isSelected() && !jPopupMenuButton.isSelected())
		{
			g2d.setPaint(selectedPopupGradient);
		}
		else
		if (isSelected() && jPopupMenuButton.isSelected())
		{
			g2d.setPaint(selectedGradient);
		}

		// borderPolygon stays null until the panel first has a positive width; this retry covers a
		// paint that arrives before any resize event.
		if (borderPolygon == null)
		{
			configureComponent();
		}

		if (borderPolygon != null)
			g2d.fillPolygon(borderPolygon);

		// Draw arrow lines
		g2d.setPaint(Color.BLACK);
		// The two black lines trace the arrow's right edges from (w-6, 0) and (w-6, height) to the
		// tip at (w-1, height/2), one pixel inside the polygon outline.
		g2d.drawLine(getWidth() - 6, 0, getWidth() - 1, getHeight() / 2);
		g2d.drawLine(getWidth() - 6, getHeight(), getWidth() - 1, getHeight() / 2);

		// paint is overridden without calling super.paint, so children are painted here
		// explicitly; without this the toggle's label and icon would not appear over the polygon.
		super.paintChildren(g);
	}



	private boolean isSelected = false;

	public boolean isSelected()
	{
		return isSelected;
	}

	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
		// Repaint because paint reads this flag to choose between the yellow and gray gradients.
		repaint();
	}

	/**
	 * Object model for this object navigation button
	 */
	private RRObject object = null;

	/**
	 * Return object model, null if unidentified
	 */
	public RRObject getObject()
	{
		return object;
	}

	/**
	 * Set model object, null for no object/unidentified
	 */
	public void setObject(RRObject o)
	{
		// Reference comparison: passing the same object again leaves label, icon and menu
		// untouched.
		if (o == object) return;

		object = o;

		if (o == null)
		{
			// A null object gives a disabled "Unknown" button; the popup menu is not rebuilt.
			jPopupMenuButton.setText("Unknown");
			jPopupMenuButton.setIcon(null);
			jPopupMenuButton.setEnabled(false);
		}
		else
		{
			jPopupMenuButton.setText(o.name().toString());
			// The icons come from the object's type, with a brightened copy shown on rollover.
			jPopupMenuButton.setIcon(new ImageIcon(o.type().icon()));
			jPopupMenuButton.setRolloverIcon(new ImageIcon(Source.getBrighterIcon(o.type().icon())));
			jPopupMenuButton.setEnabled(true);

			// Set popup options based on type
			matchPopupMenuToObjectType();
		}

		// Re-applies the fixed size and polygon at the current width after the label change.
		configureComponent();
	}

	/**
	 * Setup the dropdown menu options based on object type
	 */
	private void matchPopupMenuToObjectType()
	{

		// The menu is rebuilt from scratch on each call; the same Action instances back every
		// rebuild, so enabling an action affects all items made from it.
		jSelectPopupMenu.removeAll();

		jSelectPopupMenu.add( new JMenuItem(actionSelect) );
		jSelectPopupMenu.add( new JMenuItem(actionCenterInMap) );
		
		// Types are compared by identity; only Planet, Nation and City types get the two zoom
		// entries.
		if( object.type()==Planet.TYPE || object.type()==Nation.TYPE || object.type()==City.TYPE )
		{
			jSelectPopupMenu.add( new JMenuItem(actionZoomToNationLevel) );
			jSelectPopupMenu.add( new JMenuItem(actionZoomToCityLevel) );
		}
		
		jSelectPopupMenu.add( new JSeparator() );
		jSelectPopupMenu.add( new JMenuItem( actionOpenObjectViewer ) );
		jSelectPopupMenu.add( new JMenuItem(actionShowFactoids) );
		jSelectPopupMenu.add( new JMenuItem(actionOpenWikipediaPage) );
		jSelectPopupMenu.add( new JSeparator() );

		// Add the relationship types defined by the object's type
		final JMenuItem mi_r = new JMenuItem("Relationships:");
		// The header is a disabled item used as a section label in a smaller font.
		mi_r.setFont( new Font("Lucida Grande",java.awt.Font.PLAIN,10) );
        mi_r.setEnabled(false);
		jSelectPopupMenu.add(mi_r);
		 
		// One entry per relationship class the object's type declares; each class must carry
		// HistoricalMeaning and Relationship.Icon annotations, since getAnnotation returns null
		// when one is absent and value() would then throw.
		for(final Class<? extends Relationship> rclass :object.type().relationships())
		{	
			final Class<? extends Relationship> rclass2 = rclass;
			
			// Add a menu item that selects this object through the relationship
			JMenuItem mi = new JMenuItem();
			mi.setText( rclass.getSimpleName() );
			mi.setToolTipText( rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value() );
			mi.setIcon( new ImageIcon( Source.getIcon( rclass.getAnnotation(Relationship.Icon.class).value())	) );
			mi.setRolloverIcon( new ImageIcon( Source.getBrighterIcon( rclass.getAnnotation(Relationship.Icon.class).value())	) );
			mi.setActionCommand( rclass.getSimpleName() );
			mi.addActionListener( new ActionListener(){
	        	public void actionPerformed(ActionEvent e)
	        	{
	        		// The listener reads the object field at click time, so it selects whatever
	        		// object the button holds then, paired with this entry's relationship class.
	        		SelectionEvent evt = new SelectionEvent(object,rclass2);
	        		for(SelectionListener listener : selectionListeners)
	        			listener.objectSelected(evt);
	        	}
			} );
			jSelectPopupMenu.add(mi);
		}

		jSelectPopupMenu.add(new JSeparator() );
		jSelectPopupMenu.add(new JMenuItem(actionCreateObject) );
		
		// Planet types offer nation and city creation, Nation types only city creation; every type
		// gets the generic object creator.
		if( object.type()==Planet.TYPE )
		{
			jSelectPopupMenu.add(new JMenuItem(actionCreateNation) );
			jSelectPopupMenu.add(new JMenuItem(actionCreateCity) );
		}
		
		if( object.type()==Nation.TYPE )
		{
			jSelectPopupMenu.add(new JMenuItem(actionCreateCity) );			
		}
		
		// Enabled states follow whether the current world is editable at the moment the menu is
		// rebuilt.
		actionCreateObject.setEnabled( Directory.getCurrentWorld().isEditable() );
		actionCreateNation.setEnabled( Directory.getCurrentWorld().isEditable() );
		actionCreateCity.setEnabled( Directory.getCurrentWorld().isEditable() );
	}

	/**
	 * Relationship class that this button represents, null if none
	 */
	private Class<? extends Relationship> rclass = null;

	/**
	 * Recover the relationship type that set the state's value
	 */
	public Class<? extends Relationship> getRelationship()
	{
		return rclass;
	}

	/**
	 * Set the relationship class this button represents
	 * @param rclass Relationship class that defines the relationship that derives this object
	 */
	public void setRelationship(Class<? extends Relationship> rclass)
	{
		this.rclass = rclass;

		// Label and icon switch from the object to the relationship class, with the icon path read
		// from the class's Relationship.Icon annotation.
		jPopupMenuButton.setText(rclass.getSimpleName());
		jPopupMenuButton.setIcon(
				new ImageIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value())));
		jPopupMenuButton.setRolloverIcon(
				new ImageIcon(Source.getBrighterIcon(rclass.getAnnotation(Relationship.Icon.class).value())));
		jPopupMenuButton.setEnabled(true);

		// Reads the object field, so an object must already be set.
		matchPopupMenuToRelationshipClass(rclass);
		
		configureComponent();
	}

	/**
	 * Setup dropdown menu options based on the attached relationship class.
	 */
	private void matchPopupMenuToRelationshipClass(final Class<? extends Relationship> rclass)
	{
		jSelectPopupMenu.removeAll();
		jSelectPopupMenu.add( new JMenuItem(actionCenterInMap) );
		jSelectPopupMenu.add( new JMenuItem(actionOpenObjectViewer) );
		jSelectPopupMenu.add( new JSeparator() );
		
		jSelectPopupMenu.add( new JMenuItem(actionShowFactoids) );
		jSelectPopupMenu.add( new JMenuItem(actionGraphEvents) );
		jSelectPopupMenu.add( new JMenuItem(actionGraphData) );
		jSelectPopupMenu.add( new JSeparator() );
		
		// Add the relationships the state has. Relationships are only current - 
		// they do not account for a state's earlier or later values.
		final JMenuItem mi_r = new JMenuItem("Relationships:");
		mi_r.setFont( new Font("Lucida Grande",java.awt.Font.PLAIN,10) );
        mi_r.setEnabled(false);
		jSelectPopupMenu.add(mi_r);
		
		try
		{
			// The state is taken at the display's current calendar date, so only partners valid on
			// that date are listed; a DataException here jumps to the catch below and leaves one
			// disabled message.
			State s = object.stateOn(
					ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().getCalendarDate() );
			
			if( s.getAggregateRelationship(rclass)!=null )
			{
			}

			// Add the relationship definitions this object has
			if( !s.relationships().byType(rclass).isEmpty() )
			{
				Iterator iterator = s.relationships().byType(rclass).iterator();

				while( iterator.hasNext() )
				{
				    final Relationship r_indiv = (Relationship)iterator.next();
				    try
				    {
				    	// Each related object becomes an entry that selects it directly, with no
				    	// relationship class in the event.
				    	final RRObject o_indiv_final = r_indiv.getOther(object); // make effectively final
				    
				    	JMenuItem mi_indiv = new JMenuItem();
				    	mi_indiv.setText(o_indiv_final.name().toString());
				    	mi_indiv.setIcon( new ImageIcon(o_indiv_final.type().icon()) );
				    	mi_indiv.addActionListener( new ActionListener(){
				    		public void actionPerformed(ActionEvent e)
				    		{
				    			SelectionEvent evt = new SelectionEvent(o_indiv_final);
				    			for(SelectionListener listener : selectionListeners)
				    				listener.objectSelected(evt);
				    		}
				    	} );
				    	jSelectPopupMenu.add(mi_indiv);
				    	
				    	// The count includes the eight fixed components before the partners
				    	// (items, separators and header), so the break comes after the 13th
				    	// partner: 8 + 13 = 21 > 20, then "more..." is added.
				    	if( jSelectPopupMenu.getComponentCount()>20 )
				    	{
				    		JMenuItem mi_more = new JMenuItem("more...");
				    		mi_more.setEnabled(false);
				    		jSelectPopupMenu.add(mi_more);
					    	break;
				    	}
				    }
				    catch(UnresolvedLinkException ex)
				    {
				    	// When the other end cannot be resolved to an object, a disabled entry
				    	// shows its name instead, found by passing object.name() to getOther.
				    	JMenuItem mi_indiv = new JMenuItem(r_indiv.getOther(object.name()).toString());
				    	mi_indiv.setEnabled( false );
				    	jSelectPopupMenu.add(mi_indiv);
				    }
				}
			}
			else // no relationships are currently defined, so leave a message
			{
				JMenuItem mi_none = new JMenuItem();
				// If the relationship allows particular partner types, the message names the first
				// allowed type's plural in lower case and shows its icon.
				if( Relationship.getAllowedObjectTypes(rclass).isEmpty() )
					mi_none.setText("No explicit individual objects");
				else
				{
					// Only the first allowed object type is named
					mi_none.setText("No explicit individual " +
							Relationship.getAllowedObjectTypes(rclass).get(0).pluralName().toLowerCase() );
                    mi_none.setIcon( new ImageIcon( Relationship.getAllowedObjectTypes(rclass).get(0).icon()) );       
				}
				mi_none.setEnabled(false);
				jSelectPopupMenu.add(mi_none);
			}
		}
		catch(DataException e)
		{
			JMenuItem mi_none = new JMenuItem();
			mi_none.setText("No relationships outside this object's current timeline");
			mi_none.setEnabled(false);
			jSelectPopupMenu.add(mi_none);
		}
		
		// The create items are not part of this menu, but their actions' enabled states are still
		// refreshed from the current world.
		actionCreateObject.setEnabled( Directory.getCurrentWorld().isEditable() );
		actionCreateNation.setEnabled( Directory.getCurrentWorld().isEditable() );
		actionCreateCity.setEnabled( Directory.getCurrentWorld().isEditable() );
	}
	
	
	/**
	 * Anonymous object being used to configure the component
	 */
	private AnonymousObjectData ao = null;
	
	/**
	 * Sets an anonymous object as the main definition
	 */
	public void setAnonymousObject(Class<? extends Relationship> rclass, AnonymousObjectData ao)
	{
		// rclass and ao are replaced, but object keeps whatever setObject stored.
		this.rclass = rclass;
		this.ao = ao;
		
		// The type's short name is the default label; a non-null name replaces it with its
		// reference spelling.
		jPopupMenuButton.setText( ao.getType().shortName() );	
		if( ao.getName()!=null )
			jPopupMenuButton.setText( ao.getName().getReferenceSpelling() );
		
		jPopupMenuButton.setIcon( new ImageIcon(ao.getType().icon()) );
		jPopupMenuButton.setRolloverIcon( new ImageIcon(Source.getBrighterIcon(ao.getType().icon())) );
		jPopupMenuButton.setEnabled(true);

		// The popup is left with no entries for an anonymous object.
		jSelectPopupMenu.removeAll();
		
		configureComponent();
	}
	
	
	/**
	 * Listeners to selection events on this object - called when user is wanting
	 * to edit this button model
	 */
	private ArrayList<SelectionListener> selectionListeners = new ArrayList(1);

	/**
	 * Add SelectionListener
	 */
	public synchronized void addSelectionListener(SelectionListener listener)
	{
		selectionListeners.add(listener);
	}

	/**
	 * Remove SelectionListener
	 */
	public synchronized void removeSelectionListener(SelectionListener listener)
	{
		selectionListeners.remove(listener);
	}



	private Action actionOpenObjectViewer = new AbstractAction(
			"Open timeline", 
			new ImageIcon(getClass().getResource(
					"/org/cymetix/manager/palette/iconset1/factoid_import_action.png")) )
	{
		public void actionPerformed(ActionEvent e)
		{
		}
	};

	private ToolButtonAction actionCenterInMap = new ToolButtonAction(
			"Center in map", 
			new ToolIcon("159.png") )
	{
		public void actionPerformed(ActionEvent e)
		{
			// Queues a DisplayPositionAction on the shared DisplayPosition for the object's state
			// at the display's current date.
			DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
			dp.addAction( new DisplayPositionAction( object.stateOn(dp.getCalendarDate()) ) );
		}
	};

	private Action actionSelect = new AbstractAction(
			"Select" )
	{
		public void actionPerformed(ActionEvent e)
		{
			// This event carries only the object, never rclass, unlike a click on the toggle
			// itself.
			SelectionEvent evt = new SelectionEvent(object);
			for(SelectionListener listener : selectionListeners)
				listener.objectSelected(evt);
		}
	};


	private Action actionShowFactoids = new AbstractAction(
			"Show factoids", 
			new ToolIcon("/org/cymetix/manager/palette/iconset1/factoid_import_action.png") )
	{
		public void actionPerformed(ActionEvent e)
		{
		}
	};

	private Action actionGraphEvents = new AbstractAction(
			"Graph events", 
			new ToolIcon("/org/cymetix/manager/palette/iconset1/transaction_unselected.png") )
	{
		public void actionPerformed(ActionEvent e)
		{
			//TODO: Graph this object
		}
	};

	private Action actionGraphData = new AbstractAction(
			"Graph population", 
			new ToolIcon("/org/cymetix/manager/palette/iconset1/graph_unselected.png") )
	{
		public void actionPerformed(ActionEvent e)
		{
			//TODO: Graph this object
		}
	};
	
	private ToolButtonAction actionCreateObject = new ToolButtonAction(
			"Create new object", 
			new ToolIcon("/org/cymetix/manager/palette/iconset1/factoid_unselected.png") )
	{
		public void actionPerformed(ActionEvent e)
		{
			// -Activate the control
			if( ApplicationFrame.getApplicationFrame().getWorldControlLayer().isThereAnEditingBlockingControl() )
			{
				int choice = ApplicationFrame.getApplicationFrame().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor();
				if( choice==2 ) return; // canceled by user
			}
			ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(
					new ObjectCreator() );			
		}
	};

	private ToolButtonAction actionCreateNation = new ToolButtonAction(
			"Create new nation", 
			new ToolIcon("/org/cymetix/manager/palette/iconset1/factoid_unselected.png") )
	{
		public void actionPerformed(ActionEvent e)
		{
			// -Activate the control
			if( ApplicationFrame.getApplicationFrame().getWorldControlLayer().isThereAnEditingBlockingControl() )	
			{
				// Same flow as the generic creator, but the new ObjectCreator is preset to the
				// Nation type.
				int choice = ApplicationFrame.getApplicationFrame().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor();
				if( choice==2 ) return; // canceled by user
			}
			ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(
					new ObjectCreator(Nation.TYPE) );			
		}
	};
	
	private ToolButtonAction actionCreateCity = new ToolButtonAction(
			"Create new city", 
			new ToolIcon("/org/cymetix/manager/palette/iconset1/factoid_unselected.png") )
	{
		public void actionPerformed(ActionEvent e)
		{
			// -Activate the control
			if( ApplicationFrame.getApplicationFrame().getWorldControlLayer().isThereAnEditingBlockingControl() )
			{
				// Same flow again, with the ObjectCreator preset to the City type.
				int choice = ApplicationFrame.getApplicationFrame().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor();
				if( choice==2 ) return; // canceled by user
			}
			ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(
					new ObjectCreator(City.TYPE) );			
		}
	};
	
	private ToolButtonAction actionZoomToCityLevel = new ToolButtonAction(
			"Zoom to city level", 
			new ToolIcon("063.png") )
	{
		public void actionPerformed(ActionEvent e)
		{
			DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
			// Same as the nation zoom, but passes the smaller value 3.0E-6 with the coordinate of
			// the object's state at the display date.
			dp.addAction( new DisplayPositionAction( 
					getObject().stateOn(dp.getCalendarDate()).coordinate(),
					3.0E-6 // 0.000003
					) );
		}
	};

	private ToolButtonAction actionZoomToNationLevel = new ToolButtonAction(
			"Zoom to nation level", 
			new ToolIcon("063.png") )
	{
		public void actionPerformed(ActionEvent e)
		{
			DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
			dp.addAction( new DisplayPositionAction( 
					getObject().stateOn(dp.getCalendarDate()).coordinate(),
					0.0004
					) );
		}
	};
	
	
	private ToolButtonAction actionOpenWikipediaPage = new ToolButtonAction(
			"Open in page in Wikipedia", 
			new ToolIcon("/org/cymetix/manager/resource/collection/wikipedia.png",18)  )
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// The article title is the name's reference spelling with spaces turned into
				// underscores, e.g. "New York" becomes "New_York".
				IOUtilities.loadURLInExternalWebBrowser(
						new URL("http://en.wikipedia.org/wiki/" +
								getObject().name().getReferenceSpelling().replace(' ', '_')) );
			}
			catch(IOException ioe)
			{
				// MalformedURLException is an IOException, so a URL that cannot be built also ends
				// here, in a modal error dialog over this panel.
				javax.swing.JOptionPane.showMessageDialog(ObjectNavigationButton.this, 
						"Could not open the web page:\n" + ioe.getMessage(), 
						"Web Page Error", 
						javax.swing.JOptionPane.ERROR_MESSAGE);
			} 
		}
	};
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JMenuItem jOpenTimelineMenuItem;
	/**
	 * The toggle is the panel's only child and fills its center; everything else is painted around
	 * it.
	 */
	private javax.swing.JToggleButton jPopupMenuButton;
	private javax.swing.JPopupMenu jSelectPopupMenu;
	private javax.swing.JPopupMenu.Separator jSeparator1;
	private javax.swing.JPopupMenu.Separator jSeparator9;
	private javax.swing.JMenuItem jShowAllFactoidsMenuItem;
	// End of variables declaration//GEN-END:variables

}
