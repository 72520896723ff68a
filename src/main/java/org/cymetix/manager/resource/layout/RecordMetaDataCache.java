package org.cymetix.manager.resource.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.util.ParseUtilities;

/**
 * Shared state while importing records. clearForNewRecord resets the per-record maps, dates and
 * location count. It keeps crossRecordData, proposedSubTypes, allNamesFoundSoFar, the current
 * record, cite and datasource.
 */
public class RecordMetaDataCache {

	public static final String USEASOBJECTNAME = "UseAsObjectName";
	public static final String USEASOBJECTTYPE = "UseAsObjectType";

	public static final String LOCATION = "BestLocation";

	public static final String LOCATION_KEY_PREFIX = "LocationKey";

	public RecordMetaDataCache() {
		super();
	}

	/**
	 * Fields build upon one another's values using this map, so when one field
	 * operates, it can "row up" a data value to a field set to operate later on,
	 * like for a SUBURB or CITY field to rise up to the next STATE or NATION field.
	 */
	public final HashMap<String,Object> interFieldData = new HashMap<>();

	/**
	 * Fields build upon one another's values using this map, so when one field
	 * operates, it can "row up" a data value to a field set to operate later on,
	 * like for a SUBURB or CITY field to rise up to the next STATE or NATION field.
	 */
	public final HashMap<String,Object> crossFieldData = new HashMap<>();
	/**
	 * Data cache used by fields to share info across records; it is not cleared
	 * when moving on to a new record.
	 */
	public final HashMap<String,Object> crossRecordData = new HashMap<>();

	/**
	 * TODO there is also a mechanism used in the Field.operationImpl that at the differing
	 * proposeFinalSubType has a hints between field types. How does this interact with this?
	 *
	 * @param subtype	Subtype proposal to disambiguate before instantiating the subtype to pass in
	 * @return	True if the subtype could be added or the proposed type is the same.
	 * 			False if a subtype with the same registry key and a different type is already present.
	 */
	@SuppressWarnings("rawtypes")
	public boolean proposeSubType(RRObjectSubType subtype) {
		// The first proposal for a registry key is kept and never replaced. Types are compared by
		// reference. ConcurrentHashMap rejects a null key, so a null registryKey throws.
		RRObjectSubType prior = proposedSubTypes.putIfAbsent(subtype.registryKey(), subtype);
		return prior == null || prior.getType() == subtype.getType();
	}
	@SuppressWarnings("rawtypes")
	public Map<String,RRObjectSubType> proposedSubTypes() {
		// Returns an unmodifiable snapshot; later proposals do not show up in it.
		return Map.copyOf(proposedSubTypes);
	}

	@SuppressWarnings("rawtypes")
	private final Map<String,RRObjectSubType> proposedSubTypes = new ConcurrentHashMap<>();

	/**
	 * The currently-imported record.
	 */
	public RecordSource currentRecord = null;
	public RecordSource currentRecord() {return currentRecord;}
	public void currentRecord(RecordSource src) {currentRecord=src;}

	/**
	 * Can be sent in from the parent object, used in creating facts. No need to normally set by
	 * field parsers, they can just take what's given.
	 */
	private Citation cite = null;
	public Citation cite() {return cite;}
	public void cite(Citation citation) {cite=citation;}

	/**
	 * Can be sent in from the parent object, used in creating facts. No need to normally set by
	 * field parsers, they can just take what's given.
	 */
	private DataSource datasource = null;
	public DataSource datasource() {return datasource;}
	public void datasource(DataSource source) {datasource=source;}

	/**
	 * Honestly the RR object type and class stuff could be in two separate datacache objects, too...
	 * @return	The {@link RRObjectType} to try to use for a new record.
	 */
	public Optional<RRObjectType> type() {
		// crossRecordData takes precedence over crossFieldData. A Class stored under the key is
		// turned into a type by reading its static TYPE field. Any failure there gives empty.
		if (crossRecordData.get(USEASOBJECTTYPE) instanceof RRObjectType t) {
			return Optional.of(t);
		}
		else if (crossFieldData.get(USEASOBJECTTYPE) instanceof RRObjectType t) {
			return Optional.of(t);
		}
		else {
			return typeAsClass().map((c)->{
				try {return (RRObjectType)c.getField("TYPE").get(null);}
				catch (Exception ex) {return null;}
			});
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public Optional<Class<? extends RRObjectType>> typeAsClass() {
		if (crossRecordData.get(USEASOBJECTTYPE) instanceof RRObjectType t) {
			return Optional.of(t.getClass());
		}
		else if (crossFieldData.get(USEASOBJECTTYPE) instanceof RRObjectType t) {
			return Optional.of(t.getClass());
		}
		else if (crossRecordData.get(USEASOBJECTTYPE) instanceof Class c) {
			return Optional.ofNullable(c);
		}
		else if (crossFieldData.get(USEASOBJECTTYPE) instanceof Class c) {
			return Optional.ofNullable(c);
		}
		return Optional.empty();
	}

	public <T> Optional<T> data(RecordPosition position, Class<T> c) {
		// Positions other than Field are not read yet; they always give empty.
		if (position == null) {return Optional.empty();}
		else if (position instanceof RecordPosition.Field fieldPosition) {
			return data(fieldPosition, c);
		}
		else {
			//TODO add this to this whole function style
			//maybe once it's made multi-input, too?
			System.out.println("TODO: MULTI-INPUT FIELD DIRECTLY ACCESSING DATA IN THE DATA SOURCE!");
			return Optional.empty();
		}
	}

	/**
	 * Requesting that the field fetch data from the data source and return it as a given class.
	 */
	@SuppressWarnings("unchecked")
	public <T> Optional<T> data(RecordPosition.Field position,Class<T> c) {
		if (position == null) {return Optional.empty();}

		try {
			// The key lookup applies only when the field's value is a JSONObject. Otherwise the
			// stored value itself is returned.
			if (position instanceof RecordPosition.JSONKeyFromField jsonPosition
					&& crossFieldData.get(position.fieldName) instanceof JSONObject json) {
				String jsonValue = json.optString(jsonPosition.keyName, null);
				if (jsonValue == null) {return Optional.empty();}
				//TODO support more formats, numeric types
				if (c == Float.class) {
					// A value that does not parse throws NumberFormatException, which the catch
					// turns into empty.
					return Optional.of((T)Float.valueOf(jsonValue));
				}
				else if (c == Double.class) {
					return Optional.of((T)Double.valueOf(jsonValue));
				}
				else {
					return Optional.of((T)jsonValue);
				}
			}
			// The cast is unchecked because of erasure. A wrong type is not caught here and fails
			// where the caller uses the value.
			return Optional.ofNullable((T)crossFieldData.get(position.fieldName));
		}
		catch (Exception ex){return Optional.empty();}
	}

	/**
	 * CAREFUL WITH THIS. THIS IS A SCOPE CREEPING FUNCTION. It exists only for the time
	 * being for setting CalendarDate data on Names, but this usage will hopefully not
	 * exist forever, or at least not only be usable by Names?
	 * @param position
	 * @return
	 */
	public Optional<CalendarDate> date(RecordPosition.Field position) {
		if (position == null) {return Optional.ofNullable(date());}
		else if (position instanceof RecordPosition.JSONKeyFromField jsonPosition
				&& crossFieldData.get(position.fieldName) instanceof JSONObject json) {
			// peek runs only for elements that findFirst pulls, so only the first parsed date is
			// added to the date range.
			return switch(json.opt(jsonPosition.keyName)) {
				case null -> Optional.empty();
				case CalendarDate recordDate -> Optional.of(recordDate);
				case String jsonDate ->
					ParseUtilities.toDateByAnyMeans(json.optString(jsonPosition.keyName))
							.stream().peek(d->this.addDate(d)).findFirst();
				default -> Optional.empty();
			};
		}
		else {return date(position.fieldName);}
	}

	/**
	 * CAREFUL WITH THIS. THIS IS A SCOPE CREEPING FUNCTION. It exists only for the time
	 * being for setting CalendarDate data on Names, but this usage will hopefully not
	 * exist forever, or at least not only be usable by Names?
	 * @param datelabel	The label of the date to return, or null for any CalenarDate, hopefully.
	 */
	public Optional<CalendarDate> date(String datelabel) {
		if (datelabel == null) {return Optional.ofNullable(date());}
		return Optional.ofNullable((CalendarDate)crossFieldData.get(datelabel));
	}

	public CalendarDate date() {
		//I foresee a type of mistake possibiliy arising due to unspecified data labels for dates,
		//so I maybe make some gratuitous danger by looping through the datamap here to look for
		//a CalendarDate regardless of yet-undocumented data flags for "useasdate". This would
		//overall enable a workflow that requires messing with the data layout, though.
		for (Object value:crossFieldData.values()) {
			// HashMap order is unspecified, so with several CalendarDates the one returned is
			// arbitrary.
			if (value instanceof CalendarDate date) {
				//The above can do the before after logic in the method body if needed
				return date;
			}
		}

		// NOW marks "no date recorded yet" and is compared by identity.
		if (earliestDate!=null && earliestDate!=CalendarDate.NOW) {return earliestDate;}
		if (bestDate!=null && bestDate!=CalendarDate.NOW) {return bestDate;}

		return null;
	}
	public CalendarDate dateBest() {return bestDate;}

	public void clearForNewRecord() {
		interFieldData.clear();
		crossFieldData.clear();

		dates.clear();
		// Resets to the NOW sentinel, not null, so addDate replaces each one on the first date of
		// the next record.
		bestDate=CalendarDate.NOW;
		earliestDate=CalendarDate.NOW;
		latestDate=CalendarDate.NOW;
		locations=0;
	}

	public Name name() {
		if (crossRecordData.containsKey(USEASOBJECTNAME)) {
			// The stored value must be a Name, or the cast throws. A key mapped to null returns
			// null.
			return (Name)crossRecordData.get(USEASOBJECTNAME);
		}
		else if (crossFieldData.containsKey(USEASOBJECTNAME)) {
			return (Name)crossFieldData.get(USEASOBJECTNAME);
		}
		else {
			//The latest available one of the available ones?
			Name candidate = null;
			// This gives the last Name in HashMap iteration order, which is not necessarily the
			// most recently added.
			for (Object value:crossFieldData.values()) {if (value instanceof Name name) {candidate = name;}}
			return candidate;
		}
	}

	public final ArrayList<Name> allNamesFoundSoFar = new ArrayList<>();
	private int locations = 0;
	public void addLocation() {locations++;}
	public int getLocationCount() {return locations;}

	private CalendarDate bestDate = CalendarDate.NOW;
	public CalendarDate getBestDate() {return bestDate;}

	private CalendarDate earliestDate = CalendarDate.NOW;
	public CalendarDate getEarliestDate() {return earliestDate;}

	private CalendarDate latestDate = CalendarDate.NOW;
	public CalendarDate getLatestDate() {return latestDate;}

	public CalendarDate getDate(String datename) {return dates.get(datename);}
	public boolean hasDate(String datename) {return dates.containsKey(datename);}
	public boolean containsDate(CalendarDate testDate) {
		// A null date is never contained. A null or NOW bound leaves that side open.
		if (testDate==null) {return false;}
		if (earliestDate!=null && earliestDate!=CalendarDate.NOW && testDate.before(earliestDate)) {return false;}
		else if (latestDate!=null && latestDate!=CalendarDate.NOW && testDate.after(latestDate)) {return false;}
		return true;
	}
	private final HashMap<String,CalendarDate> dates=new HashMap<>();
	//Add this an option to set the "bestDate" according to which one is closest
	public void addDate(CalendarDate date) {
		if (date==null) {return;}
		// Example: adding 1500, then 1400, then 1600 gives earliest 1400 and latest 1600. Best
		// stays 1500, the first date added.
		if (earliestDate==null || date.before(earliestDate) || earliestDate==CalendarDate.NOW) {earliestDate=date;}
		if (latestDate==null || date.after(latestDate) || latestDate == CalendarDate.NOW) {latestDate=date;}
		if (bestDate==null || bestDate == CalendarDate.NOW) {bestDate=date;}
	}
	public void addDate(String datename, CalendarDate date) {
		// A named date also widens the range. removeDate drops only the name, and the range does
		// not shrink.
		addDate(date);
		dates.put(datename,date);
	}
	public void removeDate(String datename) {
		dates.remove(datename);
	}

}
