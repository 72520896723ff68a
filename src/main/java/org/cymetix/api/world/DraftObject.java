/*
 * Holds the fields of one object while the world is being built, as public fields with no methods;
 * the Optional fields start as Optional.empty(), the two lists start empty, and every other
 * reference stays null until a caller assigns it.
 */
package org.cymetix.api.world;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Optional;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.manager.resource.parse.osm.OSMOverpassResult;

/**
 * Temporary object for the world building process
 *
 */
public class DraftObject {
    public Name name;
    public RRObjectType type;
    public Location location;
    public CalendarDate locationDate;
    public Optional<RRObjectSubType> subtype = Optional.empty();
    public Optional<Pattern3D> structure = Optional.empty();
    public ArrayList<String> other = new ArrayList<String>();
    public ArrayList<Factoid> additionalFactoids = new ArrayList<Factoid>();
    public Optional<CalendarDate> startDate = Optional.empty();
    /**
     * Nothing ties this to startDate, so it can stay null even after startDate holds a value.
     */
    public Citation startDateCitation;
    public Optional<Name> parent = Optional.empty();
    public Citation citation;
    public JsonObject rawResult;
    public OSMOverpassResult.JSONTags tags;
}
