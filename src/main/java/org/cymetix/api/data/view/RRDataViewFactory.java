package org.cymetix.api.data.view;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.DataAccessor;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.element3d.Architecture;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.event.RREventTimeline;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.api.relationship.RelationshipUtility;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.AppearanceAssistant;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.Population;
import org.cymetix.model.organization.military.event.Battle;
import org.cymetix.model.organization.military.relationship.Engagements;
import org.cymetix.model.technology.knowledge.relationship.InscriptionData;
import org.cymetix.model.technology.knowledge.relationship.TextData;
import org.cymetix.model.world.location.relationship.ArrangementRenderResolver;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.structure.relationship.StructureArrangementData;
import org.cymetix.model.world.structure.relationship.StructureData;
import org.cymetix.model.world.structure.relationship.StructureRenderResolver;

/**
 * Responsible for creating an instance of an {@link RRDataView} for a given object
 * or, more specifically, for a given {@link Relationship}.
 */
public class RRDataViewFactory {
	
	/**
	 * Chooses a view based on the relationship's aggregate annotation; data graphs use
	 * the first data element of the relationship.
	 * 
	 * @param o				The object involved in the relationship.
	 * @param rclass		The relationship to analyze.
	 * @return				An RRDataView designed to provide data about the indicated relationship
	 * 						and workable for the indicated object.
	 */
	public static RRDataView createDataView(RRObject o, Class<? extends Relationship> rclass) {
		
		// Relationships without the Aggregate annotation never reach the view switch below, so
		// they always get a related-object list.
		if(rclass.getAnnotation(Relationship.Aggregate.class) == null) // this is an individual relationship; default view: a list of related objects, no preface
			return createRelatedObjectList(o, rclass);
		
		Class<?> viewclass = rclass.getAnnotation(Relationship.Aggregate.class).view();
		if(viewclass == DataGraph.class)
			return createDataGraph(o, rclass, DataAccessor.first(rclass).orElse(null));
		if(viewclass == Diagram.class)
			return createDiagram(o, rclass);
		if(viewclass == RelatedObjectList.class)
			return createRelatedObjectList(o, rclass);
		if(viewclass == TextBlock.class)
			return createTextBlock(o, rclass);
		if(viewclass == LocationView.class)
			return createLocationView(o, rclass);
		if(viewclass == Pattern3DView.class)
			return createPattern3DView(o, rclass);
		return createRelatedObjectList(o, rclass);
		
	}
	
	/**
	 * Attempts to forward the request to one of the other methods in this class,
	 * but will always return an RRDataView.
	 * 
	 * @param o				The object involved in the relationship.
	 * @param rclass		The relationship to analyze.
	 * @param name			The name of the data element to graph, if the view is a data graph.
	 * @return				An RRDataView designed to provide data about the indicated relationship
	 * 						and workable for the indicated object.
	 */
	public static RRDataView createDataView(RRObject o, Class<? extends Relationship> rclass, String name) {
		if(rclass.getAnnotation(Relationship.Aggregate.class) == null) // this is an individual relationship; default view: a list of related objects, no preface
			return createRelatedObjectList(o, rclass);
		Class<?> viewclass = rclass.getAnnotation(Relationship.Aggregate.class).view();
		if(viewclass == DataGraph.class)
			return createDataGraph(o, rclass, name);
		if(viewclass == Diagram.class)
			return createDiagram(o, rclass);
		if(viewclass == RelatedObjectList.class)
			return createRelatedObjectList(o, rclass);
		if(viewclass == TextBlock.class)
			return createTextBlock(o, rclass);
		if(viewclass == LocationView.class)
			return createLocationView(o, rclass);
		return createRelatedObjectList(o, rclass);
	}
	
	/**
	 * Generates a map containing all of the relationships for a given {@link RRObject}, keyed by
	 * each relationship's preferred name, plus a citation view.
	 * 
	 * @param o				The object involved in the relationship.
	 * @return				A map of RRDataViews, each tied to a relationship specific to the given object.
	 * 
	 */
	public static Map<String, RRDataView> createAllDataViews(RRObject o) {
		
		// A plain HashMap, written from several threads below, so every put after this one must
		// hold its lock. "Citation" goes in first, so a relationship whose preferred name is also
		// "Citation" replaces it.
		Map<String, RRDataView> map = new HashMap<>();
		
		// citation, the ubiquitous relationship
		map.put("Citation", new CitationView(o));
		
		// if there's no data, we're done
		if(!o.timeline().hasRealData())
			return map;
		
		// get all relationships allowed on this object's type
		o.type().relationships().parallelStream()
			.filter(rclass -> {
				// special exception: filter out Population relationships from persons, since this would be redundant
				return o.type() != Person.TYPE || rclass != Population.class;
			})
			.filter(rclass -> {
				// special exception: Engagements are only relevant for participants in battles, not all military members
				return rclass != Engagements.class || RREventTimeline.of(o).map(e -> e.getClass()).anyMatch(eclass -> eclass == Battle.class);
			})
			.forEach(rclass -> { // for remaining relationships, create views and store them in the map
				// A failure in one relationship is printed and that relationship is left out; the
				// other views are still built.
				try {
					
					// the view
					RRDataView dataview = RRDataViewFactory.createDataView(o, rclass);
					
					// scan for preferred name
					String rname = Relationship.determinePreferredName(rclass, o.type());
					
					if(dataview != null) { // a null means this doesn't really have a data view
						// the stream is parallel, so access to the map is synchronized
						synchronized(map) {
							map.put(rname, dataview);
						}
					}
				} catch(Exception e) {e.printStackTrace();}
			});
		return map;	
	}
	
	/**
	 * Creates a timeline for a given {@link RRObject} that is showing events of the type provided.
	 * 
	 * @param o				The object involved in the relationship.
	 * @param rclass		The relationship to analyze.
	 * @return				A timeline of events for an object plus a relationship.
	 */
	public static RREventTimeline createEventTimeline(RRObject o, Class<? extends Relationship> rclass) {
		return new RREventTimeline(o.timeline(), rclass);
	}
	
	/**
	 * Returns a data graph for the given object based on the indicated relationship. This method
	 * will search for the first graphable data element in the relationship and use it to create the
	 * graph.
	 * 
	 * @param o				The object involved in the relationship.
	 * @param rclass		The relationship to analyze.
	 * @return				The DataGraph instance.
	 * @throws IllegalArgumentException If there's a coding problem and the relationship has no data to graph.
	 */
	public static DataGraph createDataGraph(RRObject o, Class<? extends Relationship> rclass) {
		return createDataGraph(o, rclass, DataAccessor.first(rclass).orElse(null));
	}
	
	/**
	 * Returns a data graph for the given object based on the indicated relationship
	 * and data title. It's entirely possible to specify a data title that isn't
	 * supported by the relationship, but it's a programmatic mistake, thus the
	 * exception is raised.
	 * 
	 * @param o				The object involved in the relationship.
	 * @param rclass		The relationship to analyze.
	 * @param name 			The exact name of the data element indicated in the relationship.
	 * 
	 * @return			The DataGraph instance.
	 * @throws IllegalArgumentException If there's a coding problem and the relationship has no data to graph.
	 */
	public static DataGraph createDataGraph(RRObject o, Class<? extends Relationship> rclass, String name) {
		return createDataGraph(o, rclass, DataAccessor.from(rclass, name).orElse(null));
	}
	
	// final-of-the-line method for creating a data graph:
	private static DataGraph createDataGraph(RRObject o, Class<? extends Relationship> rclass, 
			DataAccessor accessor) {
		
		// The public overloads turn a missing accessor into null, so an unknown element name or a
		// relationship with no data ends up here.
		if(rclass == null || accessor == null)
			throw new IllegalArgumentException("No data by this name exists for this relationship.");
		
		String name = accessor.name();
		String units = accessor.units().orElse("");
		// By default one point is sampled every 50 years of the timeline.
		int yearStep = 50;
		
		// create source
		ArrayList<DataGraph.Point> points = new ArrayList<>();
		
		// check for nulls
		if(o.timeline().getLatestDate() == null || o.timeline().getEarliestDate() == null)
			return new DataGraph(name, points, units);
		
		// if the date range is suitably huge, use a bigger year step
		int yearDiff = o.timeline().getLatestDate().year() - o.timeline().getEarliestDate().year();
		// Integer division happens before rounding. For example, a 25000-year span gives 25000 /
		// 10000 = 2, so the step is 200 years. A 15000-year span gives 1, so the step is 100
		// years. Spans of 20000 years or less keep at least 50.
		if(yearDiff > 10000)
			yearStep = Math.max(50, (Math.round(yearDiff / 10000) * 100));
		
		// the values are derived from iterating over states and getting the data for each one
		try {
			StateTimelineNavigator navigator = o.timeline().navigator();
			while(navigator.isNotBeyondFinalState()) {
				try {
					State s = navigator.getCurrentState();
					AggregateRelationship d = s.getAggregateRelationship(rclass);
					int year = s.date().getYear();
					double value = convertValue(accessor.value(d), accessor.type());
					Fidelity fidelity = d.fidelity();
					points.add(new DataGraph.Point(year, value, fidelity));
				} catch(Exception e) {} // if to-be-graphed element does not exist for this state
				// The navigator moves by yearStep, so states between samples are never read.
				navigator.advanceCurrentState(yearStep);
			}
		} catch(ConcurrentModificationException e) {
			// Each retry adds one createDataGraph frame to the stack, so counting those frames
			// bounds the number of retries. Points from the failed attempt are discarded, and the
			// retry starts from an empty list.
			StackTraceElement[] trace = e.getStackTrace();
			int recursioncount = 0;
			for(StackTraceElement trace1 : trace) {
				if(trace1.getMethodName().contains("createDataGraph"))
					recursioncount++;
			}
			if(recursioncount > 5) // more than 5 "createDataGraph" methods implies we're stuck in an endless loop
				throw e;
			// otherwise attempt to resolve the concurrent modification by creating a new RRDataGraph
			return createDataGraph(o, rclass, accessor);
		}
		
		// the graph of the collected points
		return new DataGraph(name, points, units);
	}
	
	/**
	 * Convenience method for converting numerical data into a double.
	 */
	private static double convertValue(Object value, Class<?> c) {
		// An enumeration value is graphed as its index in Condition.values(), and a value not
		// found there graphs as 0.
		if(Condition.class.isAssignableFrom(c)) {
			Condition condition = (Condition) value;
			for(int i = 0; i < Condition.values().length; i++) {
				if(Condition.values()[i] == condition) {
					return i;
				}
			}
			return 0;
		}
		if(Path.class.isAssignableFrom(c)) {
			return ((Path)value).getLengthInMeters();
		}
		if(Region.class.isAssignableFrom(c)) {
			return ((Region)value).getArea();
		}
		// Any other type must be a Number. Otherwise the cast throws, and the caller skips that
		// state.
		return ((Number)value).doubleValue();
	}
	
	/**
	 * Returns a list of objects related to this object by a specific type of relationship.
	 * 
	 * @param o				The object involved in the relationship.
	 * @param rclass		The relationship to analyze.
	 * @return				A view allowing users to see existence-over-time relationships.
	 */
	public static RelatedObjectList createRelatedObjectList(RRObject o, Class<? extends Relationship> rclass) {
		
		ArrayList<RelatedObjectList.RelationshipSynopsis> rlist = new ArrayList<>();
		// Tracks names across every state, so each related object is listed once, with the
		// duration of the first relationship found for it.
		ArrayList<Name> alreadyAdded = new ArrayList<>();
		
		// if there's no data, we're done
		if(!o.timeline().hasRealData())
			return new RelatedObjectList(rlist);
		
		// go through all time states to tabulate all direct and indirect relationship
		try {
			StateTimelineNavigator navigator = o.timeline().navigator();
			while(navigator.isNotBeyondFinalState()) {
				State s = navigator.getCurrentState();
				// Null states are skipped, but the navigator must still be advanced here, or the
				// loop would never end.
				if(s == null) { // if the state is null, then advance, and continue
					navigator.advanceCurrentState();
					continue;
				}
				
				if(s.getAggregateRelationship(rclass) != null) {
				}
				
				// add the direct relationship(s), if any, to list
				if(!s.relationships().byType(rclass).isEmpty()) {
					for(Relationship r : s.relationships().byType(rclass)) {
						Name n = r.getOther(o.name());
						if(!alreadyAdded.contains(n)) {
							// A name that does not resolve in the current world still gets a row,
							// with an empty type.
							RRObject n_o = Directory.getCurrentWorld().object(n);
							String n_type = n_o == null ? "" : n_o.type().shortName();
							// Element 0 is the start date and element 1 is the conclusion date;
							// either may be null, and the synopsis turns that into NOYEAR.
							CalendarDate[] duration = RelationshipUtility.getDurationOfRelationship(r);
							Class<? extends RelationshipLink> lclass = r.getRelationshipLinkClass(n);
							String preface = lclass == null ? "" : Relationship.determinePreferredName(lclass);
							rlist.add(new RelatedObjectList.RelationshipSynopsis(n, n_type, preface, duration[0], duration[1]));
							alreadyAdded.add(n);
						}
					}
				}
				
				// look for indirect relationship only if the direct pathway is ONE_AT_A_TIME
				if(rclass.getAnnotation(org.cymetix.api.relationship.Relationship.Individual.class).count() == Relationship.Count.ONE_AT_A_TIME) {
					// Indirect relationships are gathered from the other object types allowed at
					// the far end of this relationship's link.
					Class<? extends RelationshipLink> other_rlinkclass = Relationship.getOtherRelationshipLinkClass(rclass, o.type());
					for(Class<? extends RRObjectType> other_class : other_rlinkclass.getAnnotation(RelationshipLink.AllowedObjects.class).value()) {
						try {
							// The object's own type is skipped, so indirect relationships are
							// never collected from objects of the same type.
							if(other_class == o.type().getClass())
								continue;
							// Reads the static TYPE field by reflection. A class without it
							// throws, the error is printed, and only that class is skipped.
							RRObjectType otype = (RRObjectType)other_class.getField("TYPE").get(null);
							for(Class<? extends Relationship> rclass2 : otype.relationships()) {
								if(!s.relationships().byType(rclass2).isEmpty()) {
									for(Relationship r : s.relationships().byType(rclass2)) {
										Name n = r.getOther(o.name());
										if(!alreadyAdded.contains(n)) {
											RRObject n_o = Directory.getCurrentWorld().object(n);
											String n_type = n_o == null ? "" : n_o.type().shortName();
											CalendarDate[] duration = RelationshipUtility.getDurationOfRelationship(r);
											
											// Indirect rows use the relationship class's simple
											// name as their preface instead of a link's preferred
											// name.
											rlist.add(new RelatedObjectList.RelationshipSynopsis(n, n_type, rclass2.getSimpleName(), duration[0], duration[1]));
											alreadyAdded.add(n);
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				navigator.advanceCurrentState();
			}
			return new RelatedObjectList(rlist);
		} catch(ConcurrentModificationException e) {
			// Same bounded retry as in createDataGraph, but the count here is capped at 3 frames.
			// Each retry rescans the whole timeline with fresh lists.
			StackTraceElement[] trace = e.getStackTrace();
			int recursioncount = 0;
			for(StackTraceElement trace1 : trace) {
				if(trace1.getMethodName().contains("createRelatedObjectList"))
					recursioncount++;
			}
			if(recursioncount > 3) // more than 3 "createRelatedObjectList" methods implies we're stuck in an endless loop
				throw e;
			// otherwise attempt to resolve the concurrent modification by creating a new RelationshipList
			return createRelatedObjectList(o, rclass);
		}
	}
	
	/**
	 * Indicates the structural format of a physical structure. The structure <em>must</em> be a (possibly time-varying)
	 * {@link Pattern3D}.
	 * 
	 * @param o					The object involved in the relationship.
	 * @param rclass			The relationship to analyze.
	 * @return					A view allowing users to inspect the physical format of an object.
	 */
	public static Diagram createDiagram(RRObject o, Class<? extends Relationship> rclass) {
		try {
			// Only the latest state with real data is drawn. A missing state or missing structure
			// data yields an empty Diagram instead of an error.
			State s = o.timeline().getLatestStateOfRealData();
			StructureData d = (StructureData) s.getAggregateRelationship(rclass);
			return new Diagram(d.pattern3D());
		} catch(NullPointerException | DataException ex) {
			return new Diagram();
		}
	}
	
	/**
	 * Indicates text blocks, inscriptions, or rawtexts that have ended up associated with the object.
	 * 
	 * @param o					The object involved in the relationship.
	 * @param rclass			The relationship to analyze.
	 * @return					A view allowing users to inspect texts.
	 */
	public static TextBlock createTextBlock(RRObject o, Class<? extends Relationship> rclass) {
		TextBlock text = new TextBlock();
		try {
			State s = o.timeline().getLatestStateOfRealData();
			AggregateRelationship d = s.getAggregateRelationship(rclass);
			// Any aggregate other than TextData is read as an inscription, which carries text but
			// no format or language.
			if(d instanceof TextData) {
				TextData document = (TextData)d;
				text.rawtext = document.text();
				text.format = document.format();
				text.language = document.language();
			} else {
				text.rawtext = ((InscriptionData)d).text();
			}
		} catch(Exception ex) {
			// Errors are printed, and the block is still returned, empty or partly filled.
			ex.printStackTrace();
		}
		return text;
	}
	
	/**
	 * Indicates where an object has been throughout its existence.
	 * 
	 * @param o					The object involved in the relationship.
	 * @param rclass			The relationship to analyze.
	 * @return					A view allowing users to inspect locations over time.
	 */
	public static LocationView createLocationView(RRObject o, Class<? extends Relationship> rclass) {
		LocationView location = new LocationView();
		try {
			ArrayList<LocationView.Span> data = new ArrayList<>();
			StateTimelineNavigator navigator = o.timeline().navigator();
			// spanStart marks the start of the currently open span, and null means no span is
			// open. Each state either opens a span, or closes one with a label: the location,
			// "Moving" or "Co-located".
			CalendarDate spanStart = null;
			Location lastLocation = null;
			while(navigator.isNotBeyondFinalState()) {
				try {
					State s = navigator.getCurrentState();
					Location d = (Location) s.getAggregateRelationship(rclass);
					if(d != null)
						lastLocation = d;
					if(spanStart == null)
						spanStart = s.date();
					if(d instanceof MovementData) {
						MovementData md = (MovementData)d;
						// A motion that starts closes the stationary span so far, labelled with
						// the location, and opens the span of travel.
						if(md.isStartingAMotion()) { // add a segment from before
							if(spanStart != null)
								data.add(new LocationView.Span(spanStart, s.date(), md.location().toFactoidFormat()));
							spanStart = s.date();
						}
						if(md.isStoppingAMotion()) { // add a segment of movement
							data.add(new LocationView.Span(spanStart, s.date(), "Moving"));
							spanStart = null;
						}
						if(md.isCoLocated()) { // add a co-located segment
							data.add(new LocationView.Span(spanStart, s.date(), "Co-located"));
							spanStart = null;
						}
					}
				} catch(Exception e) {}
				navigator.advanceCurrentState();
			}
			// A span still open after the last state runs to the latest date of real data and is
			// labelled with the centre of the last location read.
			if(spanStart != null && lastLocation != null) { // create a final span
				data.add(new LocationView.Span(spanStart, o.timeline().getLatestDateOfRealData(), lastLocation.getCenter().toFactoidFormat()));
			}
			location.data(data);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return location;
	}
	
	/**
	 * Indicates how an object looks throughout its existence.
	 * 
	 * @param o					The object involved in the relationship.
	 * @param rclass			The relationship to analyze.
	 * @return					A view allowing users to inspect the way something has changed over time.
	 */
	public static Pattern3DView createPattern3DView(RRObject o, Class<? extends Relationship> rclass) {
		Pattern3DView view = new Pattern3DView();
		try {
			view.type = o.type().name();
			view.subtype = o.subtype() == null ? null : o.subtype().shortName();
			StateTimelineNavigator navigator = o.timeline().navigator();
			while(navigator.isNotBeyondFinalState()) {
				try {
					State s = navigator.getCurrentState();
					AggregateRelationship appearance = s.getAggregateRelationship(rclass);
					if(appearance instanceof Appearance.HasPattern3DData || appearance instanceof Appearance.HasArrangementData) {
						// Fully interpolated appearances are flagged as inferred so the view can
						// tell them apart from recorded ones.
						boolean isInferred = appearance.fidelity() == Fidelity.FULLY_INTERPOLATED;
						ExternalConditions ec = AppearanceAssistant.determineExternalConditions(o, s, (Appearance) appearance);
						// Arrangement data has its layout resolved from the state. Other
						// appearances supply their own geometry.
						Pattern3D p3d = appearance instanceof Appearance.HasArrangementData
								? ArrangementRenderResolver.ensureLayout(s, (Appearance.HasArrangementData) appearance)
								: ((Appearance.HasPattern3DData)appearance).pattern3D();
						if(p3d == null && o.type().isMilitaryUnit()) {
							if(p3d == null && o.type().isMilitaryUnit()) {
								// A military unit with no geometry falls back to the catalog's
								// default for these conditions, which may still be null.
								p3d = AssetCatalog.getDefault(ec).orElse(null);
							}
						}
						if(appearance instanceof StructureData) {
							StructureRenderResolver.ResolvedStructure resolved =
									StructureRenderResolver.resolve((StructureData) appearance, ec);
							// For structures, the resolved geometry replaces the pattern chosen
							// above, and the resolved result also adjusts the external conditions.
							p3d = resolved.geometry();
							ec = resolved.applyTo(ec);
						} else if(appearance instanceof StructureArrangementData) {
							Architecture architecture = StructureRenderResolver.resolveArrangementArchitecture(
									((StructureArrangementData) appearance).architecture(),
									ec,
									o.timeline().getEarliestDate());
							StructureRenderResolver.applyArchitecture(ec, architecture);
						}
						List<? extends MemberTemplate> templates = appearance instanceof Appearance.HasArrangementData
								? ((Appearance.HasArrangementData) appearance).templates()
								: null;
						// One seed is drawn per state from the name's randomizer, so the seed each
						// state gets depends on how many states came before it.
						view.patterns.add(new Pattern3DView.Pattern3DAtATime(p3d, s.date(), ec, isInferred, templates,
								o.name().getRandomizer().nextLong()));
					}
				} catch(Exception e) {}
				navigator.advanceCurrentState();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return view;
	}
	
}
