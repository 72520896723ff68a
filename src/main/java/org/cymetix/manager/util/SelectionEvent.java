/*
 * Carries what a user picked to SelectionListeners: an object, optionally one of its states or a
 * relationship type, the kind of gesture, and where it happened as a screen point and a
 * coordinate. Constructors given no source use the string "None" as the event source. The at(...)
 * methods fill in the location afterwards and return the same event, so they can be chained onto a
 * constructor.
 */
package org.cymetix.manager.util;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.Relationship;

public class SelectionEvent
extends EventObject
{

	public RRObject object = null;
	public State state = null;
	public Class<? extends Relationship> relationshiptype = null;
	/**
	 * Defaults to SELECT; among the constructors, only those taking a type and the menu
	 * constructor change it.
	 */
	public SelectionType type = SelectionType.SELECT;
	public Point point = null;
	public Coordinate coordinate = null;

	public static enum SelectionType {
		HOVER, SELECT, OPEN, MENU;

		/**
		 * Any button other than the primary one gives MENU, a double click
		 * gives OPEN, anything else gives SELECT.
		 */
		public static SelectionType forMouseEvent(MouseEvent e) {
			if ( e.getButton() != MouseEvent.BUTTON1 )
				return MENU;
			if ( e.getClickCount() >= 2 )
				return SelectionType.OPEN;
			return SelectionType.SELECT;
		}
	}//end SelectionType

	public SelectionEvent() {
		super("None");
	}

	public SelectionEvent(Object source, RRObject objectSelected) {
		super(source);
		object = objectSelected;
	}

	public SelectionEvent(Object source, RRObject objectSelected, SelectionType t) {
		super(source);
		object = objectSelected;
		type = t;
	}

	public SelectionEvent(RRObject objectSelected) {
		super("None");
		object = objectSelected;
	}

	public SelectionEvent(RRObject objectSelected, SelectionType t) {
		super("None");
		object = objectSelected;
		type = t;
	}

	public SelectionEvent(RRObject objectSelected, Class<? extends Relationship> relationshipSelected) {
		super("None");
		object = objectSelected;
		relationshiptype = relationshipSelected;
	}

	public SelectionEvent(State objectStateSelected) {
		super("None");
		// The object comes from the state itself, so it is whatever objectStateSelected.object()
		// returns at construction.
		object = objectStateSelected.object();
		state = objectStateSelected;
	}

	public SelectionEvent(List<RRObject> candidateObjectsForMenu, Point p, Coordinate c) {
		// The candidate list becomes the event source, so listeners read it back through
		// getSource(); object stays null here.
		super(candidateObjectsForMenu);
		type = SelectionType.MENU;
		point = p;
		coordinate = c;
	}

	public SelectionEvent(String name, Coordinate c) {
		super(name);
		coordinate = c;
	}

	public SelectionEvent at(Point p) {
		point = p;
		return this;
	}

	public SelectionEvent at(Coordinate c) {
		coordinate = c;
		return this;
	}

	public SelectionEvent at(Point p, Coordinate c) {
		point = p;
		coordinate = c;
		return this;
	}

}
