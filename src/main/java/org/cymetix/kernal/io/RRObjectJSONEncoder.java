/*
 * Turns a simulation object, its state timeline and its events into jakarta.json builders. The
 * object method writes identity and metadata, then walks the timeline with a navigator and adds a
 * location, appearance, inscription and events for each state. Movement encoding uses the same
 * navigator and advances it to merge the states of one day into a single path, so the outer loop
 * resumes after those states. The smaller encoders for coordinates, patterns, templates and
 * architecture are public and can be reused on their own. Most failures are caught and printed or
 * ignored, so callers still get partial output.
 */
package org.cymetix.kernal.io;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateAnnotation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.element3d.Architecture;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.Volume;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipUtility;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.handler.Becomes;
import org.cymetix.kernal.engine.tools.AnalysisAssistant;
import org.cymetix.kernal.engine.tools.AppearanceAssistant;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.kernal.engine.tools.InjectorAssistant;
import org.cymetix.kernal.util.JsonUtilities;
import org.cymetix.manager.object.view.list.MicroFactoidListItem;
import org.cymetix.manager.resource.type.EpiDoc;
import org.cymetix.model.demography.Crowd;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.PopulationData;
import org.cymetix.model.demography.Queue;
import org.cymetix.model.demography.physique.PhysiqueData;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.relationship.UnitsData;
import org.cymetix.model.organization.military.relationship.UnitsHandler;
import org.cymetix.model.technology.goods.TentGroup;
import org.cymetix.model.technology.goods.TentLine;
import org.cymetix.model.technology.knowledge.relationship.InscriptionData;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Artillery;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.route.relationship.ChannelData;
import org.cymetix.model.world.route.relationship.RouteData;
import org.cymetix.model.world.route.relationship.SurfaceData;
import org.cymetix.model.world.route.relationship.TrackData;
import org.cymetix.model.world.structure.BlockOfBuildings;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.LineOfBuildings;
import org.cymetix.model.world.structure.relationship.StructureArrangementData;
import org.cymetix.model.world.structure.relationship.StructureData;
import org.cymetix.model.world.structure.relationship.StructureRenderResolver;
import org.cymetix.model.world.structure.relationship.WallStructureData;

/**
 * Has no fields; every method is static, so nothing is shared between calls.
 */
public class RRObjectJSONEncoder {

  /**
   * Builds the full object record: name, type and subtype, then metadata, then a "states" array
   * and an optional zoom threshold. Any exception inside the state walk is caught below, so the
   * returned builder may hold the metadata but no "states" key.
   */
  public static JsonObjectBuilder toJSON(RRObject o, List<String> anonymousObjectAccumulator)
      throws IOException, JSONException {

    AnalysisAssistant.ifNameIs("debug me").printSynopsis(o);

    JsonObjectBuilder json_o = Json.createObjectBuilder();

    // Double quotes in the reference spelling become spaces, so each one is replaced rather than
    // removed.
    json_o.add("name", o.name().getReferenceSpelling().replace('"', ' '));
    json_o.add("type", o.type().shortName());
    // A missing subtype is written as an empty string, so the key is present on every record.
    json_o.add("subtype", (o.subtype() == null) ? "" : o.subtype().shortName());

    encodeMetaData(json_o, o);

    try {

      JsonArrayBuilder json_states = Json.createArrayBuilder();

      double maxarea = 0;
      // Holds the longest route length in meters seen in any emitted state; only this value feeds
      // the zoom threshold after the loop.
      double maxlength = 0;

      o.name().getRandomizer();

      StateTimelineNavigator navigator = o.timeline().navigator();
      // The navigator is advanced here and may also be advanced inside encodeMovement, so a state
      // consumed there is not visited again by this loop.
      while (navigator.isNotBeyondFinalState()) {

        State s = navigator.getCurrentState();

        // Fully interpolated states are skipped. The navigator must advance before continue, or
        // the loop would stay on the same state forever.
        if (s.fidelity() == Fidelity.FULLY_INTERPOLATED) {
          navigator.advanceCurrentState();
          continue;
        }

        JsonObjectBuilder json_s = Json.createObjectBuilder();

        json_s.add("date", s.date().toString());

        boolean json_s_hasData = false;

        // A location is encoded only when it is not interpolated. The flag is set even when the
        // default case writes nothing, so such a state is still kept.
        if (s.location() != null && s.location().fidelity() != Fidelity.FULLY_INTERPOLATED) {
          switch (s.location()) {
            case TerritoryData territoryData -> {
              json_s.add("territory", encodeTerritory(territoryData));
              maxarea = Math.max(maxarea, territoryData.area());
            }
            case RouteData routeData -> {
              json_s.add("route", encodeRoute(routeData));
              maxlength = Math.max(maxlength, routeData.route().getLengthInMeters());
            }
            case LocationData locationData -> encodeLocation(json_s, locationData);
            // May consume later states of the same day from the navigator.
            case MovementData movementData -> encodeMovement(json_s, movementData, navigator);
            default -> {

            }
          }
          json_s_hasData = true;
        }

        Appearance a = s.appearance();
        // The bypass needs both an arrangement or 3D pattern appearance and either UnitsData or
        // one of the listed types. So a fully interpolated Building arrangement is still written,
        // while the same appearance on a Person is skipped.
        boolean includeAppearanceAnyway = ((a instanceof Appearance.HasPattern3DData)
            || (a instanceof Appearance.HasArrangementData));
        List<RRObjectType> typesToIncludeAppearanceAnyway = List.of(Infantry.TYPE, Archer.TYPE,
            Army.TYPE, Artillery.TYPE, Crowd.TYPE, Queue.TYPE, TentGroup.TYPE, TentLine.TYPE,
            Building.TYPE, BlockOfBuildings.TYPE, LineOfBuildings.TYPE);
        includeAppearanceAnyway = includeAppearanceAnyway && ((a instanceof UnitsData)
            || typesToIncludeAppearanceAnyway.contains(o.type()));

        if (a != null && (a.fidelity() != Fidelity.FULLY_INTERPOLATED
            || includeAppearanceAnyway)) {
          // Java checks cases in order, so StructureArrangementData is handled by its own case
          // before the generic HasArrangementData case can take it.
          switch (a) {
            case PopulationData d -> {
              json_s.add("appearanceclass", PopulationData.class.getSimpleName());
              json_s.add("population", d.population());
            }
            case UnitsData d -> {

              // Runs before strength, deployment and templates are read from d.
              UnitsHandler.inferTemplates(s, d);

              json_s.add("appearanceclass", UnitsData.class.getSimpleName());
              json_s.add("strength", d.getCountOfObjects());

              // get the deployment pattern and resort to default if not explicitly
              // defined
              Pattern3D p3d = d.deployment();
              // With no explicit deployment, the default from the asset catalog for the object's
              // external conditions is used. If that is also absent, the "deployment" key is
              // omitted.
              if (p3d == null) {
                p3d = AssetCatalog.getDefault(
                    AppearanceAssistant.determineExternalConditions(o, s, d)).orElse(null);
              }
              if (p3d != null) {
                json_s.add("deployment", encodePattern3D(p3d));
              }

              encodeMemberTemplates(json_s, d.templates());
            }
            case StructureArrangementData d -> {
              encodeArrangement(json_s, d);
              if (d.condition() != null) {
                json_s.add("condition", d.condition().toString().toLowerCase());
              }
              // Passing true makes the blank fallback use the arrangement resolver rather than the
              // single-structure one.
              encodeArchitecture(json_s, o, s, d, d.architecture(), true);
            }
            case Appearance.HasArrangementData d -> encodeArrangement(json_s, d);
            case StructureData d -> {
              json_s.add("appearanceclass", StructureData.class.getSimpleName());
              // A NaN dimension is written as -1, because JSON has no NaN. The width and height
              // fields below use the same rule.
              json_s.add("height", Double.isNaN(d.height()) ? -1 : d.height());
              json_s.add("condition", d.condition().toString().toLowerCase());
              encodeArchitecture(json_s, o, s, d, d.architecture(), false);
              if (d.footprint() != null) {
                json_s.add("footprint", encodePattern3D(d.footprint()));
              }
              if (d.mass() != null) {
                json_s.add("mass", encodePattern3D(d.mass()));
              }
              if (d.model() != null) {
                json_s.add("model", encodePattern3D(d.model()));
              }
            }
            case ChannelData d -> {
              json_s.add("appearanceclass", ChannelData.class.getSimpleName());
              json_s.add("width", Double.isNaN(d.width()) ? -1 : d.width());
              json_s.add("condition", d.condition().toString().toLowerCase());
            }
            case SurfaceData d -> {
              json_s.add("appearanceclass", SurfaceData.class.getSimpleName());
              json_s.add("width", Double.isNaN(d.width()) ? -1 : d.width());
              json_s.add("condition", d.condition().toString().toLowerCase());
            }
            case TrackData d -> {
              json_s.add("appearanceclass", TrackData.class.getSimpleName());
              json_s.add("width", Double.isNaN(d.width()) ? -1 : d.width());
              json_s.add("condition", d.condition().toString().toLowerCase());
              json_s.add("elevation", d.elevation().toString().toLowerCase());
            }
            case WallStructureData d -> {
              json_s.add("appearanceclass", WallStructureData.class.getSimpleName());
              json_s.add("width", Double.isNaN(d.width()) ? -1 : d.width());
              json_s.add("height", Double.isNaN(d.height()) ? -1 : d.height());
              json_s.add("condition", d.condition().toString().toLowerCase());
              // The material is omitted when it is null or Unspecified.
              if (d.material() != null && d.material() != Material.Unspecified) {
                json_s.add("material", d.material().name());
              }
            }
            case PhysiqueData d -> {
              json_s.add("appearanceclass", PhysiqueData.class.getSimpleName());
              json_s.add("gender", d.gender().toString().toLowerCase());
              if (d.body() != null) {
                json_s.add("body", encodePattern3D(d.body()));
              }
            }
            default -> {

            }
          }
          json_s_hasData = true;
        }

        // The inscription is added only when its text is non-null. It does not set json_s_hasData,
        // so a state whose only content is an inscription is dropped at the check below.
        s.relationshipWhich(InscriptionData.class)
          .filter(id -> id.text() != null)
          .ifPresent(id -> json_s.add("inscription", encodeInscription(id)));

        if (!s.events().isEmpty()) {
          try {
            JsonArrayBuilder json_e = Json.createArrayBuilder();
            RREvent e_first = null;
            // Each event is compared only with the first event's class name. For example, [Battle,
            // Siege, Battle, Siege] yields Battle, Siege, Siege: the second Battle matches the
            // first event, but the second Siege does not.
            for (RREvent e : s.events()) {
              if (e_first == null) {
                e_first = e;
              } else if (e.getClass().getSimpleName().equals(e_first.getClass().getSimpleName())) {
                continue;
              }
              json_e.add(createEventText(e, o));
            }
            json_s.add("events", json_e);
            json_s_hasData = true;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // A state that gained nothing beyond its date is not added to the array.
        if (json_s_hasData) {
          json_states.add(json_s);
        }

        navigator.advanceCurrentState();

      }

      json_o.add("states", json_states);

      // Thresholds step down by one per factor of ten in route length, using strict comparisons.
      // For example, 250_000 m gives 6, and exactly 1_000_000 m also gives 6. The key is absent
      // when no route was seen.
      if (maxlength > 0) {
        if (maxlength > 1_000_000) {
          json_o.add("zoomthreshold", 5);
        } else if (maxlength > 100_000) {
          json_o.add("zoomthreshold", 6);
        } else if (maxlength > 10_000) {
          json_o.add("zoomthreshold", 7);
        } else if (maxlength > 1_000) {
          json_o.add("zoomthreshold", 8);
        } else {
          json_o.add("zoomthreshold", 9);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return json_o;

  }

  /**
   * Encodes a single event with a fixed zoom threshold of 10. Its location is the coordinate of
   * the first object's state on the event date.
   */
  public static JsonObjectBuilder toJSON(RREvent ev) {

    JsonObjectBuilder json = Json.createObjectBuilder();

    String eventText;
    if (ev.getName() != null) {
      eventText = ev.getName().getReferenceSpelling();
    } else {
      eventText = RREvent.fromCamelCase(ev.getClass());
    }
    json.add("name", eventText);
    json.add("class", ev.getClass().getSimpleName());
    json.add("date", ev.getDate().toString());
    json.add("location", fromCoordinate(ev.getObject1().stateOn(ev.getDate()).coordinate()));
    json.add("zoomthreshold", 10);

    try {
      // If the event has no name, this call throws, and the catch writes an empty "altname".
      if (ev.getName().hasOtherSpellings()) {
        String alt = "";
        for (String altname : ev.getName().getOtherSpellings()) {
          // Removes the literal fragment shown, then turns any remaining double quotes into
          // spaces.
          String altname_clean = altname.replace("\" class=\"mw-redirect", "").replace("\"", " ");
          alt += altname_clean + ",";
        }
        // Strips the trailing separator, so spellings ["A", "B"] become "A,B,", and then "A,B".
        if (alt.endsWith(",")) {
          alt = alt.substring(0, alt.length() - 1);
        }
        json.add("altname", alt);
      } else {
        json.add("altname", "");
      }
    } catch (Exception e) {
      json.add("altname", "");
    }

    return json;

  }

  /**
   * Lists the object's factoids that are neither voided nor errors, each as a MicroFactoidListItem
   * built from a Proposal for the current agent.
   */
  public static JsonArrayBuilder createFactoidList(RRObject object) {

    JsonArrayBuilder json_e = Json.createArrayBuilder();

    try {
      for (Factoid f : Directory.getCurrentWorld().factoidDatabase().getByObject(object.name())) {
        if (!f.isVoided && !f.isError) {
          try {
            Proposal p = new Proposal(object, f, Directory.getCurrentAgent());
            json_e.add(new MicroFactoidListItem(p, null).toJSON());
          } catch (ProposalException e) {
          } catch (Exception ex) {
            System.out.println("Problem generating MicroFactoidListItem for ["
                + object.name().getReferenceSpelling() + "] "
                + f.date + " " + f.content);
            ex.printStackTrace();
            json_e.add(new MicroFactoidListItem(f, object, null).toJSON());
          }
        }
      }
    } catch (ConcurrentModificationException e) {
    } catch (FactoidDatabase.FactoidDatabaseException fde) {
      fde.printStackTrace();
    }

    return json_e;
  }

  /**
   * Builds a one-line event label from the display spelling, or from the class name when the event
   * has no name. A role is added for Becomes events, and other parties are appended in the form
   * "<preposition> [Name:type]".
   */
  private static String createEventText(RREvent ev, RRObject mainObject) {

    String eventText;
    if (ev.getName() != null) {
      eventText = ev.getName().getDisplaySpelling();
    } else {
      eventText = RREvent.fromCamelCase(ev.getClass());
    }

    if (ev instanceof Becomes) {
      Class<? extends Relationship> role = ((Becomes) ev).role();
      if (role != null) {
        // Compares TYPE constants by identity. For Person or City the lower-cased role name
        // follows the text; for any other type the role name, unchanged, is put in front.
        boolean roleShownAfter = ((mainObject.type() == Person.TYPE)
            || (mainObject.type() == City.TYPE));
        if (roleShownAfter) {
          eventText += " " + role.getSimpleName().toLowerCase();
        } else {
          eventText = role.getSimpleName() + " " + eventText;
        }
      }
    }

    // When the main object takes part, only the other party is appended. Otherwise, events with
    // other parties get both object names.
    if (ev.hasObject(mainObject)) {
      Name other = ev.getOtherObjectName(mainObject.name());
      if (other != null) {
        eventText += " " + ev.getPreposition(other) + " ["
            + other.getReferenceSpelling();
        // The ":type" suffix appears only when the other object resolves to an instance; otherwise
        // only its name is shown inside the brackets.
        if (ev.getOtherObject(mainObject) != null) {
          eventText += ":" + ev.getOtherObject(mainObject).type();
        }
        eventText += "]";
      }
    } else if (ev instanceof RREvent.HasOtherParties) {
      Name n1 = ev.getObject1Name();
      if (n1 != null) {
        eventText += " " + ev.getPreposition(n1) + " ["
            + n1.getReferenceSpelling();
        if (ev.getObject1() != null) {
          eventText += ":" + ev.getObject1().type();
        }
        eventText += "]";
      }
      Name n2 = ev.getObject2Name();
      if (n2 != null) {
        eventText += " " + ev.getPreposition(n2) + " ["
            + n2.getReferenceSpelling();
        if (ev.getObject2() != null) {
          eventText += ":" + ev.getObject2().type();
        }
        eventText += "]";
      }
    }

    return eventText;
  }

  /**
   * Adds the object-level fields. Most steps have their own try, so one failure drops or defaults
   * only its own keys.
   */
  private static void encodeMetaData(JsonObjectBuilder json_o, RRObject o) throws JSONException {

    try {
      // A null color adds no key, but an exception writes black instead.
      Color c = AppearanceAssistant.determineColor(o);
      if (c != null) {
        json_o.add("color", c.toHex());
      }
    } catch (Exception e) {
      json_o.add("color", "#000000");
    }

    // Estimating the duration first lets the year fields below use dates that would otherwise be
    // missing.
    if ((o.timeline().getEarliestDate() == null) || (o.timeline().getLatestDate() == null)) {
      InjectorAssistant.estimateObjectDuration(o);
    }

    try {
      json_o.add("startyear", o.timeline().getEarliestDate().getYear());
    } catch (Exception e) {
      // If a date is still null after estimation, getYear throws and these fallback years are
      // written.
      json_o.add("startyear", -10_000_000_000d);
    }
    try {
      json_o.add("endyear", o.timeline().getLatestDate().getYear());
    } catch (Exception e) {
      json_o.add("endyear", 100_000);
    }

    json_o.add("factoidcount", Directory.getCurrentWorld().factoidDatabase().getCountByObject(o.name()));
    try {
      json_o.add("eventcount", o.timeline().createEventTimeline(null).getEventCount());
    } catch (Exception e) {
      json_o.add("eventcount", 0);
    }

    try {
      if (o.name().hasOtherSpellings()) {
        JsonObjectBuilder json_altnames = Json.createObjectBuilder();
        // Maps each alternative spelling to its display rule as text. The event encoder, by
        // contrast, writes "altname" as one comma-separated string.
        for (Map.Entry<String, Name.DisplayRule> other :
            o.name().getOtherSpellingsByRule()) {
          json_altnames.add(other.getKey(), other.getValue().toString());
        }
        json_o.add("altname", json_altnames);
      }
    } catch (Exception e) {
    }

    try {
      int count = 0;
      JsonArrayBuilder json_related = Json.createArrayBuilder();
      for (Name n_related : RelationshipUtility.getAllRelatedObjectsAcrossAllStates(o)) {
        json_related.add(n_related.getReferenceSpelling().replace('"', ' '));
        count++;
      }
      // "related" is written only when at least one related name exists.
      if (count > 0) {
        json_o.add("related", json_related);
      }
    } catch (Exception e) {
    }

    try {
      CoordinateBounds b;
      // Types that allow no location relationship take their extent from the objects related to
      // them, not from their own locations.
      if (o.type().getAllowedLocationRelationshipClass() == null) {
        b = GeographicAssistant.determineWidestGeographicExtentOfRelatedObjects(o);
      } else {
        b = GeographicAssistant.determineWidestGeographicExtent(o);
      }

      // The bounds are converted from radians to degrees. The int cast truncates toward zero: -0.5
      // rad is about -28.6479 degrees, which becomes -28 here and -28.647888f in the exact fields.
      // If computing the bounds throws, none of the eight keys are written.
      json_o.add("longitude_westernmost", (int)Math.toDegrees(b.westLongitude));
      json_o.add("longitude_easternmost", (int)Math.toDegrees(b.eastLongitude));
      json_o.add("latitude_northernmost", (int)Math.toDegrees(b.northLatitude));
      json_o.add("latitude_southernmost", (int)Math.toDegrees(b.southLatitude));

      json_o.add("longitude_westernmost_exact", (float)Math.toDegrees(b.westLongitude));
      json_o.add("longitude_easternmost_exact", (float)Math.toDegrees(b.eastLongitude));
      json_o.add("latitude_northernmost_exact", (float)Math.toDegrees(b.northLatitude));
      json_o.add("latitude_southernmost_exact", (float)Math.toDegrees(b.southLatitude));

    } catch (Exception e) {
    }

  }

  /**
   * Produces an array of regions, where each region is an array of border coordinates.
   */
  private static JsonArrayBuilder encodeTerritory(TerritoryData d) throws JSONException {
    JsonArrayBuilder json_td = Json.createArrayBuilder();
    for (Region region : d.regions()) {
      JsonArrayBuilder json_region = Json.createArrayBuilder();
      for (Coordinate c : region.getBorderAsCoordinates()) {
        json_region.add(fromCoordinate(c));
      }
      json_td.add(json_region);
    }
    return json_td;
  }

  /**
   * Produces a flat array of path coordinates.
   */
  private static JsonArrayBuilder encodeRoute(RouteData d) throws JSONException {
    JsonArrayBuilder json_rd = Json.createArrayBuilder();
    for (Coordinate c : d.route().getPathAsCoordinates()) {
      json_rd.add(fromCoordinate(c));
    }
    return json_rd;
  }

  private static void encodeLocation(JsonObjectBuilder json_s, LocationData ld)
      throws JSONException {
    json_s.add("location", fromCoordinate(ld.location()));
  }

  /**
   * A state that is moving, starting, stopping or pausing becomes a "movement" path with a
   * velocity label; any other state is written as a plain "location".
   */
  private static void encodeMovement(JsonObjectBuilder json_s, MovementData md,
      StateTimelineNavigator navigator) throws JSONException {

    Coordinate c = md.location();

    if ((md.velocity() == CoordinateVector.MOVING)
        || (md.acceleration() == CoordinateVector.STARTING)
        || (md.acceleration() == CoordinateVector.STOPPING)
        || (md.acceleration() == CoordinateVector.PAUSING)) {

      JsonArrayBuilder json_md = Json.createArrayBuilder();
      json_md.add(fromCoordinate(c));

      String velocity = "MOVING";
      if (md.acceleration() == CoordinateVector.STARTING) {
        velocity = "STARTING";
      }
      if (md.acceleration() == CoordinateVector.STOPPING) {
        velocity = "STOPPING";
      }
      if (md.acceleration() == CoordinateVector.PAUSING) {
        velocity = "PAUSING";
      }

      // Later states on the same day are pulled in here. When this returns, the navigator sits on
      // the last one consumed, and the caller's advance moves past it.
      if (navigator.isSubsequentOnSameDay()) {

        boolean isMotionStartingInMorning = (md.acceleration() == CoordinateVector.STARTING);
        boolean isMotionEndingInEvening = false;

        while (navigator.isSubsequentOnSameDay()) {
          navigator.advanceCurrentState();

          MovementData md1 = navigator.getCurrentState().location(MovementData.class);
          json_md.add(fromCoordinate(md1.location()));

          // This is overwritten on each pass, so only the last state of the day decides whether
          // motion ends that evening.
          isMotionEndingInEvening = (md1.acceleration() == CoordinateVector.STOPPING)
              || (md1.acceleration() == CoordinateVector.STOPPED)
              || (md1.velocity() == CoordinateVector.STOPPED);
        }

        // The label is recomputed from the day's start and end, which replaces any earlier PAUSING
        // or STOPPING. For example, STARTING in the first state and STOPPED in the last gives
        // ONEDAYMOTION.
        if (isMotionStartingInMorning && isMotionEndingInEvening) {
          velocity = "ONEDAYMOTION";
        } else if (isMotionStartingInMorning) {
          velocity = "STARTING";
        } else if (isMotionEndingInEvening) {
          velocity = "STOPPING";
        } else {
          velocity = "MOVING";
        }
      }

      json_s.add("movement", json_md);
      json_s.add("movement_velocity", velocity);
    } else {
      json_s.add("location", fromCoordinate(c));
    }
  }

  /**
   * Rounds latitude and longitude to seven decimals and then divides by a float, so the stored
   * value has float precision. An annotated coordinate gains a third "type=data" element, but only
   * when both parts are non-null.
   */
  public static JsonArrayBuilder fromCoordinate(Coordinate c) {
    JsonArrayBuilder json = Json
        .createArrayBuilder()
        .add(Math.round(c.latitude * 10_000_000) / 10_000_000f)
        .add(Math.round(c.longitude * 10_000_000) / 10_000_000f);
    if (c instanceof CoordinateAnnotation annotation) {
      if (annotation.getAnnotationType() != null
          && (annotation.getAnnotationDataAsString() != null)) {
        json.add(annotation.getAnnotationType() + "=" + annotation.getAnnotationDataAsString());
      }
    }
    return json;
  }

  /**
   * Returns null for a null pattern. Callers in this class check for null before adding the
   * result.
   */
  public static JsonArrayBuilder encodePattern3D(Pattern3D p3d) {
    if (p3d == null) {
      return null;
    }
    JsonArrayBuilder json_structure = Json.createArrayBuilder();
    for (Element3D e : p3d.getElements()) {
      json_structure.add(encodeElement3D(e));
    }
    return json_structure;
  }

  /**
   * "appearanceclass" comes from the runtime class, so each implementation reports its own simple
   * name.
   */
  private static void encodeArrangement(JsonObjectBuilder json, Appearance.HasArrangementData arrangement) {
    json.add("appearanceclass", arrangement.getClass().getSimpleName());
    json.add("strength", arrangement.getCountOfObjects());
    if (arrangement.layout() != null) {
      json.add("arrangement", encodePattern3D(arrangement.layout()));
    }
    encodeMemberTemplates(json, arrangement.templates());
  }

  private static void encodeMemberTemplates(JsonObjectBuilder json,
      List<? extends MemberTemplate> templates) {
    // Null templates add no key. Null entries are kept as JSON null so that positions in the array
    // still line up with the source list.
    if (templates == null) {
      return;
    }
    JsonArrayBuilder json_templates = Json.createArrayBuilder();
    for (MemberTemplate template : templates) {
      if (template == null) {
        json_templates.addNull();
        continue;
      }
      json_templates.add(encodeMemberTemplate(template));
    }
    json.add("templates", json_templates);
  }

  /**
   * relativeWeight is written for every template. The category, mount or vehicle, and equipment
   * fields are added only for UnitTemplate.
   */
  public static JsonObjectBuilder encodeMemberTemplate(MemberTemplate template) {
    if (template == null) {
      return null;
    }
    JsonObjectBuilder json = Json.createObjectBuilder();
    if (template.template != null) {
      json.add("template", encodePattern3D(template.template));
    }
    json.add("relativeWeight", template.relativeWeight);
    if (template instanceof UnitsData.UnitTemplate unitTemplate) {
      if (unitTemplate.category != null) {
        json.add("category", unitTemplate.category.shortName());
      }
      if (unitTemplate.mountOrVehicle != null) {
        json.add("mountOrVehicle", encodePattern3D(unitTemplate.mountOrVehicle));
      }
      if (unitTemplate.equipment != null) {
        JsonArrayBuilder json_equipment = Json.createArrayBuilder();
        for (Pattern3D equipment : unitTemplate.equipment) {
          if (equipment == null) {
            json_equipment.addNull();
            continue;
          }
          json_equipment.add(encodePattern3D(equipment));
        }
        json.add("equipment", json_equipment);
      }
    }
    return json;
  }

  public static JsonObjectBuilder encodeArchitecture(Architecture architecture) {
    if (architecture == null) {
      return null;
    }
    String referenceName = architecture.catalogReferenceName();
    // A catalog reference name is written as a name-only object; anything else gets full generic
    // serialization.
    if (referenceName != null) {
      return Json.createObjectBuilder()
          .add("name", referenceName);
    }
    return JsonUtilities.toJson(architecture);
  }

  private static void encodeArchitecture(
      JsonObjectBuilder json,
      RRObject object,
      State state,
      Appearance appearance,
      Architecture architecture,
      boolean isArrangement) {

    // An architecture counts as blank when it is null, or when it is a thin reference with a null
    // or blank name.
    boolean isBlank = architecture == null
        || (architecture.isThinReference()
            && (architecture.name == null || architecture.name.isBlank()));

    if (isBlank) {
      // A blank architecture is replaced by a default resolved from the external conditions and
      // the object's earliest date. If that resolves to null, no "architecture" key is written.
      ExternalConditions conditions =
          AppearanceAssistant.determineExternalConditions(object, state, appearance);
      architecture = isArrangement
          ? StructureRenderResolver.resolveArrangementArchitecture(
              null, conditions, object.timeline().getEarliestDate())
          : StructureRenderResolver.resolveArchitecture(
              null, conditions, object.timeline().getEarliestDate());
    }
    if (architecture != null) {
      json.add("architecture", encodeArchitecture(architecture));
    }
  }

  /**
   * Uses the generic serializer and then adds the volume material, unless it is null or
   * Unspecified.
   */
  public static JsonObjectBuilder encodeElement3D(Element3D e) {
    if (e == null) {
      return null;
    }
    if (e instanceof Footprint f) {
      f.points();
    }
    var json = JsonUtilities.toJson(e);
    if (e instanceof Volume volume) {
      if (volume.material() != null && volume.material() != Material.Unspecified) {
        json.add("material", volume.material().name());
      }
    }
    return json;
  }

  /**
   * If conversion fails, the object holds only the raw "text".
   */
  private static JsonObjectBuilder encodeInscription(InscriptionData id) {
    JsonObjectBuilder json_id = Json.createObjectBuilder();
    json_id.add("text", id.text());
    try {
      json_id.add("text_converted", EpiDoc.convert(id.text()));
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return json_id;
  }

}
