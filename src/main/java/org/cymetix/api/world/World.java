package org.cymetix.api.world;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;

import org.cymetix.api.agent.Agent;
import org.cymetix.api.agent.Contributor;
import org.cymetix.api.agent.LocalHuman;
import org.cymetix.api.agent.Observer;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.engine.WorldEngine;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.WorldPersistence;
import org.cymetix.kernal.util.CachingIterable;

/**
 * The root class for every World. A world is a collection of objects, events, tags, links,
 * factoids, citations, subtypes and routes, together with the persistence that loads and saves
 * them and the engine that works on them.
 * <p>
 * The different types of worlds are as follows:
 * <ul>
 * <li>{@link World#BASELINE_NAME}: The read-only baseline world.</li>
 * <li>{@link World#WORKINGCOPY_NAME}: A world that the user plans to edit/contribute to.</li>
 * <li>{@link World#TUTORIAL_NAME}: A transient working world for tutorial purposes.</li>
 * <li>{@link World#RECONSTRUCTION_NAME}: A world used for reconstructing the baseline world; it is
 * not editable.</li>
 * </ul>
 */
public class World implements Serializable {

  /**
   * Must stay unchanged for previously written binaries to deserialize; a mismatch makes reading
   * throw InvalidClassException.
   */
  private static final long serialVersionUID = 8183811509175674258L;

  // TYPES OF WORLD =================================================================================

  /** Valid world name for the primary world, the baseline copy of Reality. **/
  public static final String BASELINE_NAME = "Reality";

  /** The internal source of the default baseline, local (vs. linked) version of this baseline. **/
  public static final Source BASELINE_SOURCE = new Source("/org/cymetix/baseline/");

  /** The internal source of the default baseline model. **/
  public static final InstalledFile BASELINE_MODEL_SOURCE = new InstalledFile(
          "model/model.obj");

  /** The internal source of the default baseline database. **/
  public static final InstalledFile BASELINE_DATABASE_SOURCE = new InstalledFile(
          "model/database.db");

  /**
   * Valid world name for a working copy, a world which the user can then go and contribute
   * additional features or information to.
   */
  public static final String WORKINGCOPY_NAME = "My Working Copy";

  /**
   * The tutorial scenario. Worlds with this name are transient.
   **/
  public static final String TUTORIAL_NAME = "Tutorial";

  /**
   * This world's role is to reconstruct the baseline. Worlds with this name are reconstructable but
   * not editable.
   **/
  public static final String RECONSTRUCTION_NAME = "Baseline Reconstruction";

  // ================================================================================================

  /**
   * The name of this world.
   */
  public String name() {
    return name;
  }

  /**
   * Is this the baseline version of Reality, either by name or by being loaded from the baseline
   * source?
   */
  public boolean isBaseline() {
    // The source is compared by identity. Only the BASELINE_SOURCE instance itself counts, not
    // another Source with the same path.
    if (name.equals(BASELINE_NAME) || persistence.source() == BASELINE_SOURCE) { // TODO: Extend
      // to list possible
      // scenarios.
      return true;
    }
    return false;
  }

  /**
   * Is this the world for reconstructing the baseline?
   */
  public boolean isReconstructable() {
    if (name.equals(RECONSTRUCTION_NAME)) {
      return true;
    }
    return false;
  }

  /** Can the user edit this world? **/
  public boolean isEditable() {
    // The tutorial world counts as editable; only the baseline and reconstruction worlds do not.
    if (isBaseline()) {
      return false;
    }
    if (name.equals(RECONSTRUCTION_NAME)) {
      return false;
    }
    return true;
  }

  /**
   * Transient worlds are not saved: the tutorial world, or any non-baseline world without
   * persistence.
   */
  public boolean isTransient() {
    // The baseline is checked first, so a baseline world is never transient. The tutorial is
    // transient even when it has persistence.
    if (isBaseline()) {
      return false;
    }
    if (name.equals(TUTORIAL_NAME)) {
      return true;
    }
    if (persistence == null) {
      return true;
    }
    return false;
  }

  /** Is this local world tied to and bound to updates from an online source? **/
  public boolean isSubscription() {
    return false;
  }

  /**
   * Is this a project world, as recorded in its world file? Read errors count as not a project.
   */
  public boolean isProject() {
    if (isBaseline()) {
      return false;
    }
    try {
      // Any IOException while reading the world file counts as not a project.
      return this.persistence().getRRWorldFile().hasProject();
    } catch (IOException ex) {
      return false;
    }
  }

  // ================================================================================================

  /** A whole storage container for all facts that need to be verified, parsed, refreshed (scraped). **/
  public FactoidDatabase factoidDatabase() {
    return factoids;
  }

  /**
   * The full list of possible citations. A world citation is a full referencing of a source that can
   * be used in contributing to sourced verifications for individual factoids.
   */
  public CitationDatabase citationDatabase() {
    return citations;
  }

  /** The whole set of subtype meta data. **/
  public TypeRegistry<RRObjectSubType> subtypeDatabase() {
    return subtypes;
  }

  /**
   * Lookup the subtype provided.
   */
  public RRObjectSubType subtype(String name, RRObjectType type) {
    if (name == null || type == null) {
      return null;
    }
    return subtypes.getByRegistryKey(RRObjectSubType.registryKey(type, name));
  }

  /**
   * Adds the given subtype if unique, or merges its data into the existing entry otherwise.
   * When the incoming subtype carries no type, resolution is done by name only; if that name
   * matches more than one registered subtype, this throws rather than guessing.
   */
  public void addOrMergeSubType(RRObjectSubType incoming) {
    RRObjectSubType prior = subtype(incoming.name(), incoming.getType());
    // subtype() returns null for a null type, so a typeless incoming subtype is resolved only by
    // this case-insensitive name search. Example: incoming "Bridge" with no type merges into a
    // registered "bridge" if that is the only match. It is added if there are no matches, and it
    // throws if "bridge" exists under two types.
    if (incoming.getType() == null) {
      java.util.List<RRObjectSubType> matches;
      matches = java.util.stream.StreamSupport.stream(subtypes.getAll().spliterator(), false)
              .filter(st -> st.name().equalsIgnoreCase(incoming.name()))
              .toList();
      if (matches.size() > 1) {
        throw new IllegalArgumentException("Subtype '" + incoming.name()
                + "' has multiple parent types; specify its type in the XML.");
      }
      if (matches.size() == 1) {
        prior = matches.getFirst();
      }
    }
    if (prior == null) {
      subtypes.add(incoming);
    } else {
      prior.merge(incoming);
    }
  }

  // ================================================================================================

  /**
   * The persistence for this world: its source and the files used for loading and saving.
   */
  public WorldPersistence persistence() {
    return persistence;
  }

  // ================================================================================================

  /**
   * A network of crosswalks, ramps, carroads, esplanades, freeways and so forth that constitute the
   * transit/pedestrian/commute routes of this world.
   */
  public RouteNetwork routeNetwork() {
    return routes;
  }

  // ================================================================================================

  /**
   * All world interactions must pass through a user agent. Created lazily and not serialized.
   */
  private transient Agent userAgent = null;

  /**
   * The user agent, being the end user of the program and the session.
   */
  public Agent userAgent() {
    // The agent is cached on first call, so a later change of persistence source does not change
    // it. The baseline gets Observer and other editable worlds get Contributor. The remaining
    // case, the reconstruction world, gets LocalHuman.
    if (userAgent == null) {
      // For now, the agent is chosen by world type.
      if (isBaseline()) {
        userAgent = new Observer();
      } else if (isEditable()) {
        userAgent = new Contributor();
      } else {
        userAgent = new LocalHuman();
      }
    }
    return userAgent;
  }

  /** Every agent of this world; not yet implemented, so this returns null. **/
  public List<Agent> allAgents() {
    return null;
  }

  // ================================================================================================

  /**
   * The furthest past date allowed in this world. Never null.
   */
  private CalendarDate earliestDateAllowed = CalendarDate.FIRSTDATE;

  /** The furthest past date allowed in this world. **/
  public CalendarDate getEarliestDateAllowed() {
    return earliestDateAllowed;
  }

  /** The furthest past date allowed in this world. **/
  public void setEarliestDateAllowed(CalendarDate earliestDateAllowed)
          throws IllegalArgumentException {
    // Only null is rejected; the date is not checked against latestDateAllowed.
    if (earliestDateAllowed == null) {
      throw new IllegalArgumentException("Attempting to set a null starting date.");
    }
    this.earliestDateAllowed = earliestDateAllowed;
  }

  /**
   * The furthest future date allowed in this world. Never null.
   */
  private CalendarDate latestDateAllowed = CalendarDate.NOW;

  /** The furthest future date allowed in this world. **/
  public CalendarDate getLatestDateAllowed() {
    return latestDateAllowed;
  }

  /** The furthest future date allowed in this world. **/
  public void setLatestDateAllowed(CalendarDate latestDateAllowed) {
    // Only null is rejected; the date is not checked against earliestDateAllowed.
    if (latestDateAllowed == null) {
      throw new IllegalArgumentException("Attempting to set a null ending date.");
    }
    this.latestDateAllowed = latestDateAllowed;
  }
  // =========================================================================================================

  /**
   * All objects held by this world, geographic and abstract, keyed by their reference spelling.
   */
  private HashMap<String, RRObject> completeFeatures = new HashMap<>(200000);

  /** The objects of this world, sorted into layers. **/
  private EnumMap<WorldLayer, ArrayList<RRObject>> layeredFeatures
          = new EnumMap<>(WorldLayer.class);

  // ========================================================================================================

  /**
   * The number of objects held by this world.
   */
  public int size() {
    // Counts all objects regardless of whether location or time-based.
    return completeFeatures.size();
  }

  // ========================================================================================================

  /**
   * Every object in this world, regardless of layer, location or date. Prefer the filtered
   * variants where possible.
   */
  public Stream<RRObject> objects() {
    return completeFeatures.values().stream();
  }

  /**
   * Every RROject of the given type.
   *
   * @param type
   * @return
   */
  public Stream<RRObject> objects(RRObjectType type) {
    return objects().filter(p -> p.type() == type);
  }

  /**
   * Every object in this database matching the name supplied.
   *
   * @param partialName
   * @return
   */
  @Deprecated
  public Stream<RRObject> objects(String partialName) {
    CachingIterable iterable = new CachingIterable(
            new WorldIterator(completeFeatures.values(), partialName));
    return StreamSupport.stream(iterable.spliterator(), false);
  }

  /**
   * Every object in this level which is applicable to the provided date filter.
   *
   * @param date
   * @return
   */
  public Stream<RRObject> objects(final CalendarDate date) {
    return objects().filter(p -> p.existsOn(date));
  }

  /**
   * Any object which is found by the layer and valid for the provided date filter.
   *
   * @param layer
   * @param date
   */
  public Stream<RRObject> objects(WorldLayer layer, final CalendarDate date) {
    Stream<RRObject> stream = null;

    // The named cases select the same list as the default branch would.
    switch (layer) {
      case TERRAINADJUSTMENT:
        stream = layeredFeatures.get(WorldLayer.TERRAINADJUSTMENT).stream();
        break;
      case URBAN:
        stream = layeredFeatures.get(WorldLayer.URBAN).stream();
        break;
      case GEOGRAPHIC:
        stream = layeredFeatures.get(WorldLayer.GEOGRAPHIC).stream();
        break;
      default:
        stream = layeredFeatures.get(layer).stream();
        break;
    }

    // A null date returns the whole layer unfiltered.
    if (date != null) {
      stream = stream.filter(o -> o.existsOn(date));
    }
    return stream;
  }

  /**
   * Objects which can accept representation in a geographical layer.
   *
   * @return
   */
  public Stream<RRObject> objectsGeographic() {
    return layeredFeatures.get(WorldLayer.GEOGRAPHIC).stream();
  }

  /**
   * Whether this world holds no objects.
   *
   * @return
   */
  public boolean isEmpty() {
    return completeFeatures.isEmpty();
  }

  // ========================================================================================================
  /**
   * Quick access to any element stored in this level, by the reference spelling of its name.
   *
   * @param name
   * @return The one-instance of this object. Unique by definition.
   */
  public RRObject object(Name name) {
    // Missing or empty spellings return null before the map lookup.
    if ((name == null) || (name.getReferenceSpelling() == null)
            || (name.getReferenceSpelling().length() == 0)) {
      return null;
    }
    return completeFeatures.get(name.getReferenceSpelling());
  }

  /**
   * Quick access to any element stored in this level, by reference spelling.
   *
   * @param name
   * @return The one-instance of this object. Unique by definition.
   */
  public RRObject object(String name) {
    if ((name == null) || (name.length() == 0)) {
      return null;
    }
    return completeFeatures.get(name);
  }

  /**
   * Any object or alternative name matching the name supplied.
   *
   * @param matchname
   * @return
   */
  public RRObject objectIncludingAltNames(String matchname) {
    // "unknown" is treated the same as no name.
    if ((matchname == null) || matchname.isEmpty() || matchname.equals("unknown")) {
      return null;
    }
    ArrayList<RRObject> candidates = new ArrayList<>();
    for (RRObject o : completeFeatures.values()) {
      // An exact reference-spelling hit returns at once. Otherwise the first Name match is
      // returned, and because HashMap iteration order is unspecified, which of several matches
      // wins is not fixed.
      if (o.name().getReferenceSpelling().equals(matchname)) {
        return o;
      }
      if (o.name().equals(matchname)) {
        candidates.add(o);
      }
    }

    // R&D return these every time?
    if (!candidates.isEmpty()) {
      return candidates.get(0);
    } else {
      return null;
    }
  }

  /**
   * Any object or alternative name which is close to matching the name supplied.
   *
   * @param matchname
   * @return
   */
  public RRObject objectClosest(String matchname) {
    return objectClosest(matchname, null);
  }

  /**
   * An alternative name matching the name supplied.
   *
   * @param matchname
   * @param matchtype
   * @return
   */
  public RRObject objectClosest(String matchname, RRObjectType matchtype) {
    if ((matchname == null) || matchname.isEmpty() || matchname.equals("unknown")) {
      return null;
    }
    for (RRObject o : completeFeatures.values()) {
      if ((matchtype != null) && (matchtype != o.type())) {
        continue;
      }
      // The first object within a tolerance of 3 is returned, not the nearest. With several
      // candidates the pick depends on HashMap order.
      if (o.name().equalsWithinTolerance(matchname, false, 3)) {
        return o; // R&D return these every time?
      }
    }
    return null;
  }

  // ========================================================================================================
  /**
   * Adds the object to this world and its layer, and notifies listeners.
   *
   * @param o The object to add.
   */
  public synchronized void add(RRObject o) {
    if (o == null) {
      throw new IllegalArgumentException(
              "Can not add a null object to the master internal database.");
    }

    if (o.name() == null) {
      throw new IllegalArgumentException(
              "Can not add an object with a null name to the master internal database.");
    }

    if (o.name().getReferenceSpelling() == null) {
      throw new IllegalArgumentException(
              "Can not add an object with a null name to the master internal database.");
    }

    // completeFeatures is updated before the layer and before listeners are notified, so listeners
    // can already look the object up by name. The layer follows from the type and whether the
    // timeline has location data.
    completeFeatures.put(o.name().getReferenceSpelling(), o);
    WorldLayer layer = WorldLayer.forType(o.type(), o.timeline().hasLocationData());
    layeredFeatures.get(layer).add(o);
    fireEvent(new WorldEvent.WorldInjectionEvent(o));
  }

  /**
   * Every object in this list is added to the given layer, without notifying listeners.
   *
   * @param layer
   * @param list
   */
  public synchronized void add(WorldLayer layer, List<RRObject> list) {
    if ((list == null) || list.isEmpty()) {
      return;
    }
    for (RRObject o : list) {
      if (o == null) {
        throw new IllegalArgumentException(
                "Can not add a null object to the master internal database.");
      }

      if (o.name() == null) {
        throw new IllegalArgumentException(
                "Can not add an object with a null name to the master internal database.");
      }

      if (o.name().getReferenceSpelling() == null) {
        throw new IllegalArgumentException(
                "Can not add an object with a null name to the master internal database.");
      }

      completeFeatures.put(o.name().getReferenceSpelling(), o);
    }
    // Objects are filed under the given layer as they are, without WorldLayer.forType. If an
    // element fails validation, the ones before it are already in completeFeatures, but none reach
    // the layer list.
    layeredFeatures.get(layer).addAll(list);
  }

  /**
   * Removes the supplied object from within this database and all layers.
   *
   * @param o
   *
   */
  public synchronized void remove(RRObject o) {
    if (o == null) {
      throw new IllegalArgumentException(
              "Can not remove a null object from the master internal database.");
    }

    if (o.name() == null) {
      throw new IllegalArgumentException(
              "Can not remove an object with a null name from the master internal database.");
    }

    if (o.name().getReferenceSpelling() == null) {
      throw new IllegalArgumentException(
              "Can not remove an object with a null name from the master internal database.");
    }

    // Every layer is scanned because the object's current layer is not recorded. Matching uses
    // equals.
    completeFeatures.remove(o.name().getReferenceSpelling());
    for (WorldLayer g : WorldLayer.values()) {
      layeredFeatures.get(g).remove(o);
    }
    fireEvent(new WorldEvent.WorldInjectionEvent(o));
  }

  /**
   * Re-files an object in the layers when its timeline is updated. Done internally.
   *
   * @param o
   */
  public synchronized void update(RRObject o) {
    // Re-entrancy guard: a nested update on the same thread while re-filing is ignored rather than
    // recursing. Because the method is synchronized, other threads wait instead of ever seeing the
    // flag set.
    if (interlock_update) {
      return;
    }

    // The object must already be registered under its reference spelling. A null object or null
    // name fails here with NullPointerException, not IllegalArgumentException.
    if (!completeFeatures.containsKey(o.name().getReferenceSpelling())) {
      throw new IllegalArgumentException("Can not update an object which is not a part of "
              + "this world.");
    }
    interlock_update = true;

    // Objects are only moved out of NOLOCATION. Membership in any other layer is left as it is,
    // and an object already in its layer is not added twice.
    WorldLayer layer = WorldLayer.forType(o.type(), o.timeline().hasLocationData());

    // Remove it from "no location" layer. Not any other, as this new one may be a no-location.
    if (layer != WorldLayer.NOLOCATION
            && layeredFeatures.get(WorldLayer.NOLOCATION).contains(o)) {
      layeredFeatures.get(WorldLayer.NOLOCATION).remove(o);
    }

    // Ensure the super-map has this object listed.
    if (!layeredFeatures.get(layer).contains(o)) {
      layeredFeatures.get(layer).add(o);
    }
    interlock_update = false;
  }

  private boolean interlock_update = false;

  // ========================================================================================================

  /** The list of events that mostly were created and listed by this player. **/
  private ArrayList<RREvent> namedEvents = new ArrayList<>(500);

  /**
   * The list of events that mostly were created and listed by this player.
   *
   * @return a stream of the named events.
   */
  public Stream<RREvent> events() {
    return namedEvents.stream();
  }

  /**
   * The named events of this world.
   *
   * @return
   */
  public Iterable<RREvent> getAllNamedEvents() {
    return namedEvents;
  } // All events

  /**
   * Lookup the RREvent supplied.
   */
  public RREvent event(String name) {
    if ((name == null) || (name.length() == 0)) {
      return null;
    }

    for (RREvent e : namedEvents) {
      if (e.getName().equals(name)) {
        return e;
      }
    }
    return null;
  }

  /**
   * Adds the given RREvent to the list of named events.
   */
  public synchronized boolean add(RREvent e) {
    if (e == null) {
      throw new IllegalArgumentException(
              "Can not add a null object to the master internal database.");
    }

    if (e.getName() == null) {
      throw new IllegalArgumentException(
              "Can not add an object with a null name to the list of named events.");
    }

    // Duplicates are allowed, and ArrayList.add always returns true. event() returns the first one
    // with a matching name.
    return namedEvents.add(e); // whether or not it was ultimately added.
  }

  // ========================================================================================================

  /**
   * Objects listed by hashtag.
   * <p>
   * All hashtag searches must be done exactly, i.e. #grey could not expect to match #greyhouse #grey
   * #greyish.
   */
  private HashMap<String, ArrayList<RRObject>> taggedObjects = new HashMap<>();

  public Stream<String> tags() {
    return taggedObjects.keySet().stream();
  }

  public Stream<String> tags(Name o) {
    return taggedObjects.keySet().stream();
  }

  public Stream<RRObject> objectsWithTag(String tag) {
    // An unknown tag yields an empty stream.
    return taggedObjects.getOrDefault(tag, new ArrayList<>()).stream();
  }

  public void addTag(String tag, RRObject o) {
    // A valid tag starts with "#", contains no space and is at most 25 characters, e.g. "#grey"
    // with 5. Matching is exact and case-sensitive, and the same object added twice is listed
    // twice.
    if (tag.startsWith("#") && (!tag.contains(" ")) && (tag.length() <= 25)) {
      if (!taggedObjects.containsKey(tag)) {
        taggedObjects.put(tag, new ArrayList<>(1));
      }
      taggedObjects.get(tag).add(o);
    } else {
      throw new IllegalArgumentException("The proposed tag isn't a valid tag: " + tag);
    }
  }

  // ========================================================================================================
  /** All links added to this world. **/
  private HashMap<Type, ArrayList<TypeLink>> linkedTypes = new HashMap<>();

  public Stream<TypeLink> links() {
    return linkedTypes.values().stream().flatMap(list -> list.stream());
  }

  public Stream<TypeLink> linksFor(Type type) {
    // The type must already have a link. Otherwise get returns null and stream() throws
    // NullPointerException.
    return linkedTypes.get(type).stream();
  }

  public void addLink(TypeLink link) {
    // A list is created on first use per type; later links of that type are appended.
    if (linkedTypes.get(link.rrtype) == null) {
      linkedTypes.put(link.rrtype, new ArrayList<>(2));
    }
    linkedTypes.get(link.rrtype).add(link);
  }

  // ========================================================================================================
  /**
   * This world's single engine, which works between UI, model and data. Not serialized.
   */
  private transient WorldEngine engine = new WorldEngine(this);

  public WorldEngine engine() {
    return engine;
  }

  // ========================================================================================================
// World Listeners
  private transient EventListenerList listenerList = new EventListenerList();

  /**
   * Adds a listener only if the same listener instance (compared by identity, not by equals)
   * hasn't been added before.
   */
  public synchronized void addWorldListener(WorldListener listener) {
    for (WorldListener alreadyListeningListener : listenerList.getListeners(WorldListener.class)) {
      if (listener == alreadyListeningListener) {
        return;
      }
    }
    listenerList.add(WorldListener.class, listener);
  }

  /**
   * Removes this listener.
   */
  public synchronized void removeWorldListener(WorldListener listener) {
    listenerList.remove(WorldListener.class, listener);
  }

  /**
   * Notifies all registered listeners of this event.
   * <p>
   * The event is also written to the engine log unless this is the baseline world.
   */
  public void fireEvent(WorldEvent event) {
    // Log to the engine log unless this is the baseline.
    if (!this.isBaseline()) {
      // Logging happens before any listener runs, for every non-baseline world. The method is not
      // synchronized, so listeners run on the caller's thread.
      this.persistence().getEngineLogFile().logEvent(event);
    }

    // getListeners returns a new array, so a listener that adds or removes listeners during the
    // loop does not change this pass.
    for (WorldListener listener : listenerList.getListeners(WorldListener.class)) {
      listener.worldChanged(event);
    }
  }

  // ================================================================================================

  private static final ImageIcon explore_big
          = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/world_explore_big.png"));
  /**
   * All icons load once at class initialization and are shared by every world. Bright variants
   * derive from the same resources.
   */
  private static final ImageIcon explore_bigbright
          = new ImageIcon(Source.getBrighterIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/world_explore_big.png")));
  private static final ImageIcon explore_small
          = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/world_explore_small.png"));
  private static final ImageIcon explore_smallbright
          = new ImageIcon(Source.getBrighterIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/world_explore_small.png")));

  private static final ImageIcon contribute_big
          = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/world_contribute_big.png"));
  private static final ImageIcon contribute_bigbright
          = new ImageIcon(Source.getBrighterIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/world_contribute_big.png")));
  private static final ImageIcon contribute_small
          = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/world_contribute_small.png"));
  private static final ImageIcon contribute_smallbright
          = new ImageIcon(Source.getBrighterIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/world_contribute_small.png")));

  /** A representative image for this world's type. **/
  public ImageIcon getBigIcon() {
    if (isBaseline()) {
      return explore_big;
    }
    return contribute_big;
  }

  /** A representative image for this world's type. **/
  public ImageIcon getBigBrightIcon() {
    if (isBaseline()) {
      return explore_bigbright;
    }
    return contribute_bigbright;
  }

  /** A representative image for this world's type. **/
  public ImageIcon getSmallIcon() {
    if (isBaseline()) {
      return explore_small;
    }
    return contribute_small;
  }

  /** A representative image for this world's type. **/
  public ImageIcon getSmallBrightIcon() {
    if (isBaseline()) {
      return explore_smallbright;
    }
    return contribute_smallbright;
  }

  // ================================================================================================
  // Constructing ===================================================================================
  // ================================================================================================
  /**
   * Called by every constructor to set up the world's databases and layers.
   */
  private void initWorld() {
    factoids = new FactoidDatabase(this);
    citations = new CitationDatabase();
    subtypes = new TypeRegistry<>();
    persistence = new WorldPersistence(this);

    routes = new RouteNetwork(this);
    taggedObjects = new HashMap<>();
    linkedTypes = new HashMap<>();

    // Every layer gets a list up front, so layeredFeatures.get never returns null for a
    // constructed world.
    for (WorldLayer g : WorldLayer.values()) {
      layeredFeatures.put(g, new ArrayList<>(1000));
    }
  }

  public World() {
    this.name = BASELINE_NAME;
    initWorld();
    // The persistence only exists after initWorld, so its source is set afterwards.
    this.persistence.source(BASELINE_SOURCE);
  }

  public World(String name) throws IOException {
    this.name = name;
    initWorld();
    this.persistence.source(IOUtilities.getWorldsPath());
  }

  /**
   * The name and sources for this world. Only the local source is used for persistence.
   */
  public World(String name, Source onlineSource, Source localSource) throws IOException {
    this.name = name;
    initWorld();
    // onlineSource is not stored; only localSource reaches persistence.
    this.persistence.source(localSource);
  }

  // ================================================================================================
  /**
   * The name of this world.
   */
  private String name = "Unnamed World";

  /**
   * The factoidDatabase which holds all previously or currently active fact snippets.
   */
  private FactoidDatabase factoids;

  /**
   * The citations of this world.
   */
  private CitationDatabase citations;

  /**
   * The available subtypes of this world, keyed by type and name.
   */
  private TypeRegistry<RRObjectSubType> subtypes;

  /**
   * The persistence of this world. Its source is not necessarily the same as that implied by the
   * world name.
   */
  private WorldPersistence persistence;

  /** The known crosswalks, ramps, carroads, esplanades, freeways and so forth. **/
  private RouteNetwork routes;

  // ================================================================================================

  /**
   * Replaces this world's contents with copies of the other world's contents.
   */
  public void copyFrom(World otherWorld) {
    factoids = otherWorld.factoids.clone(this);
    subtypes = (TypeRegistry) otherWorld.subtypes.clone();
    citations = otherWorld.citations;
    // These are shallow copies. The maps and lists are new, but the objects, events, tag lists and
    // link lists inside them are shared with otherWorld. Citations are shared outright.
    completeFeatures = (HashMap) otherWorld.completeFeatures.clone();
    namedEvents = (ArrayList) otherWorld.namedEvents.clone();
    routes = otherWorld.routes.clone(this);
    taggedObjects = (HashMap) otherWorld.taggedObjects.clone();
    linkedTypes = (HashMap) otherWorld.linkedTypes.clone();

    // Each layer gets its own list, so later adds to one world's layers don't show in the other. A
    // missing layer in otherWorld becomes an empty list.
    for (WorldLayer g : WorldLayer.values()) {
      layeredFeatures.put(
              g, otherWorld.layeredFeatures.get(g) == null ? new ArrayList<>()
              : new ArrayList(otherWorld.layeredFeatures.get(g)));
    }

    // Do NOT copy persistence
    // Do NOT engine
    // Do NOT userAgent
  }

  /**
   * Takes over the other world's factoids, subtypes, citations, events, routes, tags and links,
   * keeping this world's objects.
   */
  public void merge(World otherWorld) {
    factoids = otherWorld.factoids.clone(this);
    subtypes = (TypeRegistry) otherWorld.subtypes.clone();
    citations = otherWorld.citations;
    // Events, tags and links are assigned, not copied: afterwards both worlds hold the same
    // collections, and changes through either show in both. This world's objects and layers are
    // kept.
    namedEvents = otherWorld.namedEvents;
    routes = otherWorld.routes.world(this);
    taggedObjects = otherWorld.taggedObjects;
    linkedTypes = otherWorld.linkedTypes;

    // Do NOT copy persistence
    // Do NOT engine
    // Do NOT userAgent
  }

  /**
   * Empties the databases, objects, events, routes, tags, links and layers of this world and
   * notifies listeners.
   */
  public synchronized void clear() {
    // Citations are not cleared. Listeners are notified only after every other collection is
    // empty.
    factoids.clear();
    subtypes.clear();

    completeFeatures.clear();
    namedEvents.clear();
    routes.clear();
    taggedObjects.clear();
    linkedTypes.clear();

    for (WorldLayer g : WorldLayer.values()) {
      layeredFeatures.get(g).clear();
    }
    fireEvent(new WorldEvent.WorldClearEvent());
  }

  // ================================================================================================
  /**
   * Reads this world's databases, events, routes, tags and links from binary.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Fields must be read in exactly the order writeObject writes them. Only these seven are
    // restored. There is no defaultReadObject call, and no World constructor or field initializer
    // runs on deserialization, so the name, objects, layers, dates, persistence, engine, listeners
    // and user agent keep Java's default null or false values.
    factoids = (FactoidDatabase) in.readObject();
    subtypes = (TypeRegistry) in.readObject();
    citations = (CitationDatabase) in.readObject();
    namedEvents = (ArrayList) in.readObject();
    routes = (RouteNetwork) in.readObject();
    taggedObjects = (HashMap) in.readObject();
    linkedTypes = (HashMap) in.readObject();
  }

  /**
   * Writes this world's databases, events, routes, tags and links to binary.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // The write order is the stream format. Reordering, adding or dropping a field breaks reading
    // of binaries written before, and so does changing serialVersionUID.
    out.writeObject(factoids);
    out.writeObject(subtypes);
    out.writeObject(citations);
    out.writeObject(namedEvents);
    out.writeObject(routes);
    out.writeObject(taggedObjects);
    out.writeObject(linkedTypes);
  }

  // ================================================================================================
  /**
   * The name of this world.
   */
  @Override
  public String toString() {
    return name;
  }

  /**
   * Worlds are equal when their names and persistence sources match.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof World) {
      World other = (World) o;
      // Sources are compared by their string form here, unlike isBaseline, which compares the
      // Source instance.
      if ((name.equals(other.name)) && (persistence().source().toString().equals(
              other.persistence().source().toString()))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 3;
    // Uses only the name, which equals also requires to match, so equal worlds hash alike.
    // Example: a null name gives 67 * 3 + 0 = 201.
    hash = 67 * hash + Objects.hashCode(this.name);
    return hash;
  }

}
