package org.cymetix.model.technology.vehicle.relationship;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

/**
 * Data values for the Cargo relationship.
 * See {@link Cargo}.
 *
 */
public class CargoData extends Cargo
        implements AggregateRelationship {

    /**
     * Insertion order is kept, so cargo() lists items in the order they were added. Keys are
     * trimmed descriptions.
     */
    private final Map<String, Long> cargo = new LinkedHashMap<>();


    /**
     * Creates a new CargoData aggregate.
     *
     * @param object
     *      The vehicle carrying the cargo
     */
    public CargoData(RRObject object) {
        // The vehicle is linked as CarriedBy, which getObject returns as the first object.
        link(new CarriedBy().object(object));
    }


    @Override
    public RRObject getObject() {
        // An unresolved link is rethrown unchecked, because getObject declares no checked
        // exception.
        try {
            return getObject1();
        } catch (UnresolvedLinkException ex) {
            throw new IllegalStateException(ex);
        }
    }


    /**
     * The cargo carried by the vehicle.
     *
     * <p>
     * Each entry is the quantity of one kind of cargo carried
     * by the vehicle. The key is a description of the cargo
     * item. The value is the number of units. Whether weight
     * or counting of individual items is used depends on the
     * type of object.
     * </p>
     *
     * <p>
     * Example entries might look like the following:
     * </p>
     * <ul>
     * <li>3,300 tons of coal</li>
     * <li>750 tons of steel</li>
     * <li>23 plywood crates</li>
     * <li>46 cases of beer</li>
     * </ul>
     *
     * @return
     *      An unmodifiable map of cargo
     */
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.WhenToUse("Each entry is the "
            + "quantity of one kind of cargo carried "
            + "by the vehicle.")
    public Map<String, Long> cargo() {
        // Read-only view. All changes go through the setters so their validation applies.
        return Collections.unmodifiableMap(this.cargo);
    }


    /**
     * Sets the contents of the cargo map.
     *
     * @param cargo
     *      The new cargo. Each entry is the quantity of
     *      one kind of cargo carried by the vehicle.
     *      The key is a description of the cargo item.
     *      The value is the number of units. Whether
     *      weight or counting of individual items is
     *      used depends on the type of object. If null,
     *      the cargo is removed from the vehicle.
     */
    public void cargo(Map<String, Long> cargo) {
        // Clearing first makes this a replace, not a merge, and null leaves no cargo. If an entry
        // fails validation, the entries before it stay.
        this.cargo.clear();
        if (cargo != null) {
            cargo.forEach(this::cargo);
        }
    }


    /**
     * Adds a new entry to the cargo map.
     *
     * @param itemDescription
     *      The description of the cargo item
     * @param quantity
     *      The number of units of this cargo item.
     *      Whether this is weight or counting of individual
     *      items depends on the type of object.
     */
    public void cargo(String itemDescription, long quantity) {
        if (itemDescription == null || itemDescription.isBlank()) throw new IllegalArgumentException("Cargo description can not be empty.");
        // Allowed quantities run from 0 to 99,999,999,999,999 inclusive.
        if (quantity < 0 || quantity >= 100_000_000_000_000L) throw new IllegalArgumentException("Invalid cargo quantity: " + quantity);

        // Trimming makes " coal" and "coal" one key. A later call replaces the quantity rather
        // than adding to it.
        this.cargo.put(itemDescription.trim(), quantity);
    }


    @Override
    public CargoData clone() {
        // clone and cloneShallow both delegate to cloneDeep.
        return cloneShallow();
    }

    @Override
    public CargoData cloneShallow() {
        return cloneDeep();
    }

    @Override
    public CargoData cloneDeep() {
        CargoData data = new CargoData(getObject());
        // Entries are copied directly without revalidation, since they already passed
        // cargo(String, long).
        data.cargo.putAll(this.cargo);

        return data;
    }


    /**
     * The total quantity of all cargo items.
     *
     * @return
     *      the sum of the quantities of all cargo entries (0 if none).
     */
    @Override
    public long getCountOfObjects() {
        // Sums across entries whatever their units. For example, 3,300 tons plus 23 crates gives
        // 3,323. An empty map gives 0.
        return this.cargo.values().stream().mapToLong(p -> p).sum();
    }

}
