package org.cymetix.api.data;

/**
 * Continents describes which large land-mass a coordinate belongs to. There are 7 continents.
 */
public enum Continent {
    AFRICA,
    ASIA,
    SOUTHAMERICA,
    NORTHAMERICA,
    EUROPE,
    ANTARCTICA,
    OCEANIA;
    
    /**
     * Returns the <code>Continent</code> for the specified coordinate.
     * Currently every coordinate is reported as <code>AFRICA</code>.
     */
    public static Continent getContinent(Coordinate c) {
        // The coordinate is not read, so every input, NOWHERE included, gives AFRICA.
        return AFRICA;
    }
    
    /**
     * Returns the name of the continent in lowercase.
     */
    @Override
    public String toString() {
        // Lowercase text does not match valueOf, which needs the upper-case name.
        return name().toLowerCase();
    }
}
