package org.cymetix.api.object;

import java.awt.image.BufferedImage;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.api.world.Type;
import org.cymetix.api.world.TypeRegistry;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.handler.Exists;
import org.cymetix.kernal.engine.handler.GenericEvent;
import org.cymetix.kernal.util.BooleanPolicy;
import org.cymetix.manager.display.render2d.IconRenderer;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.world.location.City;

/**
 *  The {@code RRObjectType} is the abstract base class of every type of
 *  in-world object within the Running Reality system.
 *  <p>
 *  Each type is a singleton that registers itself in the directory when it
 *  is created. It declares the relationship classes and event classes that
 *  objects of the type may take part in, along with how they are rendered.
 *  <p>
 *  @see Proposal
 */
public abstract class RRObjectType implements Type, Serializable {
    
    
    
    // ++  DIRECTORY  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    // ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    // ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    
    
    
    /**
     *  Create an RRObjectType with no allowed RelationshipTypes but with the
     *  default {@link GenericEvent} EventType, and register it in the
     *  directory. This constructor is to be called by the actual RRObjectType
     *  subclass which declares the type.
     */
    protected RRObjectType() {
        // Registration happens in the base constructor, before any subclass constructor body has
        // run, so the directory can see this instance before the subclass has finished setting it
        // up. The field initializers of this class have already run at this point.
        Directory.ObjectTypes.add(this);
        
        // Every type starts out allowing GenericEvent. Because association is still null here,
        // GenericEvent is never tied to a relationship.
        allowedEventClasses.add(GenericEvent.class);
    }
    
    
    
    @Override
    public String name() {
        // This is the fully qualified class name, which is the key used in the directory and by
        // readResolve.
        return this.getClass().getName();
    }
    private transient String shortName = null;
    @Override
    public String shortName() {
        if (shortName == null) {
            // This is computed once and interned. The field is transient, so it is recomputed
            // after deserialization.
            shortName = this.getClass().getSimpleName().intern();
        }
        return shortName;
    }
    private transient String pluralName;
    public String pluralName() {
        if (pluralName == null) {
            // With no plural set, the short name is returned unchanged, without any suffix added.
            return shortName();
        }
        else {
            return pluralName;
        }
    }
    protected final void pluralName(String pluralName) {
        this.pluralName = pluralName;
    }
    
    
    
    /**
     *  Returns the short name of the object type (its simple class name).
     * 
     *  @return     Returns the short classname of this unique object type.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
    
    
    
    // ++  CLASS MODELING  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    // ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    // ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    
    
    
    /**
     *  The text description for this in-world concept ({@code Type}).
     */
    private transient String description = "";
    @Override
    public final String description() {
        return description;
    }
    public final void description(String description) {
        this.description = description;
    }
    
    
    
    /**
     *  A recommended visual representation.
     *  The default icon is a brick.
     */
    private transient BufferedImage icon = null;
    @Override
    public final BufferedImage icon() {
        if (icon == null) {
            // The default icon is fetched again on every call and never stored in the icon field.
            return org.cymetix.kernal.io.Source.getIcon("/org/cymetix/manager/palette/iconset2/brick.png");
        }
        else {
            return icon;
        }
    }
    public final void icon(BufferedImage icon) {
        this.icon = icon;
    }
    
    
    
    /**
     *  A recommended visual representation.
     *  The default color is null.
     */
    private transient Color color = null;
    public final Optional<Color> color() {
        return Optional.ofNullable(color);
    }
    public final void color(Color color) {
        this.color = color;
    }
    
    
    
    public boolean isGeographicFeature() {
        // These are substring tests on names, so the package or class name only has to contain the
        // fragment somewhere.
        if (this.getClass().getPackage().getName().contains("model.world.planet")) {
            return true;
        }
        else if (this.name().contains("world.route.River") ||
                 this.name().contains("world.route.Canal") ||
                 this.name().contains("world.route.Stream")) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public boolean isMilitary() {
        if (this.getClass().getPackage().getName().contains("model.organization.military")) {
            return true;
        }
        else if (this.isMilitaryUnit()) {
            return true;
        }
        else {
            return false;
        }
    }
    public boolean isMilitaryUnit() {
        String[] types = {"Infantry", "Cavalry", "Artillery",
            "Archer", "Armor", "Elephant", "Marines", "MechanizedInfantry",
            "FieldHeadquarters"};
        for (String t : types) {
            // This tests the fully qualified name, so a fragment in the package path also counts
            // as a match.
            if (this.name().contains(t)) {
                return true;
            }
        }
        return false;
    }
    
    
    
    // **  RENDERER  **
    
    
    
    /**
     *  A way of rendering this object.
     */
    private transient Renderer renderer = new IconRenderer();
    @Override
    public final Renderer renderer() {
        return renderer;
    }
    public final void renderer(Renderer renderer) {
        this.renderer = renderer;
    }
    
    
    
    /**
     *  A way of rendering this object in a 3D context.
     */
    private transient Renderer3D renderer3d = null;
    public final Renderer3D renderer3D() {
        return renderer3d;
    }
    public final void renderer3D(Renderer3D renderer3d) {
        this.renderer3d = renderer3d;
    }
    
    
    
    // ++  RENDER POLICIES  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    
    
    
    private transient BooleanPolicy renderPolicy_explicit = null;
    public final BooleanPolicy getRenderPolicyForExplicitObjects() {
        if (renderPolicy_explicit == null) {
            // The policy is created on first use and then reused for the life of this type
            // instance.
            renderPolicy_explicit = RenderPolicy.getPolicyToShowExplicitObjectOfType(this);
        }
        return renderPolicy_explicit;
    }
    
    
    
    private transient BooleanPolicy renderPolicy_inferred = null;
    public final BooleanPolicy getRenderPolicyForInferredObjects() {
        if (renderPolicy_inferred == null) {
            renderPolicy_inferred = RenderPolicy.getPolicyToShowInferredObjectOfType(this);
        }
        return renderPolicy_inferred;
    }
    
    
    
    // **  DURATION ESTIMATOR  **
    
    private transient StateTimelineDurationEstimator durationEstimator = null;
    
    public final StateTimelineDurationEstimator getDurationEstimator() {return durationEstimator;}
    public final void setDurationEstimator(StateTimelineDurationEstimator durationEstimator) {
        this.durationEstimator = durationEstimator;
    }
    
    
    
    // ++  RELATIONSHIPS  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    // ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    // ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    
    
    
    private transient final List<Class<? extends Relationship>> allowedRelationshipClasses = new ArrayList<Class<? extends Relationship>>(2);
    
    public List<Class<? extends Relationship>> relationships() {
        // This is a read-only view of the live list, so relationships declared later also show up
        // through views handed out earlier.
        return Collections.unmodifiableList(this.allowedRelationshipClasses);
    }
    public List<Class<? extends Relationship>> getAllowedRelationshipClasses() {
        return Collections.unmodifiableList(allowedRelationshipClasses);
    }
    
    
    
    /**
     *  Returns a list of all the allowed relationship classes for a
     *  given candidate type. This is useful for testing whether a given
     *  object of this type can possess or hold a relationship with an
     *  object of the candidate type.
     * 
     *  @param  candidateType   The candidiate RRObjectType that should be
     *                          considered as the relationship target type.
     */
    public List<Class<? extends Relationship>> getAllowedRelationshipClasses(RRObjectType candidateType) {
        // A null candidate means no filtering, and the full allowed list is returned.
        if (candidateType == null) {
            return getAllowedRelationshipClasses();
        }
        else {
            ArrayList<Class<? extends Relationship>> list = new ArrayList<Class<? extends Relationship>>();
            for (Class<? extends Relationship> rclass : allowedRelationshipClasses) {
                for (RRObjectType otype : Relationship.getAllowedObjectTypes(rclass)) {
                    // Types are singletons, so they are compared by identity.
                    if (candidateType == otype) {
                        list.add(rclass);
                    }
                }
            }
            
            return Collections.unmodifiableList(list);
        }
    }
    
    
    
    public Class<? extends Relationship> getRelationshipClass(String name) {
        for (Class<? extends Relationship> rclass : allowedRelationshipClasses) {
            // The first declared relationship with this simple name wins. If none matches, the
            // result is null.
            if (rclass.getSimpleName().equals(name)) {
                return rclass;
            }
        }
        return null;
    }
    
    
    
    
    
    /**
     *  Cache of the last relationship class found by the expansive search.
     */
    private transient Class<? extends Relationship> cachedLastLookup = null;
    
    
    
    /**
     *  A method to expand the lookup of all relationship classes and search
     *  for all possible similar relationships. This method will look up
     *  the object types of related relationships as well.
     *  <p>
     *  This method {@code getRelationshipClassUsingAnExpansiveSearch} has two
     *  lookups.<br>
     *  1. Search among only the relational types that this type can perform.<br>
     *  2. Search among the target object types of those relationships, and
     *      the relational types those target types can perform with this
     *      type.<br>
     * 
     *  @param  name    The name must exactly match the Class name, or an object
     *                  type name.
     *  @return         Returns a Class matching the given name that is allowed
     *                  for some relationship between an object of the current
     *                  type and another type.
     */
    public final Class<? extends Relationship> getRelationshipClassUsingAnExpansiveSearch(final String name) {
        // The cache holds only the last successful result and is matched by simple name. It is
        // overwritten below, including being set to null when the simple lookup misses.
        if (cachedLastLookup != null) {
            if (cachedLastLookup.getSimpleName().equals(name)) {
                return cachedLastLookup;
            }
        }
        
        
        // Try a simple lookup first.
        cachedLastLookup = getRelationshipClass(name);
        if (cachedLastLookup != null) {
            return cachedLastLookup;
        }
        
        
        // Now try a second lookup.
        for (Class<? extends Relationship> rclass : relationships()) {
            if (rclass.getSimpleName().equals(name)) {
                cachedLastLookup = rclass;
                return rclass;
            }
            else if (rclass.getSimpleName().equals("Movement") && name.equals("Location")) {
                // "Location" is accepted as a name for Movement.
                return rclass;
            }
            
            
            // If there's no match by relationship class, try to match against
            // the other type.
            
            // Start with looking up the relationship class in a reverse manner.
            for (RRObjectType otype : Relationship.getAllowedObjectTypes(rclass)) {
                if (otype.shortName().equals(name)) {
                    cachedLastLookup = rclass;
                    return rclass;
                }
                else {
                    // These are the other type's relationships whose allowed targets include this
                    // type. They are returned without being cached.
                    for (Class<? extends Relationship> rclass2 : otype.getAllowedRelationshipClasses(this)) {
                        if (rclass2.getSimpleName().equals(name)) {
                            // We found a match in the other type.
                            return rclass2;
                        }
                    }
                }
            }
        }
        
        
        
        return null;
    }
    
    
    
    private transient Class<? extends Relationship> allowedLocationRelationshipClass = null;
    /**
     *  Determines whether a location relationship was declared with a call
     *  to setAllowedLocationRelationshipClass(). This is used in cases where
     *  we need to test whether an RRObject might have location information.
     *  <p>
     *  This only tests to see if a location type was <i>declared</i> for this
     *  class, not whether there is a active location relationship in a
     *  particular instance of this class.
     * 
     *  @return     Returns true if {@link #allowedLocationRelationshipClass}
     *              has been set to a non-null value.
     * 
     *  @see #getAllowedLocationRelationshipClass()
     *  @see #setAllowedLocationRelationshipClass(java.lang.Class)
     */
    public final synchronized boolean hasLocation() {
        return this.allowedLocationRelationshipClass != null;
    }
    public final Optional<Class<? extends Relationship>> location() {
        return Optional.ofNullable(allowedLocationRelationshipClass);
    }
    public final Class<? extends Relationship> getAllowedLocationRelationshipClass() {
        return this.allowedLocationRelationshipClass;
    }
    /**
     * The class is added to the allowed list at most once. Calling this again with a different
     * class leaves the earlier class allowed but no longer used as the location.
     */
    protected final synchronized void setAllowedLocationRelationshipClass(Class<? extends Relationship> rclass) {
        
        // If the given class is not already allowed, add it.
        if (!this.allowedRelationshipClasses.contains(rclass)) {
            this.allowedRelationshipClasses.add(rclass);
        }
        
        
        // Now make it the allowed location relationship class.
        this.allowedLocationRelationshipClass = rclass;
    }
    
    
    
    /**
     *  The class of relationship class that should be linked to when
     *  this object is "brought to life" in the world. In contrast with the
     *  location relationship, the appearance relationship helps a particular
     *  object "appear" at a certain time in the world and then disappear
     *  at another time in the world.
     */
    private transient Class<? extends Relationship> allowedAppearanceRelationshipClass = null;
    
    public final Optional<Class<? extends Relationship>> appearance() {
        return Optional.ofNullable(getAllowedAppearanceRelationshipClass());
    }
    
    /**
     *  Fetches the appearance relationship for this type, or determines it
     *  if it has not been set yet.
     *  
     *  @return     Returns the allowed appearance relationship class for this
     *              type, or null if none.
     */
    public final Class<? extends Relationship> getAllowedAppearanceRelationshipClass() {
        // If no appearance was set explicitly, the first Appearance subclass in declaration order
        // is chosen and then kept. If none is declared, the list is scanned again on every call.
        if (allowedAppearanceRelationshipClass == null) {
            // Look through the list of allowed relationship classes
            // for one that is an appearance. The first one found is used.
            for (Class<? extends Relationship> rclass : allowedRelationshipClasses) {
                if (Appearance.class.isAssignableFrom(rclass)) {
                    // It is an appearance class. Lock in on it.
                    allowedAppearanceRelationshipClass = rclass;
                    break;
                }
            }
        }
        return this.allowedAppearanceRelationshipClass;
    }
    /**
     * An explicit call replaces any appearance class that was chosen earlier by the scan in the
     * getter.
     */
    protected final synchronized void setAllowedAppearanceRelationshipClass(Class<? extends Relationship> rclass) {
        // If the given class is not already allowed, add it.
        if (!this.allowedRelationshipClasses.contains(rclass)) {
            this.allowedRelationshipClasses.add(rclass);
        }
        
        
        // Now make it the allowed appearance relationship class.
        this.allowedAppearanceRelationshipClass = rclass;
    }
    
    
    
    private transient Class<? extends Relationship> allowedOwnerRelationshipClass = null;
    
    public final Optional<Class<? extends Relationship>> owner() {
        return Optional.ofNullable(allowedOwnerRelationshipClass);
    }
    
    public final Class<? extends Relationship> getAllowedOwnerRelationshipClass() {
        return this.allowedOwnerRelationshipClass;
    }
    /**
     * As with location, the class is added to the allowed list only once, and the last call
     * decides the owner class.
     */
    protected final synchronized void setAllowedOwnerRelationshipClass(Class<? extends Relationship> rclass) {
        // If the given class is not already allowed, add it.
        if (!this.allowedRelationshipClasses.contains(rclass)) {
            this.allowedRelationshipClasses.add(rclass);
        }
        
        
        // Now make it the allowed owner relationship class.
        this.allowedOwnerRelationshipClass = rclass;
    }
    
    
    
    // ++  EVENT CLASSES REGIONAL  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    // **  ATTRIBUTES  **  **  **  **  **  **  **  **  **  **  **  **  **  **  **  **  **  **
    
    
    
    /**
     *  A list of all allowed event types for this object type.
     */
    private transient ArrayList<Class<? extends RREvent>> allowedEventClasses = new ArrayList<Class<? extends RREvent>>(2);
    
    
    
    /**
     *  A list of all the event classes that accompany a given
     *  relationship class. This allows for quickly instantiating an event
     *  given a Relationship Class.
     */
    @SuppressWarnings({"UseOfObsoleteCollectionType", "CollectionWithoutInitialCapacity"})
    private transient HashMap<Class<? extends Relationship>, ArrayList<Class<? extends RREvent>>> associatedEventClasses = new HashMap<Class<? extends Relationship>, ArrayList<Class<? extends RREvent>>>();
    /**
     *  The relationship to associate with for the next added event classes.
     */
    private transient Class<? extends Relationship> association;
    
    
    
    /**
     *  Allows the given event class for this type and associates it with the
     *  relationship set by the last call to associateWith().
     */
    public final synchronized RRObjectType add(Class<? extends RREvent> allowableEventClass) {
        // Adding the same event class twice stores it twice, both here and in the association
        // list.
        this.allowedEventClasses.add(allowableEventClass);
        
        
        // The association is sticky: every add call goes to the relationship named in the most
        // recent associateWith, until that is called again.
        if (association != null) {
            // The list is never missing here, because associateWith and associateWithLink create
            // it whenever they set a non-null association.
            this.associatedEventClasses.get(association).add(allowableEventClass);
        }
        else {
            System.out.println("Unassociated event " + allowableEventClass.getSimpleName() + " for type " + this.shortName());
        }
        
        
        return this;
    }
    
    
    
    public final synchronized RRObjectType associateWith(Class<? extends Relationship> rclass) {
        // If the given class is not already allowed, add it.
        if (!this.allowedRelationshipClasses.contains(rclass)) {
            this.allowedRelationshipClasses.add(rclass);
        }
        
        // Passing null clears the association, so the events added afterwards are unassociated.
        this.association = rclass;
        
        if (rclass != null) {
            if (!this.associatedEventClasses.containsKey(rclass)) {
                // Initialize.
                this.associatedEventClasses.put(rclass, new ArrayList<Class<? extends RREvent>>(2));
            }
        }
        
        return this;
    }
    
    
    
    public final synchronized RRObjectType associateWithLink(Class<? extends RelationshipLink> rlinkclass) {
        // The relationship is taken from the class that encloses the link class. A link class that
        // is not nested inside another class gives null and is rejected.
        final Class<? extends Relationship> rclass = (Class<? extends Relationship>)rlinkclass.getEnclosingClass();
        if (rclass == null) {
            throw new IllegalArgumentException();
        }
        
        
        // If the given class is not already allowed, add it.
        if (!this.allowedRelationshipClasses.contains(rclass)) {
            this.allowedRelationshipClasses.add(rclass);
        }
        
        
        this.association = rclass;
        
        if (rclass != null) {
            if (!this.associatedEventClasses.containsKey(rclass)) {
                // Initialize.
                this.associatedEventClasses.put(rclass, new ArrayList<Class<? extends RREvent>>(2));
            }
        }
        
        return this;
    }
    
    
    
    /**
     *  Returns the Relationship class that is associated with an event class.
     *  Returns null for {@link Exists} and for allowed event classes that have
     *  no associated relationship. For Governed types, the associations of
     *  the Government type are searched as well.
     * 
     *  @param  eclass      The RREvent class to test, cannot be null.
     *  @throws IllegalArgumentException if the event class is not allowed.
     */
    public final Class<? extends Relationship> getAssociatedRelationshipForEventClass(Class<? extends RREvent> eclass) {
        // Exists returns null before any allowed check, so it never throws, even when it was not
        // added to this type.
        if (eclass == Exists.class) {
            return null;
        }
        
        
        // HashMap iteration order is unspecified. If one event class is associated with several
        // relationships, which relationship is returned is not predictable.
        for (Class<? extends Relationship> rclass : this.associatedEventClasses.keySet()) {
            final ArrayList<Class<? extends RREvent>> associationList = this.associatedEventClasses.get(rclass);
            if (associationList.contains(eclass)) {
                return rclass;
            }
        }
        
        
        // We didn't find that relationship class. If possible, try to read
        // the relationship class for the owning object type.
        {
            // Events added while no association was set land here and return null instead of
            // throwing.
            if (allowedEventClasses.contains(eclass)) {
                // The event class is allowed; it just doesn't have an
                // associated relationship class.
                return null;
            }
            else {
                // This type does not contain the requested event class.
                // However, it could be that the event class is in an owner's
                // type. If the relationship is Governed, then it's possible
                // there are other allowed relationship classes that are a part
                // of the owner object type.
                
                if (this.allowedOwnerRelationshipClass == Governed.class) {
                    // Only Government.TYPE among the owner's allowed types is consulted. Its own
                    // lookup may throw, which is caught below so the search can go on.
                    for (RRObjectType otype : Relationship.getAllowedObjectTypes(this.allowedOwnerRelationshipClass)) {
                        try {
                            if (otype == Government.TYPE) {
                                // Try to get the relationship class from the Government type.
                                final Class<? extends Relationship> rclass = otype.getAssociatedRelationshipForEventClass(eclass);
                                if (rclass != null) {
                                    return rclass;
                                }
                            }
                        }
                        catch (IllegalArgumentException subtleIAE) {
                            // Not allowed there either; keep looking.
                        }
                    }
                }
            }
        }
        
        
        // This is reached when the event class is neither allowed here nor resolvable through
        // Government.
        throw new IllegalArgumentException("The event class " + eclass.getSimpleName() + " is not allowed for object type " + shortName());
    }
    
    
    
    /**
     *  Returns a read-only list of all EventClasses permitted for this
     *  RRObjectType.
     * 
     *  @see RREvent
     */
    public final List<Class<? extends RREvent>> events() {
        return Collections.unmodifiableList(this.allowedEventClasses);
    }
    public final List<Class<? extends RREvent>> events(final Class<? extends org.cymetix.api.relationship.Relationship> filter) {
        return getEventClasses(filter);
    }
    
    
    
    /**
     *  Returns a read-only list of all EventClasses permitted for this
     *  RRObjectType.
     * 
     *  @see RREvent
     */
    public final List<Class<? extends RREvent>> getEventClasses() {
        return Collections.unmodifiableList(this.allowedEventClasses);
    }
    
    
    
    /**
     *  Returns a read-only list of all EventClasses associated with the
     *  given RR Relationship class, or all event classes if the filter is
     *  null. Returns an empty list if nothing is associated with the filter.
     * 
     *  @see RREvent
     */
    public final List<Class<? extends RREvent>> getEventClasses(Class<? extends Relationship> filter) {
        // Filtering by null returns every allowed event class, including those with no
        // association.
        if (filter == null) {
            return getEventClasses();
        }
        else if (this.associatedEventClasses.containsKey(filter)) {
            return Collections.unmodifiableList(associatedEventClasses.get(filter));
        }
        else {
            // This is an immutable empty list, returned for relationships that never had
            // associateWith called.
            return Collections.EMPTY_LIST;
        }
    }
    
    
    
    /**
     *  Returns a read-only list of the allowed events for a given event
     *  category. Simply specify some event category or event marker interface
     *  to see the list of only those events which carry that tag.
     * 
     *  @param  tag     One of the event type tags from the class {@link RREvent}.
     *                  This specifies a group of similar events to filter by.
     * 
     *  @return         Returns an unmodifiable list of the classes for all the
     *                  given possible event classes.
     * 
     *  @see RREvent.RREventTag
     */
    public final List<Class<? extends RREvent>> getEventClassesByTag(Class<? extends RREvent.RREventTag> tag) {
        if (tag == null) {
            return getEventClasses();
        }
        else {
            final ArrayList<Class<? extends RREvent>> filteredList = new ArrayList<Class<? extends RREvent>>(2);
            for (Class<? extends RREvent> eclass : allowedEventClasses) {
                // The tag matches marker interfaces and superclasses, so subclasses of a tagged
                // event are included.
                if (tag.isAssignableFrom(eclass)) {
                    filteredList.add(eclass);
                }
            }
            return Collections.unmodifiableList(filteredList);
        }
    }
    
    
    
    /**
     *  Searches for the given event class. Can do this by either searching
     *  the verb or by searching the camelCase event classname.
     * 
     *  @param  verb        The event verb (e.g. "mount"). This may use spaces
     *                      in the case of multi-word verbs (e.g. "suit up").
     *                      It may also use no spaces, in which case the class
     *                      will match but an auto-generated verb will be used.
     *  @param  preposition The preposition to use.
     * 
     *  @see RREvent
     */
    @SuppressWarnings("CallToThreadDumpStack")
    public final Class<? extends RREvent> getEventClass(final String verb, final Proposal.Preposition preposition) {
        // The camel-case form is compared with the simple class name, ignoring case. The raw verb
        // is compared with FACTOIDVERB, also ignoring case.
        final String verb_nospaces = RREvent.toCamelCase(verb);
        
        
        for (Class<? extends RREvent> eclass : allowedEventClasses) {
            if (eclass.getSimpleName().equalsIgnoreCase(verb_nospaces)) {
                return eclass;
            }
            else {
                try {
                    // getField also finds inherited public fields. A subclass without its own
                    // FACTOIDVERB therefore matches on its superclass's value, and the first match
                    // in allowedEventClasses order wins.
                    final java.lang.reflect.Field f = eclass.getField("FACTOIDVERB");
                    if (((String)f.get(null)).equalsIgnoreCase(verb)) {
                        // Found it!
                        return eclass;
                    }
                } catch (java.lang.NoSuchFieldException ignored) {
                } catch (java.lang.SecurityException ex) {
                    ex.printStackTrace();
                } catch (java.lang.IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (java.lang.IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        
        return null;
    }
    
    
    
    
    
    // ++  SUBTYPE LIST  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    // **  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    
    
    
    /**
     *  Creates a fully-qualified subtype name from the given simpler
     *  subtype name, prefixing it with the name of the class that called
     *  the caller of this method.
     * 
     *  @param  typename        The simple name of the given type.
     */
    public static String createFullyQualifiedSubTypeName(String typename) {
        // Index 0 of the stack trace is getStackTrace itself, 1 is this method and 2 is its
        // caller, so index 3 is the class that called the caller. For example, if a type class
        // calls a helper that calls this method with "Ford", the result is that type class's fully
        // qualified name followed by ".Ford". Adding or removing a call level between the type and
        // this method changes which class is used.
        return Thread.currentThread().getStackTrace()[3].getClassName() + "." + typename;
    }
    
    
    
    /**
     *  Cached list of the subtypes of this type, rebuilt whenever the hash
     *  code of the subtype registry changes.
     */
    private transient List<RRObjectSubType> allowedSubTypes = null;
    private transient int allowedSubTypes_checksum;
    
    
    
    public final List<RRObjectSubType> subtypes() {
        return getAllowedSubTypes();
    }
    
    public final List<RRObjectSubType> getAllowedSubTypes() {
        final TypeRegistry<RRObjectSubType> registry = Directory.getCurrentWorld().subtypeDatabase();
        
        
        
        // **  CACHING  **
        if (allowedSubTypes == null || allowedSubTypes_checksum != registry.hashCode()) {
            allowedSubTypes = new ArrayList<RRObjectSubType>(2);
            
            for (RRObjectSubType subtype : registry.getAll()) {
                if (subtype.getType() == this) {
                    allowedSubTypes.add(subtype);
                }
            }
            
            
            allowedSubTypes_checksum = registry.hashCode();
            
            // This is a warning only. The subtypes are still cached and returned for a type that
            // does not implement TypeThatAllowsSubTypes.
            if (!TypeThatAllowsSubTypes.class.isAssignableFrom(getClass())) {
                if (allowedSubTypes.size() > 0) {
                    System.out.println("Type " + this.getClass().getSimpleName() + " should not be allowed to have " + allowedSubTypes.size() + " subtypes.");
                }
            }
        }
        
        
        return Collections.unmodifiableList(allowedSubTypes);
    }
    
    
    
    // ++  MULTITON LOOKUP  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    // **  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++  ++
    
    
    
    /**
     *  Retrieves the registered type for the given name, loading and
     *  registering the type class if it is not registered yet.
     * 
     *  @param  typename    The fully-qualified name of the type.
     */
    public static RRObjectType lookup(String typename) throws IllegalArgumentException {
        // These suffix checks run before the directory lookup. Any name ending in "Nation" or
        // "City", from any package, resolves to Nation.TYPE or City.TYPE.
        if (typename.endsWith("Nation")) {
            // Look up the nation type.
            return Nation.TYPE;
        }
        else if (typename.endsWith("City")) {
            // Look up the city type.
            return City.TYPE;
        }
        else {
            // Try to read the object type out.
            RRObjectType type = Directory.ObjectTypes.get(typename);
            if (type == null) {
                // There is no object type under this name registered.
                // Try loading the class and reading its TYPE field.
                try {
                    // Only Running Reality classes are loaded.
                    if (typename.startsWith("org.cymetix.")) {
                        // Initializing the class runs its static initializers. Those normally
                        // create TYPE, whose constructor registers it, which is why the directory
                        // is read again below.
                        Class<?> c = Class.forName(typename, true, RRObjectType.class.getClassLoader());
                        if (RRObjectType.class.isAssignableFrom(c)) {
                            // Read the static TYPE instance of the class.
                            RRObjectType type_needing_registering = (RRObjectType)(c.getField("TYPE").get(null));
                            // Now just try to see if it got registered while
                            // loading. If it didn't, then we'll try to
                            // register it, if possible. That will fail if the
                            // the TYPE object was null.
                            type = Directory.ObjectTypes.get(typename);
                            if (type == null) {
                                if (type_needing_registering == null) {
                                    throw new IllegalArgumentException("The requested RRObjectType " + typename + " has an internal error and has a null TYPE static property.");
                                }
                                else {
                                    // We will now register it.
                                    Directory.ObjectTypes.add(type_needing_registering);
                                    
                                    // Now return the registered type.
                                    type = Directory.ObjectTypes.get(typename);
                                }
                            }
                        }
                        else {
                            throw new IllegalArgumentException("The requested RRObjectType " + typename + " is not a proper RRObjectType.");
                        }
                    }
                    else {
                        throw new IllegalArgumentException("The requested RRObjectType " + typename + " is not a valid type name.");
                    }
                } catch (java.lang.ClassNotFoundException ex) {
                    // Every loading failure is reported as IllegalArgumentException, so callers
                    // only need to handle that one exception.
                    throw new IllegalArgumentException("The requested RRObjectType " + typename + " does not exist.");
                } catch (java.lang.IllegalAccessException ex) {
                    throw new IllegalArgumentException("The requested RRObjectType " + typename + " has an internal error and did not properly register itself.");
                } catch (java.lang.NoSuchFieldException ex) {
                    throw new IllegalArgumentException("The requested RRObjectType " + typename + " has an internal error and does not have a TYPE static property.");
                } catch (SecurityException ex) {
                    throw new IllegalArgumentException("The requested RRObjectType " + typename + " has an internal error and did not properly register itself.");
                }
            }
            return type;
        }
    }
    
    
    
    public static RRObjectType lookupFromFactoidList(List<Factoid> factoids) throws IllegalArgumentException {
        if (factoids != null && ! factoids.isEmpty()) {
            final ArrayList<RRObjectType> candidateTypes = new ArrayList<RRObjectType>();
            
            for (Factoid fact : factoids) {
                if (fact.isVoided) {
                    continue;
                }
                // The type name is whatever follows the first '='. For example, "type =
                // org.cymetix.model.world.location.City" gives the City class name. With no
                // '=', indexOf returns -1 and the whole content is passed to lookup. A name that
                // cannot be resolved throws from lookup and aborts the whole list.
                if (fact.content.startsWith("type")) {
                    // Try to get the RR object type.
                    RRObjectType t = RRObjectType.lookup(fact.content.substring(fact.content.indexOf('=') + 1).trim());
                    // Duplicates are dropped, but first-seen order is kept, because that order
                    // decides the fallback below.
                    if (! candidateTypes.contains(t)) {
                        candidateTypes.add(t);
                    }
                }
            }
            
            if (candidateTypes.isEmpty()) {
                // The object named in the message comes from the first factoid, even when that
                // factoid is voided. If every factoid is voided, this exception is also reached.
                throw new IllegalArgumentException("[" + factoids.get(0).object + "] " + "None of " +
                        "the factoids provided appears to have RRObjectType information.");
            }
            
            if (candidateTypes.size() == 1) {
                return candidateTypes.get(0);
            }
            else {
                // Try to find a priority type, like Nation.TYPE or Province
                // if there are many types.
                RRObjectType[] priorityTypes = {Nation.TYPE, Province.TYPE, City.TYPE};
                for (RRObjectType t : priorityTypes) {
                    if (candidateTypes.contains(t)) {
                        return t;
                    }
                }
                // If none of them are represented, just use the first one.
                return candidateTypes.get(0);
            }
        }
        else {
            throw new IllegalArgumentException("No factoids provided so no RRObjectType information can be determined.");
        }
    }
    
    
    /**
     *  Marker interface for types that are allowed to have sub-types.
     */
    public static interface TypeThatAllowsSubTypes {
    }
    
    
    
    /**
     * All instance fields are transient, so a deserialized copy carries none of the declared
     * relationships, events or rendering. It is swapped for the instance registered under the same
     * class name. This keeps the identity checks (==) used throughout this class valid after
     * deserialization.
     */
    protected Object readResolve() throws ObjectStreamException {
        // Replace the deserialized copy with the registered instance
        // from the Directory.
        return Directory.ObjectTypes.get(this.name());
    }
    
}
