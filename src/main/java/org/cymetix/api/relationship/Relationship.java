/*
 * Models a two-sided relationship between objects, each side held by a RelationshipLink,
 * optionally bounded in time by initiating and concluding events, and carrying a set of factoids.
 * The first call to link() fills link1, the second fills link2, and a third call throws. Most
 * instance accessors assume both links are set, and resolve links lazily against
 * Directory.getCurrentWorld(). Static helpers inspect the RelationshipLink classes nested in a
 * Relationship subclass, through their annotations, to find link classes, allowed object types,
 * display names and icons. Custom serialization writes factoids as an unresolved set, which is
 * turned into a resolved set on first use.
 */
package org.cymetix.api.relationship;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.FactoidSet;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.view.RRDataView;
import org.cymetix.api.data.view.RelatedObjectList;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.handler.IsHandler;
import org.cymetix.kernal.engine.handler.SimpleInterpolationHandler;
import org.cymetix.kernal.engine.handler.SimpleProposalHandler;
import org.cymetix.kernal.util.RetrievalKey;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.object.edit.BasicDataEditor;
import org.cymetix.manager.object.edit.DataEditor;

@MetaDataAnnotations.HistoricalMeaning
@Relationship.Individual
@Relationship.Icon
public abstract class Relationship implements Serializable {

    private static final long serialVersionUID = 1916687124613657530L;

    /**
     * Most accessors below dereference link1 and link2 with no null check, so they need a fully
     * linked relationship.
     */
    private RelationshipLink link1;
    private RelationshipLink link2;

    /**
     * Fill order is fixed: the first call sets link1, the second sets link2, and a third throws
     * IllegalArgumentException. A null argument while link1 is still null leaves it null, so the
     * next call fills link1 again. Returns this so calls can be chained.
     */
    public final Relationship link(RelationshipLink link) {
        if (link1 == null) {
            link1 = link;
        } else {
            if (link2 != null) {
                throw new IllegalArgumentException("Can not modify relationship that has already been fully established.");
            }
            link2 = link;
        }
        return this;
    }

    /**
     * Builds the link through the class's no-argument constructor (Class.newInstance), so any link
     * class used here needs one; failures propagate as the declared exceptions.
     */
    public final Relationship link(RRObject object, Class<? extends RelationshipLink> rlinkclass) throws InstantiationException, IllegalAccessException {
        return link(rlinkclass.newInstance().object(object));
    }

    /**
     * The link carries only a name and stays unresolved until an accessor such as getObject1
     * resolves it.
     */
    public final Relationship link(Name name, Class<? extends RelationshipLink> rlinkclass) throws InstantiationException, IllegalAccessException {
        return link(rlinkclass.newInstance().name(name));
    }

    /**
     * A null argument is ignored and cannot clear an event set earlier; a later non-null call
     * replaces it.
     */
    public final Relationship linkInitiatingEvent(RREvent e) {
        if (e != null) {
            initiatingEvent = e;
        }
        return this;
    }

    public final Relationship linkConcludingEvent(RREvent e) {
        if (e != null) {
            concludingEvent = e;
        }
        return this;
    }

    /**
     * Both bounds are inclusive, because only before and after are tested. With an initiating
     * event on day 10 and a concluding event on day 20, day 9 gives false, days 10 and 20 give
     * true, and day 21 gives false. A missing event leaves that side unbounded; with neither event
     * set the result is always true.
     */
    public boolean isActiveOn(CalendarDate date) {
        if ((initiatingEvent != null && date.before(initiatingEvent.getDate()))
                || (concludingEvent != null && date.after(concludingEvent.getDate()))) {
            return false;
        }
        return true;
    }

    /**
     * Set only by linkInitiatingEvent, linkConcludingEvent and readAssociatedEvents.
     */
    private RREvent initiatingEvent = null;
    private RREvent concludingEvent = null;

    /**
     * Holds a classpath resource path; determinePreferredIcon falls back to this value when the
     * other link has no Icon of its own.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Icon {

        String value() default "/org/cymetix/manager/palette/iconset1/factoid_unselected.png";
    }

    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Individual {

        Class<? extends ProposalHandler> handler() default IsHandler.class;

        PropagationBehavior propagation() default PropagationBehavior.PROPAGATE_INDEFINITELY;

        Count count() default Count.ANY_NUMBER;
    }

    /**
     * Names the class that holds aggregate data, and the handler, interpolator, editor and view
     * classes paired with it.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Aggregate {

        Class<? extends AggregateRelationship> data();

        Class<? extends ProposalHandler> handler() default SimpleProposalHandler.class;

        Class<? extends InterpolationHandler> interpolator() default SimpleInterpolationHandler.class;

        Class<? extends DataEditor> editor() default BasicDataEditor.class;

        Class<? extends RRDataView> view() default RelatedObjectList.class;
    }

    public enum Count implements Serializable {

        ONE_EVER, ONE_AT_A_TIME, TWO_AT_A_TIME, THREE_AT_A_TIME, ANY_NUMBER
    }

    public enum PropagationBehavior implements Serializable {

        NO_PROPAGATION, PROPAGATE_INDEFINITELY, PROPAGATE_JUST_FROM_START_TO_END_DATES,
        PROPAGATE_UNTIL_HIT_ANOTHER_RELATIONSHIP_OR_EVENT_OF_SAME_TYPE,
        PROPAGATE_OVERRUNNING_IDENTICAL_RELATIONSHIPS_AND_EVENTS
    }

    @Inherited
    @Target({ElementType.METHOD, ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Pattern3DConstraints {

        boolean isAllowedToBeEmpty() default false;

        boolean rootSingleton() default true;

        Class<? extends Element3D>[] rootClass() default {};

        Class<? extends RRObjectType>[] modelFilter() default {};
    }

    public final RelationshipLink getRelationshipLink1() {
        return link1;
    }

    /**
     * Resolves link1 against the current world on first use, so later calls skip the lookup;
     * resolve may throw UnresolvedLinkException.
     */
    public final RRObject getObject1() throws UnresolvedLinkException {
        if (!link1.isResolved()) {
            link1.resolve(Directory.getCurrentWorld());
        }
        return link1.object();
    }

    /**
     * Needs no resolution, so it works on links created only from a Name.
     */
    public final Name getName1() {
        return link1.name();
    }

    public final Class<? extends RelationshipLink> getRelationshipLinkClass1() {
        return link1.getClass();
    }

    public final RelationshipLink getRelationshipLink2() {
        return link2;
    }

    public final RRObject getObject2() throws UnresolvedLinkException {
        if (!link2.isResolved()) {
            link2.resolve(Directory.getCurrentWorld());
        }
        return link2.object();
    }

    public final Name getName2() {
        return link2.name();
    }

    public final Class<? extends RelationshipLink> getRelationshipLinkClass2() {
        return link2.getClass();
    }

    /**
     * link1 is checked first, so when both link classes carry the annotation link1 is returned;
     * Optional.empty() means neither carries it.
     */
    public final Optional<RelationshipLink> getRelationshipLink(Class<? extends Annotation> hasAnnotation) {
        if (link1.getClass().isAnnotationPresent(hasAnnotation)) {
            return Optional.of(link1);
        } else if (link2.getClass().isAnnotationPresent(hasAnnotation)) {
            return Optional.of(link2);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Unlike the other accessors this tolerates unset links, so it can be called on a half-built
     * relationship.
     */
    public final boolean hasName(Name n) {
        return (link1 != null && link1.name().equals(n))
                || (link2 != null && link2.name().equals(n));
    }

    public final boolean isResolved() {
        return link1.isResolved() && link2.isResolved();
    }

    /**
     * Object types are compared by identity (==). link2 is resolved only when link1's object has
     * another type, and when both match link1 wins. Returns null when neither matches.
     */
    public final RRObject getObject(RRObjectType otype) throws UnresolvedLinkException {
        if (!link1.isResolved()) {
            link1.resolve(Directory.getCurrentWorld());
        }
        if (link1.object().type() == otype) {
            return link1.object();
        }
        if (!link2.isResolved()) {
            link2.resolve(Directory.getCurrentWorld());
        }
        if (link2.object().type() == otype) {
            return link2.object();
        }
        return null;
    }

    /**
     * Resolves each link, then checks both again, since only the second check guarantees that both
     * objects are present. me is matched by identity, so it must be the same instance the link
     * holds, not an equal copy.
     */
    public final RRObject getOther(RRObject me) throws UnresolvedLinkException {
        if (!link1.isResolved()) {
            link1.resolve(Directory.getCurrentWorld());
        }
        if (!link2.isResolved()) {
            link2.resolve(Directory.getCurrentWorld());
        }
        if (!(link1.isResolved() && link2.isResolved())) {
            throw new UnresolvedLinkException("Could not simultaneously resolve the two links [" + link1.name() + "] and [" + link2.name() + "] in this relationship.");
        }

        if (me == link1.object()) {
            return link2.object();
        } else if (me == link2.object()) {
            return link1.object();
        }
        throw new IllegalArgumentException("Object [" + me.name() + "] is not one of the two in this relationship.");
    }

    /**
     * Works on names alone, with no resolution. If both links carry the same name, the first
     * branch applies and link2's name is returned.
     */
    public final Name getOther(Name me) {
        if (me.equals(link1.name())) {
            return link2.name();
        } else if (me.equals(link2.name())) {
            return link1.name();
        }
        throw new IllegalArgumentException("Object [" + me + "] is not one of the two in this relationship.");
    }

    /**
     * Reports whether the counterpart of me is resolved, without trying to resolve it.
     */
    public final boolean isOtherResolved(Name me) {
        if (me.equals(link1.name())) {
            return link2.isResolved();
        } else if (me.equals(link2.name())) {
            return link1.isResolved();
        }
        throw new IllegalArgumentException("Object [" + me + "] is not one of the two in this relationship.");
    }

    /**
     * Matches with isAssignableFrom, so passing a common supertype of both link classes selects
     * link1. Unlike getObject1, this returns the link's object without resolving it first.
     */
    public final RRObject getObject(Class<? extends RelationshipLink> type) throws UnresolvedLinkException {
        if (type.isAssignableFrom(link1.getClass())) {
            return link1.object();
        }
        if (type.isAssignableFrom(link2.getClass())) {
            return link2.object();
        }
        throw new IllegalArgumentException("There is no [" + type.getSimpleName() + "] link in this relationship.");
    }

    public final Name getName(Class<? extends RelationshipLink> type) {
        if (type.isAssignableFrom(link1.getClass())) {
            return link1.name();
        }
        if (type.isAssignableFrom(link2.getClass())) {
            return link2.name();
        }
        throw new IllegalArgumentException("There is no [" + type.getSimpleName() + "] link in this relationship.");
    }

    /**
     * Matches by name rather than by object identity.
     */
    public final Class<? extends RelationshipLink> getRelationshipLinkClass(RRObject object) {
        if (link1.name().equals(object.name())) {
            return link1.getClass();
        }
        if (link2.name().equals(object.name())) {
            return link2.getClass();
        }
        throw new IllegalArgumentException("There is no [" + object.name() + "] in this relationship.");
    }

    public final Class<? extends RelationshipLink> getRelationshipLinkClass(Name name) {
        if (link1.name().equals(name)) {
            return link1.getClass();
        }
        if (link2.name().equals(name)) {
            return link2.getClass();
        }
        throw new IllegalArgumentException("There is no [" + name + "] in this relationship.");
    }

    public final boolean hasAssociatedInitiatingEvent() {
        return initiatingEvent != null;
    }

    public final boolean hasAssociatedConcludingEvent() {
        return concludingEvent != null;
    }

    public final RREvent getAssociatedInitiatingEvent() {
        return initiatingEvent;
    }

    public final RREvent getAssociatedConcludingEvent() {
        return concludingEvent;
    }

    /**
     * Only classes declared directly in rclass are scanned, through getDeclaredClasses, not nested
     * classes inherited from superclasses. Each nested link class is expected to carry
     * AllowedObjects. Each allowed type class must expose a public static field TYPE holding its
     * RRObjectType; a type whose lookup fails is logged at SEVERE and skipped. A type allowed by
     * two links appears twice.
     */
    public static List<RRObjectType> getAllowedObjectTypes(Class<? extends Relationship> rclass) {
        ArrayList<RRObjectType> list = new ArrayList();
        for (Class cclass : rclass.getDeclaredClasses()) {
            if (RelationshipLink.class.isAssignableFrom(cclass)) {
                Class<? extends RelationshipLink> lclass = (Class<? extends RelationshipLink>) cclass;
                for (Class<? extends RRObjectType> oclass : lclass.getAnnotation(RelationshipLink.AllowedObjects.class).value()) {
                    try {
                        list.add((RRObjectType) oclass.getField("TYPE").get(null));
                    } catch (Exception ex) {
                        Logger.getLogger(Relationship.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        return list;
    }

    /**
     * The excluded link class is the first one whose AllowedObjects contains typeToExclude's exact
     * class. If none matches, nothing is excluded. Example: with link A allowing type X and link B
     * allowing type Y, excluding X yields only Y's TYPE.
     */
    public static List<RRObjectType> getOtherAllowedObjectTypes(Class<? extends Relationship> rclass, RRObjectType typeToExclude) {
        Class<? extends RelationshipLink> lclassToExclude = getRelationshipLinkClass(rclass, typeToExclude);
        ArrayList<RRObjectType> list = new ArrayList();
        for (Class cclass : rclass.getDeclaredClasses()) {
            if (RelationshipLink.class.isAssignableFrom(cclass)) {
                Class<? extends RelationshipLink> lclass = (Class<? extends RelationshipLink>) cclass;
                if (lclass == lclassToExclude) {
                    continue;
                }

                for (Class<? extends RRObjectType> oclass : lclass.getAnnotation(RelationshipLink.AllowedObjects.class).value()) {
                    try {
                        list.add((RRObjectType) oclass.getField("TYPE").get(null));
                    } catch (Exception ex) {
                        Logger.getLogger(Relationship.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Compares simple names case-insensitively; returns null when no nested link class matches.
     */
    public static Class<? extends RelationshipLink> getRelationshipLinkClass(Class<? extends Relationship> rclass, String linkname) {
        for (Class cclass : rclass.getDeclaredClasses()) {
            if (RelationshipLink.class.isAssignableFrom(cclass)) {
                Class<? extends RelationshipLink> lclass = (Class<? extends RelationshipLink>) cclass;
                if (lclass.getSimpleName().equalsIgnoreCase(linkname)) {
                    return lclass;
                }
            }
        }
        return null;
    }

    /**
     * Compares typeToLink.getClass() by identity with each allowed class, so a subclass of an
     * allowed type does not match. The first link class that matches wins, and null means no
     * match.
     */
    public static Class<? extends RelationshipLink> getRelationshipLinkClass(Class<? extends Relationship> rclass, RRObjectType typeToLink) {
        for (Class cclass : rclass.getDeclaredClasses()) {
            if (RelationshipLink.class.isAssignableFrom(cclass)) {
                Class<? extends RelationshipLink> lclass = (Class<? extends RelationshipLink>) cclass;
                for (Class<? extends RRObjectType> oclass : lclass.getAnnotation(RelationshipLink.AllowedObjects.class).value()) {
                    if (oclass == typeToLink.getClass()) {
                        return lclass;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A Parent link maps to the first nested Element link and an Element link to the first Parent
     * link. Failing both annotations, the other link class is returned only when rclass declares
     * exactly two nested classes of any kind. Null otherwise.
     */
    public static Class<? extends RelationshipLink> getInverseRelationshipLinkClass(Class<? extends Relationship> rclass, Class<? extends RelationshipLink> lclass) {
        if (lclass.isAnnotationPresent(RelationshipLink.Parent.class)) {
            for (Class cclass : rclass.getDeclaredClasses()) {
                if (RelationshipLink.class.isAssignableFrom(cclass)) {
                    Class<? extends RelationshipLink> lclass1 = (Class<? extends RelationshipLink>) cclass;
                    if (lclass1.isAnnotationPresent(RelationshipLink.Element.class)) {
                        return lclass1;
                    }
                }
            }
        } else if (lclass.isAnnotationPresent(RelationshipLink.Element.class)) {
            for (Class cclass : rclass.getDeclaredClasses()) {
                if (RelationshipLink.class.isAssignableFrom(cclass)) {
                    Class<? extends RelationshipLink> lclass1 = (Class<? extends RelationshipLink>) cclass;
                    if (lclass1.isAnnotationPresent(RelationshipLink.Parent.class)) {
                        return lclass1;
                    }
                }
            }
        } else if (rclass.getDeclaredClasses().length == 2) {
            for (Class cclass : rclass.getDeclaredClasses()) {
                if (RelationshipLink.class.isAssignableFrom(cclass)) {
                    Class<? extends RelationshipLink> lclass1 = (Class<? extends RelationshipLink>) cclass;
                    if (lclass1 != lclass) {
                        return lclass1;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Skips the link class chosen by getRelationshipLinkClass(rclass, typeToExclude) and returns
     * the first remaining one. When both links allow the same type, the first is excluded and the
     * second is returned. When neither allows it, the first link class is returned.
     */
    @Deprecated
    public static Class<? extends RelationshipLink> getOtherRelationshipLinkClass(Class<? extends Relationship> rclass, RRObjectType typeToExclude) {
        Class<? extends RelationshipLink> lclassToExclude = getRelationshipLinkClass(rclass, typeToExclude);
        for (Class cclass : rclass.getDeclaredClasses()) {
            if (RelationshipLink.class.isAssignableFrom(cclass)) {
                Class<? extends RelationshipLink> lclass = (Class<? extends RelationshipLink>) cclass;
                if (lclass == lclassToExclude) {
                    continue;
                }

                return lclass;
            }
        }
        return null;
    }

    /**
     * Picks the label for rclass as seen from an object of type otype, based on the opposite link.
     * DisplayRelationshipAsRelationshipName gives rclass's name. DisplayRelationshipAsLinkName
     * gives the link's name, except that a link named "Of" that allows exactly one type shows that
     * type's simple name. Without either annotation, rclass's name is used.
     */
    public static String determinePreferredName(Class<? extends Relationship> rclass, RRObjectType otype) {
        //preferences for displaying name
        //DisplayRelationshipAsRelationshipName
        //DisplayRelationshipAsLinkName
        //rclass.getSimpleName()

        Class<? extends RelationshipLink> lclass_other = getOtherRelationshipLinkClass(rclass, otype);
        if (lclass_other != null) {
            if (lclass_other.isAnnotationPresent(RelationshipLink.DisplayRelationshipAsRelationshipName.class)) {
                return rclass.getSimpleName();
            } else if (lclass_other.isAnnotationPresent(RelationshipLink.DisplayRelationshipAsLinkName.class)) {
                if ("Of".equals(lclass_other.getSimpleName()) && lclass_other.getAnnotation(RelationshipLink.AllowedObjects.class).value().length == 1) {
                    return lclass_other.getAnnotation(RelationshipLink.AllowedObjects.class).value()[0].getSimpleName();
                }

                return lclass_other.getSimpleName();
            }
        }

        //otherwise show the rclass name
        return rclass.getSimpleName();
    }

    public static String determinePreferredIcon(Class<? extends Relationship> rclass, RRObjectType otype) {
        //preferences for displaying icon
        //Icon of the other link
        //rclass.getAnnotation(Relationship.Icon.class).value()

        Class<? extends RelationshipLink> lclass_other = getOtherRelationshipLinkClass(rclass, otype);
        if (lclass_other != null) {
            if (lclass_other.isAnnotationPresent(RelationshipLink.Icon.class)) {
                return lclass_other.getAnnotation(RelationshipLink.Icon.class).value();
            }
        }

        //otherwise show the rclass icon
        return rclass.getAnnotation(Icon.class).value();
    }

    /**
     * lclass must be nested in a Relationship subclass. Under SHOW_NATURAL the DisplayAs value or
     * the link's simple name is used. Any other policy joins both simple names, so a relationship
     * class A with link class B gives "A B".
     */
    public static String determinePreferredName(Class<? extends RelationshipLink> lclass) {
        Class<? extends Relationship> rclass = (Class<? extends Relationship>) lclass.getEnclosingClass();

        //consider the physical link and the relationship
        //consider what the user has indicated to show
        if (RenderPolicy.RelationshipDisplay.policy() == RenderPolicy.RelationshipDisplayOption.SHOW_NATURAL) {
            if (lclass.isAnnotationPresent(RelationshipLink.DisplayAs.class)) {
                return lclass.getAnnotation(RelationshipLink.DisplayAs.class).value();
            } else {
                return lclass.getSimpleName();
            }
        } else {
            return rclass.getSimpleName() + " " + lclass.getSimpleName();
        }
    }

    /**
     * Returns true as soon as some nested link class carries tag and is not ruled out by
     * typeToExclude; returns false when none qualifies.
     */
    public static boolean hasAllowedLinkTypes(Class<? extends Relationship> rclass, Class<? extends Annotation> tag, RRObjectType typeToExclude) {
        for (Class cclass : rclass.getDeclaredClasses()) {
            if (RelationshipLink.class.isAssignableFrom(cclass)) {
                Class<? extends RelationshipLink> lclass = (Class<? extends RelationshipLink>) cclass;
                if (lclass.isAnnotationPresent(tag)) {
                    boolean containsOverrideOfExcludedType = lclass.isAnnotationPresent(RelationshipLink.AllowLinksBetweenSameType.class);

                    // Parsed as (!override && typeToExclude != null) ? match : false. So
                    // AllowLinksBetweenSameType, or a null typeToExclude, never rules a link out.
                    // Otherwise the link is ruled out when its AllowedObjects contains
                    // typeToExclude's exact class.
                    boolean containsExcludedType = !containsOverrideOfExcludedType
                            && typeToExclude != null
                            ? Arrays.stream(lclass.getAnnotation(RelationshipLink.AllowedObjects.class).value())
                                    .anyMatch(oclass -> oclass == typeToExclude.getClass())
                            : false;

                    if (!containsExcludedType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same test as the tag-filtered overload, applied to every nested link class.
     */
    public static boolean hasAllowedLinkTypes(Class<? extends Relationship> rclass, RRObjectType typeToExclude) {
        for (Class cclass : rclass.getDeclaredClasses()) {
            if (RelationshipLink.class.isAssignableFrom(cclass)) {
                Class<? extends RelationshipLink> lclass = (Class<? extends RelationshipLink>) cclass;

                boolean containsOverrideOfExcludedType = lclass.isAnnotationPresent(RelationshipLink.AllowLinksBetweenSameType.class);

                boolean containsExcludedType = !containsOverrideOfExcludedType
                        && typeToExclude != null
                        ? Arrays.stream(lclass.getAnnotation(RelationshipLink.AllowedObjects.class).value())
                                .anyMatch(oclass -> oclass == typeToExclude.getClass())
                        : false;

                if (!containsExcludedType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null until the first factoid is added. After deserialization it holds an
     * UnresolvedFactoidSet, which factoids(), addFactoid and addFactoids replace with a
     * ResolvedFactoidSet built from it.
     */
    private FactoidSet factoidSet = null;

    /**
     * Conversion happens once, on first access. If it throws FactoidDatabaseException, the field
     * keeps the unresolved set and the exception reaches the caller. With no set, the immutable
     * shared empty list is returned.
     */
    public final List<Factoid> factoids() throws FactoidDatabase.FactoidDatabaseException {
        if (factoidSet instanceof FactoidSet.UnresolvedFactoidSet unresolvedFactoidSet) {
            factoidSet = new FactoidSet.ResolvedFactoidSet(unresolvedFactoidSet);
        }
        return factoidSet == null ? Collections.EMPTY_LIST : factoidSet.get();
    }

    /**
     * A null factoid is ignored. If converting an unresolved set throws, the exception is dropped
     * and f is added to the set as it stands.
     */
    public final void addFactoid(Factoid f) {
        if (f == null) {
            return;
        }

        if (factoidSet == null) {
            factoidSet = new FactoidSet.ResolvedFactoidSet();
        }
        if (factoidSet instanceof FactoidSet.UnresolvedFactoidSet unresolvedFactoidSet) {
            try {
                factoidSet = new FactoidSet.ResolvedFactoidSet(unresolvedFactoidSet);
            } catch (FactoidDatabase.FactoidDatabaseException ex) {
            }
        }
        factoidSet.add(f);
    }

    /**
     * A null or empty iterable returns early, before any set is created.
     */
    public final void addFactoids(Iterable<Factoid> i) {
        if (i == null || !i.iterator().hasNext()) {
            return;
        }

        if (factoidSet == null) {
            factoidSet = new FactoidSet.ResolvedFactoidSet();
        }
        if (factoidSet instanceof FactoidSet.UnresolvedFactoidSet unresolvedFactoidSet) {
            try {
                factoidSet = new FactoidSet.ResolvedFactoidSet(unresolvedFactoidSet);
            } catch (FactoidDatabase.FactoidDatabaseException ex) {
            }
        }
        factoidSet.add(i);
    }

    /**
     * Fluent form of addFactoids for chaining after link().
     */
    public final Relationship factoids(Iterable<Factoid> i) {
        addFactoids(i);
        return this;
    }

    public final boolean hasFactoid(RetrievalKey key) {
        return factoidSet == null ? false : factoidSet.hasFactoid(key);
    }

    /**
     * Needs a non-null factoidSet, and acts on it as it stands, without first converting an
     * unresolved set.
     */
    public final void removeFactoid(RetrievalKey key) {
        factoidSet.remove(key);
    }

    public final void removeFactoid(Factoid f) {
        factoidSet.remove(f);
    }

    /**
     * The first branch matches when the runtime class is AggregateRelationship or one of its
     * supertypes; the second matches AggregateRelationship and its subclasses. Both report
     * PARTIALLY_INTERPOLATED when factoids exist, other classes report FULLY_EXPLICIT, and an
     * absent or empty set always gives FULLY_INTERPOLATED.
     */
    public Fidelity fidelity() {
        //how explicitly defined is this object; or more to the point how much interpolation do we need to perform?         
        if (this.getClass().isAssignableFrom(AggregateRelationship.class)) {
            return factoidSet == null || factoidSet.isEmpty() ? Fidelity.FULLY_INTERPOLATED : Fidelity.PARTIALLY_INTERPOLATED;
        } else if (AggregateRelationship.class.isAssignableFrom(this.getClass())) {
            return factoidSet == null || factoidSet.isEmpty() ? Fidelity.FULLY_INTERPOLATED : Fidelity.PARTIALLY_INTERPOLATED;
        }
        return factoidSet == null || factoidSet.isEmpty() ? Fidelity.FULLY_INTERPOLATED : Fidelity.FULLY_EXPLICIT;
    }

    /**
     * Explicit only when the set holds a factoid for the given date as hasFactoid(date) decides;
     * any other date counts as fully interpolated. The set is queried without being resolved.
     */
    public Fidelity fidelity(CalendarDate date) {
        if (factoidSet == null || factoidSet.isEmpty()) {
            return Fidelity.FULLY_INTERPOLATED;
        } else {
            if (factoidSet.hasFactoid(date)) {
                return Fidelity.FULLY_EXPLICIT;
            } else {
                return Fidelity.FULLY_INTERPOLATED;
            }
        }
    }

    /**
     * Read order must mirror writeObject: link1, link2, factoid set, then events. Neither method
     * uses the default field serialization, so fields are carried only in this order. The cast
     * restores factoids as an unresolved set.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        link1 = (RelationshipLink) in.readObject();
        link2 = (RelationshipLink) in.readObject();
        factoidSet = (FactoidSet.UnresolvedFactoidSet) in.readObject();
        readAssociatedEvents(in);
        readcount++;
    }
    /**
     * Process-wide count of readObject calls; being static, it never travels in a stream.
     */
    static transient long readcount = 0;

    /**
     * A stream that ends after the factoid set raises OptionalDataException with eof true, which
     * leaves both events null; primitive data in that position is rethrown. concludingEvent is
     * read only after initiatingEvent is read.
     */
    private void readAssociatedEvents(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            initiatingEvent = (RREvent) in.readObject();
        } catch (OptionalDataException ex) {
            //the stream may end before the associated events
            if (ex.eof) {
                return;
            } else {
                throw ex;
            }
        }
        concludingEvent = (RREvent) in.readObject();
    }

    /**
     * Always writes all five objects, with a null event written as a null reference, and wraps
     * factoidSet in a new UnresolvedFactoidSet so readers get it back unresolved.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        writecount++;
        out.writeObject(link1);
        out.writeObject(link2);
        out.writeObject(new FactoidSet.UnresolvedFactoidSet(factoidSet));
        out.writeObject(initiatingEvent);
        out.writeObject(concludingEvent);
    }
    /**
     * Process-wide count of writeObject calls, outside any stream.
     */
    static transient long writecount = 0;
}
