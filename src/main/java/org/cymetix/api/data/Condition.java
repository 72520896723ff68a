package org.cymetix.api.data;

import java.io.Serializable;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.model.technology.vehicle.BomberPlane;
import org.cymetix.model.technology.vehicle.FighterPlane;
import org.cymetix.model.technology.vehicle.Locomotive;
import org.cymetix.model.technology.vehicle.PassengerPlane;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;
import org.cymetix.model.technology.vehicle.Train;

/**
 * Conditions describe the status of an object, like when it's under
 * construction, demolished, or destroyed.
 */
public enum Condition implements Serializable {
    NORMAL,
    CONSTRUCTION,
    DAMAGED,
    RECONSTRUCTION,
    ABANDONED,
    RUINED,
    DESTROYED,
    BURIED,
    EXCAVATED,
    SURVEYED,
    
    CRASHED, //Vehicles only
    SUNK, //Vehicles only
    WRECKED; //Vehicles only
    
    /**
     * Returns the condition as text.
     * The returned text is identical to the name of the enum representing the condition.
     */
    @Override
    public String toString() {
        // Matches the enum name exactly, so of(toString()) round-trips.
        return name();
    }
    
    /**
     * Creates a new condition using the specified text.
     * The literal name of the enum representing the condition must be used.
     */
    public static Condition of(String s) {
        // Upper-casing accepts "ruined". Unknown names throw IllegalArgumentException and null
        // throws NullPointerException.
        return Condition.valueOf(s.toUpperCase());
    }
    
    /**
     * Checks whether or not this condition is compatible with the given object type.
     * Conditions are not applicable to all types of objects.
     */
    public static boolean isCompatible(Condition c, RRObjectType type) {
        // Types are compared by identity with each vehicle's TYPE. Aircraft and trains can crash,
        // sink or be wrecked, but cannot be ruined, destroyed or surveyed.
        if(type == FighterPlane.TYPE || type == BomberPlane.TYPE || type == PassengerPlane.TYPE ||
                type == Train.TYPE || type == Locomotive.TYPE) {
            return c != RUINED && c != DESTROYED && c != SURVEYED;
        }
        else if(type == Ship.TYPE || type == Submarine.TYPE) {
            // Ships and submarines follow the same rule but also cannot be CRASHED.
            return c != RUINED && c != DESTROYED && c != SURVEYED && c != CRASHED;
        }
        else {
            // Every other type accepts all conditions except the three vehicle-only ones.
            return c != SUNK && c != WRECKED && c != CRASHED;
        }
    }
}
