/*
 * Holds the objects related to an object as a list of RelationshipSynopsis entries, each with a
 * name, type, preface and a start and conclusion year. summarize sorts the entries into those
 * current on a given date and those at other times, and hands each to a Synopsis. toJSON writes
 * every entry in list order. NOYEAR marks an open end of a span.
 */
package org.cymetix.api.data.view;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Name;

/**
 * A view listing the objects related to an object, with the years of each relationship.
 */
public class RelatedObjectList extends RRDataView implements Serializable, Iterable<RelatedObjectList.RelationshipSynopsis> {
	
	/**
	 * Each constructor gives this field its own ArrayList, so later changes to the caller's list
	 * do not alter this view.
	 */
	private ArrayList<RelationshipSynopsis> relationships = null;
	
	public RelatedObjectList() {
		relationships = new ArrayList<>(0);
	}
	
	public RelatedObjectList(List<RelationshipSynopsis> relatedObjects) {
		relationships = new ArrayList<>(relatedObjects);
	}
	
	@Override
	public void summarize(Synopsis synopsis, CalendarDate relativeToDate) {
		// With no date, every entry counts as current. Otherwise entries whose span covers the
		// date go to addObject, and the rest go to addObjectAtOtherTime.
		for(RelationshipSynopsis r : this) {
			if(relativeToDate == null)
				synopsis.addObject(r.objectname);
			else if(r.isOnDate(relativeToDate))
				synopsis.addObject(r.objectname);
			else
				synopsis.addObjectAtOtherTime(r.objectname);
		}
	}
	
	@Override
	public JsonObjectBuilder toJSON() {
		JsonObjectBuilder json = Json.createObjectBuilder();
		JsonArrayBuilder json_relationships = Json.createArrayBuilder();
		for(RelationshipSynopsis r : relationships) {
			json_relationships.add(r.toJSON());
		}
		json.add("relationships", json_relationships);
		return json;
	}

	@Override
	public Iterator<RelationshipSynopsis> iterator() {
		return relationships.iterator();
	}
	
	public int size() {
		return relationships.size();
	}
	
	public static class RelationshipSynopsis implements Serializable {
		
		public String preface;
		
		public Name objectname;
		
		public String objecttype;
		
		public int startyear;
		
		public int conclusionyear;
		
		/**
		 * Marks a start or conclusion year that is unknown or still ongoing.
		 */
		public static final int NOYEAR = Integer.MAX_VALUE;
		
		public RelationshipSynopsis() {}
		
		public RelationshipSynopsis(Name n, String type, int start, int conclusion) {
			preface = "";
			objectname = n;
			objecttype = type;
			startyear = start;
			conclusionyear = conclusion;
			// A conclusion year later than the current year of CalendarDate.NOW is treated as
			// ongoing and stored as NOYEAR.
			if(conclusionyear > CalendarDate.NOW.year())
				conclusionyear = NOYEAR;			
		}
		
		public RelationshipSynopsis(Name n, String type, CalendarDate start, CalendarDate conclusion) {
			preface = "";
			objectname = n;
			objecttype = type;
			// A null date leaves that end of the span open as NOYEAR.
			startyear = start == null ? NOYEAR : start.year();
			conclusionyear = conclusion == null ? NOYEAR : conclusion.year();
			if(conclusionyear > CalendarDate.NOW.year())
				conclusionyear = NOYEAR;			
		}
		
		public RelationshipSynopsis(Name n, String type, String preface, CalendarDate start, CalendarDate conclusion) {
			// A null preface becomes an empty string, so toJSON always has a string to add.
			this.preface = preface == null ? "" : preface;
			objectname = n;
			objecttype = type;
			startyear = start == null ? NOYEAR : start.year();
			conclusionyear = conclusion == null ? NOYEAR : conclusion.year();
			if(conclusionyear > CalendarDate.NOW.year())
				conclusionyear = NOYEAR;	
		}
		
		/**
		 * Matches on whole years, and both bounds are inclusive. For example, with a start of 10
		 * and a conclusion of 20, year 20 matches through the equality test, and year 15 matches
		 * only if after(10) and before(20) both hold. A NOYEAR bound leaves that side unbounded,
		 * and a null date never matches.
		 */
		public boolean isOnDate(CalendarDate testDate) {
			if(testDate == null)
				return false;
			if(startyear == NOYEAR && conclusionyear == NOYEAR)
				return true;
			if(startyear == NOYEAR)
				return (testDate.before(conclusionyear) || testDate.year() == conclusionyear);
			if(conclusionyear == NOYEAR)
				return (testDate.after(startyear) || testDate.year() == startyear);
			if(testDate.year() == startyear || testDate.year() == conclusionyear)
				return true;
			return testDate.after(startyear) && testDate.before(conclusionyear);
		}
		
		public JsonObjectBuilder toJSON() {
			JsonObjectBuilder json = Json.createObjectBuilder();
			json.add("preface", preface);
			json.add("objectname", objectname.getReferenceSpelling());
			json.add("objecttype", objecttype);
			json.add("startyear", startyear);
			json.add("conclusionyear", conclusionyear);
			return json;
		}
		
	}
	
}
