/*
 * Builds the action that opens an object creator in the sidebar, preloaded with whatever the
 * caller set: name, type, subtype, parent, start date, location and structure data, or a whole
 * draft object. Constructors choose the label and icon and seed the name or type, and chained
 * setters add the rest, each returning this. Nothing is built until the action runs. Then build()
 * turns the stored fields into an ObjectCreator, which is either placed in the sidebar directly or
 * handed to an attached listener inside a pane-switch event. Running does nothing while an editor
 * is already open.
 */
package org.cymetix.manager.object.action;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.TypeSuggestor;
import org.cymetix.api.world.DraftObject;
import org.cymetix.manager.object.create.ObjectCreator;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.HyperlinkButton;

public class CreateObjectAction extends AddFactoidAction
{
	
	Name name;
	RRObjectType type;
	RRObjectSubType subtype;
	RRObject parentObject;
	CalendarDate startDate;
	Citation startDate_cite;
	
	public CreateObjectAction()
	{
		// No target object is passed, since the object does not exist yet.
		super(null);
		putValue("Name", "Create new object");
		putValue(SMALL_ICON, FACTOID_ICON);
		
		name = null;
		type = null;
		parentObject = null;
		startDate = null;
		startDate_cite = null;
	}
	
	public CreateObjectAction(String buttonText)
	{
		super(null);
		// Unlike the other constructors, this one sets no icon.
		putValue("Name", buttonText);
		
		name = null;
		type = null;
		parentObject = null;
		startDate = null;
		startDate_cite = null;
	}
	
	public CreateObjectAction(Name name)
	{
		super(null);
		this.name = name;
		putValue("Name", "Create new object named "+name);
		putValue(SMALL_ICON, FACTOID_ICON);
		
		type = null;
		parentObject = null;
		startDate = null;
		startDate_cite = null;
	}
	
	public CreateObjectAction(RRObjectType type)
	{
		super(null);
		this.type = type;
		// type must be non-null because its short name builds the label; a type whose short name
		// is "Building" gives "Create new building".
		putValue("Name", "Create new "+type.shortName().toLowerCase());
		putValue(SMALL_ICON, FACTOID_ICON);
		
		name = null;
		parentObject = null;
		startDate = null;
		startDate_cite = null;
	}
	
	public CreateObjectAction(RRObjectSubType subtype)
	{
		super(null);
		// The type comes from the subtype, so build() creates an object of that type and then
		// applies the subtype.
		this.type = subtype.getType();
		this.subtype = subtype;
		putValue("Name", "Create new "+subtype.shortName().toLowerCase());
		putValue(SMALL_ICON, FACTOID_ICON);
		
		name = null;
		parentObject = null;
		startDate = null;
		startDate_cite = null;
	}
	
	public CreateObjectAction(Name name, RRObjectType type)
	{
		super(null);
		//easy constructor that handles settings for both name and type
		this.name = name;
		this.type = type;
		// Both arguments must be non-null; the label joins the lowercased short name with the
		// name's text, as in "Create new building named X".
		putValue("Name", "Create new "+type.shortName().toLowerCase()+" named "+name);
		putValue(SMALL_ICON, FACTOID_ICON);
		
		parentObject = null;
		startDate = null;
		startDate_cite = null;
	}
	
	public CreateObjectAction(RRObjectType type, String buttonText)
	{
		super(null);
		this.type = type;
		putValue("Name", buttonText);
		// Scales the type icon to 16 pixels high; the width of -1 keeps its aspect ratio.
		putValue(SMALL_ICON, new ImageIcon(type.icon().getScaledInstance(-1, 16, Image.SCALE_SMOOTH)));
		
		name = null;
		parentObject = null;
		startDate = null;
		startDate_cite = null;
	}
	
	public CreateObjectAction(DraftObject draft)
	{
		super(null);
		this.draft = draft;
		// Name and type are copied only for the label, because build() uses the draft itself and
		// ignores every other field.
		this.name = draft.name;
		this.type = draft.type;
		putValue("Name", "Create new "+type.shortName().toLowerCase()+" named "+name);
		putValue(SMALL_ICON, FACTOID_ICON);
		
		parentObject = null;
		startDate = null;
		startDate_cite = null;
	}
	
	//special values for preloading data
	DraftObject draft;
	Location location;
	CalendarDate location_date;
	Citation location_cite;
	List<? extends Location> location_alt;
	public CreateObjectAction location(Location location, CalendarDate date)
	{
		return location(location, date, null);
	}
	
	public CreateObjectAction location(Location location, CalendarDate date, Citation cite)
	{
		// These asserts run only when assertions are enabled; the citation may be null, as the
		// two-argument overload passes.
		assert(location != null);
		assert(date != null);
		this.location = location;
		location_date = date;
		location_cite = cite;
		return this;
	}
	Pattern3D structure;
	List<? extends Pattern3D> structure_alt;
	CalendarDate structure_date;
	Citation structure_cite;
	
	public CreateObjectAction locationAlternatives(List<? extends Location> location_alt)
	{
		// Stored as given and handed to the creator only at build time, so the list is read when
		// the action runs.
		this.location_alt = location_alt;
		return this;
	}
	
	public CreateObjectAction structure(Pattern3D data, CalendarDate date, Citation cite)
	{
		structure = data;
		structure_date = date;
		structure_cite = cite;
		return this;
	}
	
	public CreateObjectAction structureAlternatives(List<? extends Pattern3D> structure_alt)
	{
		this.structure_alt = structure_alt;
		return this;
	}
	
	public CreateObjectAction data(Factoid f)
	{
		return this;
	}
	
	private ObjectCreator build()
	{
		//if draft was included, that includes all other data
		if(draft != null)
		{
			// The draft path returns before any data from the setters is applied.
			return new ObjectCreator(draft, SidebarActions.getSidebar().getDisplayPosition());
		}
		
		// Without a type the creator starts untyped and, unless a name was given, gets no name
		// either.
		ObjectCreator oc = type == null ? new ObjectCreator() : new ObjectCreator(type);
		oc.setDisplayPosition(SidebarActions.getSidebar().getDisplayPosition());
		// A given name wins. With only a type, an anonymous name is generated from the type and
		// the parent, so parent() must be called before the action runs to affect it.
		if(name != null)
		{
			oc.setObjectName(name.toString());
		}
		else if(name == null && type != null)
		{
			//set blank name
			oc.setObjectName(TypeSuggestor.createAnonymousName(type, parentObject));
		}
		
		if(parentObject != null) oc.setParentObject(parentObject);
		
		if(location != null)
		{
			oc.addLocationData(location, location_date, location_cite);
		}
		
		if(location_alt != null)
		{
			oc.addLocationAlternativeData(location_alt);
		}
		
		// Structure data is added only when a pattern is set; its date and citation are passed as
		// stored, including null.
		if(structure != null) oc.addStructureData(structure, structure_date, structure_cite);
		if(structure_alt != null) oc.addStructureAlternativeData(structure_alt);
		
		// Subtype and start date are applied last, after the location and structure data.
		if(subtype != null) oc.setSubType(subtype);
		if(startDate != null) oc.addStartDate(startDate, startDate_cite);
		
		return oc;
	}

	@Override
	public void perform() 
	{
		// Opening is refused while an editor is already open, so a second trigger leaves the open
		// one in place.
		if(SidebarActions.isEditorAlreadyOpen()) return;
		//if event listener, write there instead of immediately setting sidebar pane
		if(editorActionListener != null)
		{
			// With a listener the creator is built only when the supplier runs, so fields changed
			// before then are still picked up; without one it is built and shown at once.
			editorActionListener.actionPerformed(new SidebarEvent.SidebarSwitchPaneEvent(()->
			{
				return build();
			}));
		}
		else
		{
			SidebarActions.getSidebar().setSidebarPane(build());
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Same path as perform(), so a button click and a direct call behave alike.
		if(SidebarActions.isEditorAlreadyOpen()) return;
		if(editorActionListener != null)
		{
			editorActionListener.actionPerformed(new SidebarEvent.SidebarSwitchPaneEvent(()->
			{
				return build();
			}));
		}
		else
		{
			SidebarActions.getSidebar().setSidebarPane(build());
		}
	}
	
	@Override
	public CreateObjectAction addListener(SidebarListener listener)
	{
		editorActionListener = listener;
		return this;
	}
	
	//special configurators
	public CreateObjectAction parent(RRObject parentObject)
	{
		// Also feeds the anonymous name generated in build() when no name is set.
		this.parentObject = parentObject;
		return this;
	}
	
	public CreateObjectAction subtype(RRObjectSubType subtype)
	{
		this.subtype = subtype;
		return this;
	}
	
	public CreateObjectAction startdate(CalendarDate date, Citation cite)
	{
		// The start date is applied only when the date is non-null, and its citation may be null.
		this.startDate = date;
		this.startDate_cite = cite;
		return this;
	}
	
	//creates a button version of this action
	public JButton hyperlink()
	{
		return new HyperlinkButton(this);
	}
}
