/*
 * Holds a fixed set of residential building styles and answers lookups against them. Each entry is
 * built once, when the class initializes, by the residential helper: it gets Conditions for type
 * "Building", a start and end year turned into fixed dates, and a region. It also gets texture
 * paths made by texture. Matching against ExternalConditions scores every entry with
 * Conditions.match, keeps positive scores and orders them from highest to lowest. Lookup by name
 * first tries a case-insensitive name match and then the alias map. reference falls back to a bare
 * Architecture when neither lookup finds an entry.
 */
package org.cymetix.api.data.element3d;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.WorldRegion;

/**
 * Catalog of vernacular residential building styles, each tied to an era and a region.
 * 
 * The residential block categories are:
 * 
 * <ol>
 * <li>Mesopotamian residential</li>
 * <li>Egyptian residential</li>
 * <li>Greek and Hellenistic residential</li>
 * <li>Roman residential</li>
 * <li>Northern Europe residential</li>
 * <li>European residential</li>
 * <li>Mediterranean residential</li>
 * <li>Islamic residential</li>
 * <li>Persian residential</li>
 * <li>West Africa residential</li>
 * <li>India residential</li>
 * <li>China residential</li>
 * <li>Tropical Asia and the Pacific residential</li>
 * <li>Asian steppes residential</li>
 * <li>Native and pre-colonial Americas residential</li>
 * <li>Latin American residential</li>
 * <li>North American residential</li>
 * <li>Modern residential</li>
 * </ol>
 */
public class ArchitectureCatalog {

    /**
     * Alias keys are looked up with the trimmed, lowercased input, so a key with capitals can
     * never match. Each value must equal an entry name exactly, because the alias path uses
     * case-sensitive equals. For example " Roman " becomes "roman", which maps to "Roman courtyard
     * house".
     */
    private static final Map<String, String> aliases = Map.of("roman", "Roman courtyard house");

    /**
     * Static fields initialize in textual order, so the alias map already exists here. The list is
     * immutable and its order matters: sorting is stable and name lookup takes the first hit, so
     * ties go to the earlier entry. For example, "Roman courtyard house" and "Roman insula
     * apartment" are built with the same type, years (-146 to 500) and region. Whenever match
     * scores them equally, the courtyard house comes first. Two entries pass a null region.
     */
    private static final List<Architecture> architectures = List.of(
            
            // Mesopotamian residential
            residential(
                    "Mesopotamian mud-brick courtyard house",
                    -3500, -539, WorldRegion.MESOPOTAMIA,
                    "Mud_Brick_Walls", "Wooden_Shutter_Window", "small-irregular",
                    "Wooden_Plank_Door", "single-centered", "flat", "Mud_Plaster_Roof"
            ),

            residential(
                    "Ancient Egyptian mud-brick house",
                    -3100, -332, WorldRegion.EGYPT,
                    "Mud_Brick_Whitewash_Walls", "Wooden_Shutter_Window", "small-irregular",
                    "Wooden_Plank_Door", "single-centered", "flat", "Mud_Plaster_Roof"
            ),

            residential(
                    "Classical Greek stone house",
                    -500, -146, WorldRegion.GREECE,
                    "Limestone_Rubble_Walls", "Wooden_Shutter_Window", "small-regular",
                    "Wooden_Plank_Door", "single-centered", "low-gable", "Terracotta_Tile_Roof"
            ),

            residential(
                    "Roman courtyard house",
                    -146, 500, WorldRegion.ROMANEMPIRE,
                    "Stone_Stucco_Walls", "Wooden_Shutter_Window", "small-regular",
                    "Wooden_Panel_Door", "single-centered", "low-pitched-hip", "Terracotta_Tile_Roof"
            ),

            // Northern Europe residential
            residential(
                    "Northern European Iron Age roundhouse",
                    -800, 500, WorldRegion.EUROPE, // starts in -800
                    "Wattle_And_Daub_Walls", "Open_Wood_Window", "sparse-small",
                    "Wooden_Plank_Door", "single-centered", "conical", "Thatch_Roof"
            ),

            residential(
                    "Early medieval European timber house",
                    500, 1050, WorldRegion.EUROPE, // starts in 500
                    "Wattle_And_Daub_Walls", "Wooden_Shutter_Window", "small-irregular",
                    "Wooden_Plank_Door", "single-centered", "steep-gable", "Thatch_Roof"
            ),

            // Mediterranean residential
            residential(
                    "Mediterranean stone and stucco house",
                    500, 1800, WorldRegion.MEDITERRANEAN,
                    "Stone_Stucco_Walls", "Wooden_Shutter_Window", "regular-bays",
                    "Wooden_Panel_Door", "single-centered", "low-pitched-hip", "Terracotta_Tile_Roof"
            ),

            // Islamic residential
            residential(
                    "Islamic courtyard adobe house",
                    650, 1800, WorldRegion.MIDEAST,  // starts in 650
                    "Adobe_Plaster_Walls", "Wooden_Lattice_Window", "courtyard-facing",
                    "Carved_Wood_Door", "single-recessed", "flat", "Mud_Plaster_Roof"
            ),

            // Persian residential
            residential(
                    "Persian brick courtyard house",
                    500, 1900, WorldRegion.PERSIA, // starts in 500
                    "Fired_Brick_Plaster_Walls", "Wooden_Lattice_Window", "courtyard-facing",
                    "Carved_Wood_Door", "single-recessed", "flat", "Mud_Plaster_Roof"
            ),

            // West Africa residential
            residential(
                    "West African earthen courtyard compound",
                    -1000, 1900, WorldRegion.AFRICA, // starts in -1000
                    "Earth_Plaster_Walls", "Small_Wood_Window", "sparse-small",
                    "Wooden_Plank_Door", "single-recessed", "flat", "Thatch_Roof"
            ),

            // India residential
            residential(
                    "Indian courtyard house",
                    300, 1947, WorldRegion.INDIA, // starts in 300
                    "Brick_Plaster_Walls", "Wooden_Shutter_Window", "courtyard-facing",
                    "Carved_Wood_Door", "single-recessed", "flat", "Terracotta_Tile_Roof"
            ),

            // China residential
            residential(
                    "Chinese siheyuan courtyard house",
                    -200, 1949, WorldRegion.CHINA, // starts in -200
                    "Brick_Plaster_Walls", "Wooden_Lattice_Window", "courtyard-facing",
                    "Wooden_Panel_Door", "single-centered", "hip-and-gable", "Ceramic_Tile_Roof"
            ),

            // Tropical Asia and the Pacific residential
            residential(
                    "Southeast Asian stilt house",
                    500, 1950, WorldRegion.SOUTHEASTASIA, // starts in 500
                    "Wood_Plank_Walls", "Wooden_Shutter_Window", "wide-regular",
                    "Wooden_Plank_Door", "single-centered", "steep-gable", "Thatch_Roof"
            ),

            // Asian steppes residential
            residential(
                    "Central Asian mud-brick house",
                    500, 1900, WorldRegion.ASIANSTEPPE, // starts in 500
                    "Mud_Brick_Whitewash_Walls", "Wooden_Shutter_Window", "small-irregular",
                    "Wooden_Plank_Door", "single-centered", "low-gable", "Earth_Roof"
            ),

            // Native and pre-colonial Americas residential
            residential(
                    "Ancestral Pueblo adobe house",
                    -900, 1600, WorldRegion.NORTHAMERICA, // starts in -900
                    "Adobe_Plaster_Walls", "Small_Wood_Window", "small-irregular",
                    "Wooden_Plank_Door", "single-recessed", "flat", "Earth_Roof"
            ),

            // Latin American residential
            residential(
                    "Latin American colonial courtyard house",
                    1500, 1850, WorldRegion.LATINAMERICA, // starts in 1500
                    "Stucco_Whitewash_Walls", "Wooden_Shutter_Window", "regular-bays",
                    "Wooden_Panel_Door", "single-centered", "low-pitched-hip", "Terracotta_Tile_Roof"
            ),

            // North American residential
            residential(
                    "North American colonial timber house",
                    1600, 1800, WorldRegion.NORTHAMERICA, // starts in 1600
                    "Wood_Clapboard_Walls", "Wooden_Sash_Window", "regular-bays",
                    "Wooden_Panel_Door", "single-centered", "steep-gable", "Wood_Shingle_Roof"
            ),
            residential(
                    "North American Victorian house",
                    1800, 1910, WorldRegion.NORTHAMERICA, // starts in 1800
                    "Wood_Clapboard_Painted_Walls", "Wooden_Sash_Window", "tall-regular",
                    "Wooden_Panel_Door", "porch-centered", "steep-cross-gable", "Slate_Shingle_Roof"
            ),

            // European residential
            residential(
                    "European industrial row house",
                    1800, 1945, WorldRegion.EUROPE, // starts in 1800
                    "Fired_Brick_Walls", "Wooden_Sash_Window", "tall-regular",
                    "Wooden_Panel_Door", "single-centered", "low-gable", "Slate_Shingle_Roof"
            ),
            residential(
                    "Contemporary residential house",
                    1945, 2500, null,
                    "Brick_Or_Stucco_Walls", "Modern_Sash_Window", "wide-regular",
                    "Modern_Panel_Door", "single-centered", "low-gable", "Asphalt_Shingle_Roof"
            ),

            // Additional Mesopotamian residential
            residential(
                    "Sumerian reed house",
                    -4000, -2000, WorldRegion.MESOPOTAMIA,
                    "Reed_Mat_Walls", "Open_Wood_Window", "sparse-small",
                    "Wooden_Plank_Door", "single-centered", "conical", "Reed_Thatch_Roof"
            ),
            residential(
                    "Babylonian glazed brick townhouse",
                    -1900, -539, WorldRegion.MESOPOTAMIA,
                    "Glazed_Brick_Walls", "Wooden_Shutter_Window", "small-regular",
                    "Wooden_Panel_Door", "single-centered", "flat", "Bitumen_Flat_Roof"
            ),

            // Additional Roman residential
            residential(
                    "Roman insula apartment",
                    -146, 500, WorldRegion.ROMANEMPIRE,
                    "Stone_Stucco_Walls", "Wooden_Shutter_Window", "tall-regular",
                    "Wooden_Panel_Door", "single-centered", "low-pitched-hip", "Terracotta_Tile_Roof"
            ),

            // Additional Egyptian residential
            residential(
                    "Nubian mud-brick house",
                    -2000, 1500, WorldRegion.EGYPT,
                    "Nubian_Mudbrick_Walls", "Wooden_Shutter_Window", "small-irregular",
                    "Wooden_Plank_Door", "single-centered", "flat", "Mud_Plaster_Roof"
            ),

            // Additional Northern Europe residential
            residential(
                    "Viking timber longhouse",
                    750, 1100, WorldRegion.EUROPE,
                    "Timber_Log_Walls", "Open_Wood_Window", "sparse-small",
                    "Wooden_Plank_Door", "single-centered", "steep-gable", "Thatch_Roof"
            ),

            // Additional native and pre-colonial Americas residential
            residential(
                    "Maya limestone courtyard house",
                    -2000, 1500, WorldRegion.LATINAMERICA,
                    "Limestone_Stucco_Walls", "Small_Wood_Window", "small-regular",
                    "Wooden_Plank_Door", "single-recessed", "flat", "Earth_Roof"
            ),

            // Additional North American residential
            residential(
                    "Art Deco steel-frame tower",
                    1920, 1970, WorldRegion.NORTHAMERICA,
                    "Art_Deco_Stone_Walls", "Art_Deco_Steel_Frame_Window", "tall-regular",
                    "Art_Deco_Bronze_Door", "single-centered", "low-pitched-hip", "Slate_Shingle_Roof"
            ),

            // Additional India residential
            residential(
                    "Indian haveli courtyard house",
                    1600, 1947, WorldRegion.INDIA,
                    "Haveli_Sandstone_Walls", "Jali_Stone_Window", "courtyard-facing",
                    "Carved_Wood_Door", "single-recessed", "flat", "Terracotta_Tile_Roof"
            ),
            residential(
                    "Bengali terracotta brick house",
                    1600, 1947, WorldRegion.INDIA,
                    "Brick_Plaster_Walls", "Wooden_Shutter_Window", "regular-bays",
                    "Wooden_Plank_Door", "single-centered", "low-gable", "Terracotta_Tile_Roof"
            ),
            residential(
                    "Indian concrete apartment",
                    1947, 2500, WorldRegion.INDIA,
                    "Concrete_Plaster_Walls", "Aluminum_Sliding_Window", "wide-regular",
                    "Modern_Metal_Door", "single-centered", "flat", "Concrete_Flat_Roof"
            ),

            // Additional China residential
            residential(
                    "Chinese tulou earthen house",
                    1200, 1949, WorldRegion.CHINA,
                    "Rammed_Earth_Walls", "Wooden_Lattice_Window", "courtyard-facing",
                    "Wooden_Panel_Door", "single-centered", "flat", "Earth_Roof"
            ),
            residential(
                    "Chinese Jiangnan townhouse",
                    1000, 1949, WorldRegion.CHINA,
                    "Brick_Plaster_Walls", "Wooden_Lattice_Window", "regular-bays",
                    "Wooden_Panel_Door", "single-centered", "hip-and-gable", "Ceramic_Tile_Roof"
            ),

            // Additional Tropical Asia and the Pacific residential
            residential(
                    "Japanese minka farmhouse",
                    1600, 1945, WorldRegion.ASIA,
                    "Dark_Timber_Plaster_Walls", "Shoji_Paper_Window", "small-regular",
                    "Japanese_Sliding_Door", "single-centered", "steep-gable", "Thatch_Roof"
            ),
            residential(
                    "Japanese machiya townhouse",
                    1600, 1945, WorldRegion.ASIA,
                    "Machiya_Timber_Lattice_Walls", "Machiya_Lattice_Window", "regular-bays",
                    "Japanese_Sliding_Door", "single-centered", "low-gable", "Ceramic_Tile_Roof"
            ),
            residential(
                    "Korean hanok house",
                    1392, 1945, WorldRegion.ASIA,
                    "Hanok_Clay_Plaster_Walls", "Hanji_Lattice_Window", "regular-bays",
                    "Wooden_Panel_Door", "single-centered", "hip-and-gable", "Ceramic_Tile_Roof"
            ),
            residential(
                    "Thai traditional timber house",
                    1350, 1945, WorldRegion.SOUTHEASTASIA,
                    "Wood_Plank_Walls", "Thai_Wood_Shutter_Window", "wide-regular",
                    "Wooden_Plank_Door", "single-centered", "steep-gable", "Thatch_Roof"
            ),
            residential(
                    "Vietnamese tube house",
                    1800, 1954, WorldRegion.SOUTHEASTASIA,
                    "Painted_Stucco_Walls", "Wooden_Shutter_Window", "tall-regular",
                    "Wooden_Panel_Door", "single-centered", "low-gable", "Terracotta_Tile_Roof"
            ),
            residential(
                    "Indonesian kampung house",
                    1400, 1950, WorldRegion.SOUTHEASTASIA,
                    "Wood_Plank_Walls", "Open_Wood_Window", "wide-regular",
                    "Wooden_Plank_Door", "single-centered", "steep-gable", "Thatch_Roof"
            ),

            // Additional modern residential
            residential(
                    "Modern glass and steel tower",
                    1950, 2500, null,
                    "Glass_Curtain_Wall", "Glass_Curtain_Window", "tall-regular",
                    "Steel_Revolving_Door", "single-centered", "low-pitched-hip", "Flat_Membrane_Roof"
            ),
            residential(
                    "Brutalist concrete apartment",
                    1950, 2500, WorldRegion.EUROPE,
                    "Exposed_Concrete_Walls", "Aluminum_Sliding_Window", "tall-regular",
                    "Modern_Metal_Door", "single-centered", "flat", "Concrete_Flat_Roof"
            )
    );

    /**
     * Returns the Architecture objects that match {@code ec}, ordered from strongest to weakest match.
     */
    public static Stream<Architecture> getArchitectures(ExternalConditions ec){
        // A null query returns an empty stream instead of calling match with null, so
        // getArchitecture(ec) then gives an empty Optional.
        if(ec == null) return Stream.empty();
        // Scores each entry once and drops those scoring 0 or less. The rest are sorted from
        // highest to lowest score. The stream is lazy, but sorted must consume every element, so
        // every entry is scored even when the caller only wants the first. Sorting an ordered
        // stream is stable, so equal scores keep catalog order. Example: scores 3, 0 and 5 give
        // the order 5 then 3, and the 0 is dropped. The explicit lambda parameter type lets
        // reversed() infer the element type.
        return architectures.stream()
                .map(a -> new ArchitectureWithMatchScore(a, a.conditions.match(ec)))
                .filter(m -> m.score > 0)
                .sorted(Comparator.comparingInt((ArchitectureWithMatchScore m) -> m.score).reversed())
                .map(m -> m.architecture);
    }

    /**
     * Every entry in declaration order, with no filtering or scoring, including those with a null
     * region.
     */
    public static Stream<Architecture> getArchitectures(){
        // Callers get a stream over the immutable list, so they cannot add or remove catalog
        // entries through it.
        return architectures.stream();
    }
    
    /**
     * Returns the Architecture that best matches {@code ec}. If no
     * conditions match, this method will return an empty Optional.
     */
    public static Optional<Architecture> getArchitecture(ExternalConditions ec){
        // The first element of the sorted stream is the highest positive score, with ties settled
        // by catalog order. An empty result comes from a null query or from no entry scoring above
        // 0.
        return getArchitectures(ec).findFirst();
    }

    /**
     * Returns a building category by name or configured human-readable alias.
     */
    public static Optional<Architecture> getArchitecture(String name){
        // Null, empty or whitespace-only names return empty before any search.
        if(name == null || name.isBlank()) return Optional.empty();

        // Trimming lets " Korean hanok house " match. Lowercasing produces the form the alias keys
        // use.
        String normalizedName = name.trim().toLowerCase();
        // Because the comparison ignores case, the lowercased input still matches mixed-case entry
        // names. For example "korean hanok house" finds "Korean hanok house". Entries with a null
        // name are skipped.
        Optional<Architecture> exactMatch = architectures.stream()
                .filter(architecture -> architecture.name != null && architecture.name.equalsIgnoreCase(normalizedName))
                .findFirst();
        // An exact name match takes precedence, so an alias can never hide an entry whose name it
        // happens to equal.
        if(exactMatch.isPresent()) return exactMatch;

        // Only the normalized form is used as the key, so "ROMAN" and "roman" resolve alike, while
        // a misspelled alias returns null.
        String alias = aliases.get(normalizedName);
        // With no alias the result is empty. Otherwise the alias target is looked up with
        // case-sensitive equals on the entry names, and the first exact match is returned.
        return alias == null
                ? Optional.empty()
                : architectures.stream()
                .filter(architecture -> architecture.name.equals(alias))
                .findFirst();
    }

    /**
     * Returns the catalog entry for {@code name}, or a new Architecture
     * carrying only that name when the catalog has none.
     */
    public static Architecture reference(String name){
        // Uses the name lookup, so trimming, case-insensitive matching and aliases all apply here.
        Optional<Architecture> category = getArchitecture(name);
        // The fallback is built only when no entry is found. It keeps the caller's original,
        // untrimmed string, which may be blank or null, since getArchitecture returns empty for
        // those. So reference never returns null but may return an entry with no conditions or
        // textures.
        return category.orElseGet(() -> new Architecture(name));
    }

    /**
     * Builds one catalog entry. The four texture arguments become file paths under material/.
     * windowCount, doorPosition and roofType are stored unchanged as layout and form identifiers.
     */
    private static Architecture residential(String name,
                                            int fromYear, int toYear,
                                            WorldRegion region,
                                            String wallTexture,
                                            String windowStyle,
                                            String windowCount,
                                            String doorStyle,
                                            String doorPosition,
                                            String roofType,
                                            String roofTexture){
        // Fields are assigned one by one after the no-argument constructor, so the object is only
        // complete once this method returns.
        Architecture architecture = new Architecture();
        // This exact string is what name lookup and alias values are compared against, so renaming
        // an entry can break an alias.
        architecture.name = name;
        // Years are plain integers converted through CalendarDate.Editable to fixed dates, so a
        // negative value such as -3500 gives a date before the era boundary. The region may be
        // null, as for the two contemporary styles.
        architecture.conditions = Conditions.where()
                .type("Building")
                .fromDate(new CalendarDate.Editable(fromYear).toFixedDate())
                .toDate(new CalendarDate.Editable(toYear).toFixedDate())
                .region(region);
        // For example, "Mud_Brick_Walls" becomes "material/walls/Mud_Brick_Walls.webp".
        architecture.wallFinishId = texture("walls", wallTexture);
        // Window and door styles are textures too, stored under their own material folders.
        architecture.windowStyleId = texture("windows", windowStyle);
        // Kept as a descriptive token such as "small-irregular" or "courtyard-facing", not as a
        // path.
        architecture.windowLayoutId = windowCount;
        // Door style paths go under the "doors" folder, for example
        // "material/doors/Carved_Wood_Door.webp".
        architecture.doorStyleId = texture("doors", doorStyle);
        // The door position, for example "single-recessed" or "porch-centered", is stored
        // unchanged.
        architecture.doorLayoutId = doorPosition;
        // The roof form, for example "flat", "conical" or "hip-and-gable", is stored unchanged.
        // Only the roof finish becomes a path.
        architecture.roofFormId = roofType;
        // Roof finishes go under the "roofs" folder, for example
        // "material/roofs/Thatch_Roof.webp".
        architecture.roofFinishId = texture("roofs", roofTexture);
        // The entry returned here is placed straight into the immutable catalog list.
        return architecture;
    }

    /**
     * The path is built by string concatenation only. Nothing here checks that the file exists,
     * and the pieces are not escaped or changed.
     */
    private static String texture(String class_, String name){
        // The folder comes first and the extension is always .webp, so every texture identifier in
        // the catalog has the form material/<folder>/<name>.webp.
        return "material/" + class_ + "/" + name + ".webp";
    }

    /**
     * Pairs each entry with its score so that match runs once per entry per query, rather than
     * again inside the comparator. The pairing is dropped after sorting so callers see only
     * Architecture.
     */
    private record ArchitectureWithMatchScore(Architecture architecture, int score) {}
}
