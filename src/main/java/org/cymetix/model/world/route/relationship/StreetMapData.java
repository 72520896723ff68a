/*
 * Holds a city's street map as a Structures relationship linked to the city object: neighborhoods,
 * with explicit ones always ahead of virtual ones, plus anonymous streets and buildings.
 * getNeighborhoods lays out the virtual neighborhoods once per instance, in rings around the
 * city's coordinate, with a density that falls off from the centre. Ring cells centred inside an
 * explicit neighborhood are skipped. addNeighborhood keeps the explicit-first order that the
 * generator and hasExplicitNeighborhoods rely on, and the clones copy the lists together with the
 * generation flag.
 */
package org.cymetix.model.world.route.relationship;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.TypeSuggestor;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.model.world.location.relationship.Structures;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.structure.Building;

/**
 * POJA, Plain Old Java Aggregate, {@link Structures} relationship holding the street map of a city:
 * its neighborhoods and the anonymous streets and buildings that factoids attach to it.
 * <p>
 * Neighborhoods are either explicit, added through {@link #addNeighborhood(Neighborhood)}, or
 * virtual, generated from the city's population when the data was made with a population and a
 * date. The virtual ones are generated on the first call of {@link #getNeighborhoods()}, because
 * the city's coordinate comes from its location relationship, which may be interpolated after this
 * data during the same state's initialization.
 */
public class StreetMapData extends Structures implements AggregateRelationship {

    /** Spacing of the neighborhood rings, in km, for cities small enough to need no more rings. */
    private static final double MIN_RING_SPACING_IN_KM = 0.9d;

    /** The largest number of rings around the central neighborhood; bigger cities get wider ones. */
    private static final int MAX_RINGS = 8;

    /**
     * Explicit neighborhoods come first, then virtual ones; the instanceof VirtualNeighborhood
     * checks below tell them apart.
     */
    private final List<Neighborhood> neighborhoods = new ArrayList<>();
    private final List<AnonymousStreet> anonymousStreets = new ArrayList<>();
    private final List<AnonymousBuilding> anonymousBuildings = new ArrayList<>();

    /** Population and date the virtual neighborhoods are generated for; a null date means none. */
    private long population = 0;
    private CalendarDate date = null;
    /**
     * Set before generation is attempted, so a city with no usable coordinate is tried once and
     * never again; both clones copy it.
     */
    private boolean isVirtualNeighborhoodsGenerated = false;

    /**
     * Street map data with no virtual neighborhoods.
     */
    public StreetMapData(RRObject object) {
        // The link names the city object; getObject later reads it back to find the centre and the
        // name randomizer.
        link(new Structures.Of().object(object));
    }

    /**
     * Street map data whose virtual neighborhoods are generated for the given population, around
     * the object's coordinate on the given date.
     */
    public StreetMapData(RRObject object, long population, CalendarDate date) {
        this(object);
        this.population = population;
        this.date = date;
    }

    /**
     * Used by the clones to reuse the existing link object rather than building a new one.
     */
    private StreetMapData(Structures.Of link) {
        link(link);
    }

    /**
     * All neighborhoods, explicit ones first, then the virtual ones that are not centred inside an
     * explicit one.
     */
    public synchronized List<Neighborhood> getNeighborhoods() {
        // Generation runs at most once: a zero or negative population or a null date ends the
        // attempt without adding anything, and the flag stays set. The lock keeps concurrent first
        // callers from generating twice.
        if (!isVirtualNeighborhoodsGenerated) {
            isVirtualNeighborhoodsGenerated = true;
            if (date != null && population > 0) {
                generateVirtualNeighborhoods();
            }
        }
        // An unmodifiable view, not a copy, so neighborhoods added later show through it.
        return Collections.unmodifiableList(neighborhoods);
    }

    /**
     * Reads the list without triggering generation or taking the lock; an empty list gives false.
     */
    public boolean hasExplicitNeighborhoods() {
        for (Neighborhood n : neighborhoods) {
            if (!(n instanceof VirtualNeighborhood)) return true;
        }
        return false;
    }

    public synchronized StreetMapData addNeighborhood(Neighborhood neighborhood) {
        // Explicit neighborhoods go before the virtual ones.
        int i = 0;
        while (i < neighborhoods.size() && !(neighborhoods.get(i) instanceof VirtualNeighborhood)) i++;
        // i is the index of the first virtual neighborhood: with [E1, E2, V1, V2] it stops at 2,
        // so the new one goes between E2 and V1; with no virtual ones it is appended. Virtual
        // neighborhoods already generated stay even if the new one covers their centres.
        neighborhoods.add(i, neighborhood);
        return this;
    }

    public List<AnonymousStreet> getAnonymousStreets() {
        return Collections.unmodifiableList(anonymousStreets);
    }

    public StreetMapData addAnonymousStreet(AnonymousStreet street) {
        anonymousStreets.add(street);
        return this;
    }

    public List<AnonymousBuilding> getAnonymousBuildings() {
        return Collections.unmodifiableList(anonymousBuildings);
    }

    public StreetMapData addAnonymousBuilding(AnonymousBuilding building) {
        anonymousBuildings.add(building);
        return this;
    }

    /**
     * Lays the city out in rings of neighborhoods around its centre: one in the middle and 6k in
     * ring k. The city's radius follows the same population heuristic that StreetMapRenderer uses
     * for its outline, and the population is spread over the neighborhoods with a density that
     * falls off exponentially from the centre.
     */
    private void generateVirtualNeighborhoods() {
        final RRObject object = getObject();
        // The city's state on the stored date supplies the centre; getObject throws
        // NullPointerException if the link cannot be resolved.
        final Coordinate center = object.stateOn(date).coordinate();
        // A city without a position gets no neighborhoods, and since the flag is already set this
        // is not retried.
        if (center == null || center.equals(Coordinate.NOWHERE)) return;

        // Worked example for 800,000 people: area 1 + 0.1*470*4 = 189 km², radius sqrt(189)/π ≈
        // 4.38 km, spacing max(0.9, 0.55) = 0.9 km, rings (int)4.86 = 4, giving 1+6+12+18+24 = 61
        // cells. A tiny population still gets area 1 km², radius ≈ 0.32 km and so rings 0: a
        // single central neighborhood.
        final double cityAreaInKM2 = 1.0d + (population / 8000000.0) * 470 * 4.0d;
        final double cityRadiusInKM = Math.sqrt(cityAreaInKM2) / Math.PI;
        final double spacingInKM = Math.max(MIN_RING_SPACING_IN_KM, cityRadiusInKM / MAX_RINGS);
        // Once the radius exceeds 8*0.9 = 7.2 km the spacing grows with it, so the ring count
        // stays near MAX_RINGS instead of growing further.
        final int rings = (int) (cityRadiusInKM / spacingInKM);
        // Octagons a little wider than half the spacing overlap their neighbors, so no gaps remain.
        final double neighborhoodRadiusInKM = 0.6d * spacingInKM;
        // A regular octagon with circumradius R has area 2√2·R²; in the example R = 0.54 km gives
        // about 0.82 km².
        final double neighborhoodAreaInKM2 = 2.0d * Math.sqrt(2.0d) * neighborhoodRadiusInKM * neighborhoodRadiusInKM;
        // In the example falloff is max(0.9, 2.19) = 2.19 km, so ring 4 at 3.6 km weighs
        // exp(-3.6/2.19) ≈ 0.19 of the centre.
        final double falloffInKM = Math.max(spacingInKM, cityRadiusInKM / 2.0d);

        // All random draws come from the randomizer of the city's name in a fixed order: one
        // offset per ring here, then a street angle and any draws createAnonymousName makes for
        // each kept cell.
        final Random r = object.name().getRandomizer();

        final List<Coordinate> centers = new ArrayList<>();
        final List<Double> weights = new ArrayList<>();
        double totalWeightedArea = 0;
        for (int ring = 0; ring <= rings; ring++) {
            final int count = (ring == 0) ? 1 : 6 * ring;
            // Rotates each ring by a random fraction of one cell's angular slot, so the rings do
            // not line up along one bearing.
            final double offset = r.nextDouble() * 360.0d / count;
            for (int i = 0; i < count; i++) {
                final Coordinate c = (ring == 0) ? center
                        : new Coordinate(center, ring * spacingInKM, offset + i * 360.0d / count);
                final double weight = Math.exp(-(ring * spacingInKM) / falloffInKM);
                centers.add(c);
                weights.add(weight);
                // The total sums weight times area over every cell, including the ones skipped
                // below, so density times area over all cells adds back up to the population.
                totalWeightedArea += weight * neighborhoodAreaInKM2;
            }
        }

        for (int i = 0; i < centers.size(); i++) {
            final Coordinate c = centers.get(i);
            // Cells centred inside an explicit neighborhood are dropped without passing their
            // share of the population to other cells.
            if (isInsideExplicitNeighborhood(c)) continue;

            final Region.Editable region = new Region.Editable();
            for (int corner = 0; corner < 8; corner++) {
                // Eight corners 45° apart, starting at bearing 90 and stepping down.
                region.addBorderCoordinate(new Coordinate(c, neighborhoodRadiusInKM, 90.0d - corner * 45.0d));
            }
            // People per km²: population times this cell's weight over the weighted total area,
            // truncated to int.
            final int density = (int) (population * weights.get(i) / totalWeightedArea);
            // Street grid angle in radians, from 0 up to but not including π/2.
            final double streetangle = r.nextDouble() * Math.PI / 2.0d;
            final Name name = TypeSuggestor.createAnonymousName(
                    org.cymetix.model.world.location.Neighborhood.TYPE, object.name(), r);

            neighborhoods.add(new VirtualNeighborhood(name, c, region, density, streetangle, false, new LandUsage()));
        }
    }

    private boolean isInsideExplicitNeighborhood(Coordinate c) {
        for (Neighborhood n : neighborhoods) {
            // Virtual neighborhoods, null regions and regions with two or fewer border
            // coordinates, which enclose no area, are ignored.
            if (!(n instanceof VirtualNeighborhood) && n.region != null
                    && n.region.getNumberOfBorderCoordinates() > 2 && n.region.contains(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StreetMapData clone() {
        // Delegates to cloneShallow; clone_2 in turn delegates here.
        return this.cloneShallow();
    }

    /**
     * {@inheritDoc} The copy has its own lists, holding the same neighborhoods, streets and
     * buildings.
     */
    @Override
    public synchronized StreetMapData cloneShallow() {
        // The copy shares this instance's link object instead of linking to the city anew.
        final StreetMapData d = new StreetMapData((Structures.Of) getRelationshipLink1());
        d.population = population;
        d.date = date;
        // Copied with the lists, so the clone neither generates again on top of copied virtual
        // neighborhoods nor skips a generation that has not happened yet.
        d.isVirtualNeighborhoodsGenerated = isVirtualNeighborhoodsGenerated;
        d.neighborhoods.addAll(neighborhoods);
        d.anonymousStreets.addAll(anonymousStreets);
        d.anonymousBuildings.addAll(anonymousBuildings);
        return d;
    }

    /**
     * {@inheritDoc} The regions, paths and coordinates are copied too.
     */
    @Override
    public synchronized StreetMapData cloneDeep() {
        final StreetMapData d = new StreetMapData((Structures.Of) getRelationshipLink1());
        d.population = population;
        d.date = date;
        d.isVirtualNeighborhoodsGenerated = isVirtualNeighborhoodsGenerated;
        // VirtualNeighborhood overrides cloneDeep, so copies keep their kind and the
        // explicit-first order survives.
        for (Neighborhood n : neighborhoods) d.neighborhoods.add(n.cloneDeep());
        for (AnonymousStreet s : anonymousStreets) d.anonymousStreets.add(s.cloneDeep());
        for (AnonymousBuilding b : anonymousBuildings) d.anonymousBuildings.add(b.cloneDeep());
        return d;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RRObject getObject() {
        try {
            return this.getObject1();
        } catch (final UnresolvedLinkException ex) {
            // An unresolved link is printed and turned into a NullPointerException, so callers see
            // no checked exception.
            ex.printStackTrace();
            throw new NullPointerException();
        }
    }

    /**
     * {@inheritDoc} Counts the anonymous streets and buildings.
     */
    @Override
    public long getCountOfObjects() {
        // Neighborhoods are not counted, so a map holding only neighborhoods reports zero.
        return anonymousStreets.size() + anonymousBuildings.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AggregateRelationship clone_2() {
        return this.clone();
    }



    /**
     * The mix of building sub types in a neighborhood.
     */
    public static class LandUsage implements Serializable {

        /**
         * Picks the sub type of one inferred building: a plain building (null) or, more often the
         * denser the neighborhood, one of the Building sub types of the current world. For
         * example, a density of 10000 people per km² makes one building in ten a sub type. The
         * same number of draws is taken from r every call, so the buildings after it keep their
         * places.
         */
        public RRObjectSubType estimateSubType(Random r, int density) {
            // Chance is density/100000 clamped to 0..0.5: 10000 gives 0.1, 50000 and above give
            // 0.5, and a negative density gives 0.
            final double chance = Math.min(0.5d, Math.max(0, density) / 100000.0d);
            final boolean isSubType = r.nextDouble() < chance;
            final int pick = r.nextInt(Integer.MAX_VALUE);
            if (!isSubType) return null;
            final List<RRObjectSubType> subtypes = Building.TYPE.subtypes();
            // pick modulo the list size chooses among the sub types; with no sub types the result
            // is null even when isSubType is true.
            return subtypes.isEmpty() ? null : subtypes.get(pick % subtypes.size());
        }
    }



    /**
     * A named part of a city with its own density and street grid angle. Streets are not drawn in
     * it when it adapts to explicit streets.
     */
    public static class Neighborhood implements Serializable {

        public final Name name;
        public final Coordinate center;
        public final Region region;
        /** People per km². */
        public final int density;
        /** In radians. */
        public final double streetangle;
        public final boolean adaptToExplicitStreets;
        public final LandUsage usage;

        public Neighborhood(Name name, Coordinate center, Region region, int density, double streetangle,
                boolean adaptToExplicitStreets, LandUsage usage) {
            this.name = name;
            this.center = center;
            this.region = region;
            this.density = density;
            this.streetangle = streetangle;
            this.adaptToExplicitStreets = adaptToExplicitStreets;
            this.usage = usage;
        }

        Neighborhood cloneDeep() {
            // Copies center and region; name and usage are shared with the original.
            return new Neighborhood(name, cloneOf(center), cloneOf(region), density, streetangle, adaptToExplicitStreets, usage);
        }
    }

    /**
     * A neighborhood generated from the city's population rather than given by a factoid.
     */
    public static class VirtualNeighborhood extends Neighborhood {

        public VirtualNeighborhood(Name name, Coordinate center, Region region, int density, double streetangle,
                boolean adaptToExplicitStreets, LandUsage usage) {
            super(name, center, region, density, streetangle, adaptToExplicitStreets, usage);
        }

        @Override
        VirtualNeighborhood cloneDeep() {
            // Overridden so the copy stays a VirtualNeighborhood; otherwise the instanceof checks
            // would treat copies as explicit.
            return new VirtualNeighborhood(name, cloneOf(center), cloneOf(region), density, streetangle, adaptToExplicitStreets, usage);
        }
    }

    /**
     * A street with no object of its own, drawn as a {@link Road}.
     */
    public static class AnonymousStreet implements AnonymousObjectData, Serializable {

        public final Path path;
        private final Factoid factoid;

        /**
         * @param factoid the factoid that created the street; null when it has none yet.
         */
        public AnonymousStreet(Path path, Factoid factoid) {
            this.path = path;
            this.factoid = factoid;
        }

        @Override
        public RRObjectType getType() {
            return Road.TYPE;
        }

        @Override
        public Name getName() {
            // The type's short name in brackets, rebuilt on every call.
            return new Name("[" + getType().shortName() + "]");
        }

        @Override
        public Factoid getFactoid() {
            return factoid;
        }

        @Override
        public Location getLocation() {
            return path;
        }

        AnonymousStreet cloneDeep() {
            // The path is cloned when present; the factoid is shared.
            return new AnonymousStreet(path == null ? null : (Path) path.clone(), factoid);
        }
    }

    /**
     * A building with no object of its own, drawn as a {@link Building}.
     */
    public static class AnonymousBuilding implements AnonymousObjectData, Serializable {

        public final Coordinate coordinate;
        private final Factoid factoid;

        /**
         * @param factoid the factoid that created the building; null when it has none yet.
         */
        public AnonymousBuilding(Coordinate coordinate, Factoid factoid) {
            this.coordinate = coordinate;
            this.factoid = factoid;
        }

        @Override
        public RRObjectType getType() {
            return Building.TYPE;
        }

        @Override
        public Name getName() {
            return new Name("[" + getType().shortName() + "]");
        }

        @Override
        public Factoid getFactoid() {
            return factoid;
        }

        @Override
        public Location getLocation() {
            return coordinate;
        }

        AnonymousBuilding cloneDeep() {
            return new AnonymousBuilding(cloneOf(coordinate), factoid);
        }
    }

    /**
     * Both helpers return null for null, so neighborhoods without a region or centre can still be
     * deep-copied.
     */
    private static Coordinate cloneOf(Coordinate c) {
        return c == null ? null : new Coordinate(c);
    }

    private static Region cloneOf(Region region) {
        return region == null ? null : (Region) region.clone();
    }
}
