/*
 * Keeps a static list of model assets, loaded on first use from a JSON metadata file, plus a fixed
 * table of textures. It answers requests for the best model, texture, troop deployment or group
 * arrangement for given conditions. Model requests go through getModels(). In development mode
 * that method also adds model files found on disk but absent from the metadata, then writes the
 * metadata back. Lookup scores each asset's Conditions against the requested type, date, color,
 * coordinate and gender, and any score of zero or less excludes the asset. getDefault combines
 * these searches into a Pattern3D for an object type, and its State overload rebuilds group
 * patterns with that state's own date and relationships.
 */
package org.cymetix.api.data.element3d;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.json.bind.JsonbConfig;
import jakarta.json.bind.adapter.JsonbAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.openide.util.Exceptions;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Style;
import org.cymetix.api.data.WorldRegion;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.convert.CalendarDateJsonAdapter;
import org.cymetix.kernal.io.convert.ColorJsonAdapter;
import org.cymetix.kernal.io.convert.GenderJsonAdapter;
import org.cymetix.kernal.io.convert.WorldRegionJsonAdapter;
import org.cymetix.model.demography.Animal;
import org.cymetix.model.demography.physique.PhysiqueData;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.route.relationship.RouteData;
import org.cymetix.model.world.structure.Building;

/**
 * A lookup table to match model and texture assets.
 */
public class AssetCatalog {

    //Defaults for generating buildings where size information is unavailable
    public static final float 
        DEFAULT_BUILDING_WIDTH = 20, 
        DEFAULT_BUILDING_HEIGHT = 5;
    
    /**
     * Asset IDs are stored relative to these folders. Model paths are built as modelprefix plus
     * the relative ID, getModelByAsset strips modelprefix again, and texturePath adds
     * textureprefix unless an ID already starts with "assets/".
     */
    public static final String 
        modelprefix = "assets/models/",
        textureprefix = "assets/textures/";

    /**
     * @return All specific model asset references.
     */
    //TODO - name this for clarity
    public static synchronized List<Asset> getModels() {
        // Loading is triggered only while the list is empty, so a metadata file that yields no
        // entries, or a failed load, leads to another load attempt on the next call. The method
        // returns the shared list itself, which the synchronized load and save methods update in
        // place.
        if(models.isEmpty()) {
            loadMetadata();
            
            // Candidates are compared by relative asset path, so only files missing from
            // Metadata.json are appended. They go after the region-sorted entries.
            if(IOUtilities.isDevelopment()) {
                int initialSize = models.size();
                getSpecificModels().stream()
                        .filter(candidate -> models.stream().noneMatch(m -> m.asset.equals(candidate.asset)))
                        .forEach(candidate -> models.add(candidate));
                
                // Metadata is written back only when at least one file was appended, so an
                // unchanged catalog is not rewritten.
                if(models.size() != initialSize) {
                    saveMetadata();
                }
            }
        }
        
        return models;
    }
    
    /**
     * Find models matching the required external conditions.
     * 
     * @param ec - Target conditions.
     * 
     * @return Best matching models, from highest to lowest score.
     */
    public static Stream<Model> getModels(ExternalConditions ec) {
        // Lookup(ec) takes the coordinate from the "latitude" and "longitude" number properties
        // and the gender from the "gender" property.
        return getModels(new Lookup(ec));
    }

    /**
     * Find models matching the specified type and options.
     *
     * @param type - Model type
     * @param date - Target date for date match score.
     * @param origin - World location for region match score.
     * @param color - Target color for color match score.
     *
     * @return Best matching models, from highest to lowest score.
     */
    public static Stream<Model> getModels(final String type,
            final CalendarDate date,
            final Coordinate origin,
            final Color color,
            final PhysiqueData.Gender gender) {
        
        // modelLookup keeps only the text after the last dot of the type, so "x.y.Infantry" is
        // matched as "Infantry".
        return getModels(modelLookup(type, date, origin, color, gender));
    }
    
    /**
     * Find models matching the specified type and options.
     * 
     * @param type - Model type
     * @param date - Target date for date match score.
     * @param origin - World location for region match score.
     * @param color - Target color for color match score.
     * 
     * @return Best matching models, from highest to lowest score.
     */
    public static Stream<Model> getModels(final RRObjectType type,
            final CalendarDate date,
            final Coordinate origin,
            final Color color) {
        
        return getModels(type == null? null : type.shortName(), date, origin, color, null);
    }
    
    private static Stream<Model> getModels(Lookup lookup) {

        // Each remaining asset is scored, and scores of zero or less are dropped. The rest are
        // sorted by AssetWithMatchScore, highest first. Stream sorting is stable for ordered
        // streams, so equal scores keep the region order of the loaded metadata.
        return getModels().stream()
            .filter(a -> !a.asset.startsWith("people") && !a.asset.startsWith("buildings"))
            .map(a -> new AssetWithMatchScore(a, lookup.match(a.conditions)))
            .filter(a -> a.score > 0)
            .sorted()
            .map(a -> new Model(modelprefix + a.asset.asset));
    }
    
    
    /**
     * Find a model matching the required external conditions.
     * 
     * @param ec - External conditions
     * 
     * @return The best matching model, if any.
     */
    public static Optional<Model> getModel(ExternalConditions ec) {
        return getModel(new Lookup(ec));
    }

    /**
     * Find a model matching the type and specified options.
     *
     * @param type - Target type
     * @param date - Target date for date match score.
     * @param origin - World location for region match score.
     * @param color - Target color for color match score.
     *
     * @return The best matching model, if any.
     */
    public static Optional<Model> getModel(final String type,
            final CalendarDate date,
            final Coordinate origin,
            final Color color,
            final PhysiqueData.Gender gender) {

        return getModel(modelLookup(type, date, origin, color, gender));
    }
    
    /**
     * Find a model matching the type and specified options.
     *
     * @param type - Target type
     * @param date - Target date for date match score.
     * @param origin - World location for region match score.
     * @param color - Target color for color match score.
     * 
     * @return The best matching model, if any.
     */
    public static Optional<Model> getModel(final RRObjectType type,
            final CalendarDate date,
            final Coordinate origin,
            final Color color) {
        
        return getModel(type == null ? null : type.shortName(), date, origin, color, null);
    }
    
    public static Optional<Model> getHandheldWeaponModel(final String type, final int year) {
        
        // A null type becomes "", which falls to the default case. Otherwise only the text after
        // the last dot is switched on.
        final String asset = switch ((type == null? "" : type.substring(type.lastIndexOf('.') + 1))) {
            case "Archer" -> "Bow.glb";
            // 1851 and later give a rifle, 1500 through 1850 a musket, and earlier years a sword.
            // For example, 1850 gives "Musket.glb".
            case "Infantry", "Cavalry", "Artillery", "Army" -> (year > 1850? "Rifle.glb" : year >= 1500? "Musket.glb" : "Sword.glb");
            default -> null;
        };
        
        return asset == null? Optional.empty() : Optional.of(new Model(modelprefix + "military/" + asset));
    }
    
    private static Optional<Model> getModel(Lookup lookup) {
        Asset best = null;
        // Because bestScore starts at 0, only positive scores can be chosen. The strict comparison
        // keeps the earliest asset among equal best scores.
        int bestScore = 0;

        for(final Asset asset : getModels()) {
            if(!asset.asset.startsWith("people") && !asset.asset.startsWith("buildings")) {
                int score = lookup.match(asset.conditions); 
                
                if(score > bestScore) {
                    best = asset;
                    bestScore = score;
                }
            }
        }
        
        return best == null? Optional.empty() : Optional.of(new Model(modelprefix + best.asset));
    }
    
    
    private static Lookup modelLookup(final String type, 
            final CalendarDate date, 
            final Coordinate origin,
            final Color color,
            final PhysiqueData.Gender gender) {
        
        // A coordinate is used only when origin is present, is not Coordinate.NOWHERE and has
        // finite latitude and longitude. Otherwise it is null, and region conditions are skipped
        // during scoring.
        final Coordinate coordinate = origin != null && origin != Coordinate.NOWHERE && Double.isFinite(origin.latitude) && Double.isFinite(origin.longitude)? new Coordinate((float) origin.latitude, (float) origin.longitude) : null;
        return new Lookup(type == null ? null : type.substring(type.lastIndexOf('.') + 1), date, color, coordinate, gender == null? null : gender.name());
    }
    
    /**
     * No scoring here: the first asset in list order whose type equals the short name exactly is
     * returned. type must not be null, because shortName() is called on it for each asset.
     */
    public static Optional<Model> getModel(final RRObjectType type) {
        return getModels().stream()
                .filter(a -> !a.asset.startsWith("people") && !a.asset.startsWith("buildings"))
                .filter(a -> Objects.equals(type.shortName(), a.conditions.type))
                .map(a -> new Model(modelprefix + a.asset))
                .findFirst();
    }
    
    /**
     * Unlike modelLookup, the type is compared exactly as given, without removing a dotted prefix.
     * A null type matches assets whose conditions have no type.
     */
    public static Optional<Model> getModel(final String type) {
        return getModels().stream()
                .filter(a -> !a.asset.startsWith("people") && !a.asset.startsWith("buildings"))
                .filter(a -> Objects.equals(type, a.conditions.type))
                .map(a -> new Model(modelprefix + a.asset))
                .findFirst();
    }

    public static Optional<Model> getModelByAsset(final String assetId) {
        if(assetId == null) {
            return Optional.empty();
        }

        // Both full and relative IDs are accepted. For example, "assets/models/military/Bow.glb"
        // is searched as "military/Bow.glb".
        final String relativeId = assetId.startsWith(modelprefix)? assetId.substring(modelprefix.length()) : assetId;
        return getModels().stream()
                .filter(asset -> relativeId.equals(asset.asset))
                .map(asset -> new Model(modelprefix + asset.asset))
                .findFirst();
    }

    /**
     * Convert resolved object names into file-safe model asset names.
     */
    public static String normalizeModelAssetName(final String objectName) {

        // A null name becomes "", and the result is then "".
        String name = objectName == null? "" : objectName.trim();

        //Resolver names use [parent] brackets for anonymous objects. The authored asset names keep the
        //thing name instead, so compress these names into the leaf name with just the nearest parent.
        if(name.startsWith("[")) {
            final ArrayList<String> anonymousNameSegments = new ArrayList<>();
            // Each match captures the text inside one pair of brackets.
            final Matcher matcher = Pattern.compile("\\[([^\\]]+)\\]").matcher(name);

            while(matcher.find()) {
                anonymousNameSegments.add(matcher.group(1));
            }

            // With two or more segments only the last two are kept. For example,
            // "[Town][Market][Stall]" becomes "Market_Stall". With a single segment the name is
            // left as it is, and the brackets are later turned into underscores and trimmed, so
            // "[Stall]" becomes "Stall".
            if(anonymousNameSegments.size() >= 2) {
                name = anonymousNameSegments.get(anonymousNameSegments.size() - 2)
                        + "_"
                        + anonymousNameSegments.get(anonymousNameSegments.size() - 1);
            }
        }

        // A comma with its following whitespace, any whitespace run, and any run of the listed
        // punctuation (dots included) each become "_". Runs of "_" are then collapsed and edge
        // underscores removed. For example, "St. Paul's, London" becomes "St_Paul_s_London".
        return name
                .replaceAll(",\\s*|\\s+|[\\\\/:*?\"<>|\\[\\];'{}\\.\\r\\n\\t]+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");
    }
    
    /**
     * Find a texture matching the provided external conditions.
     * 
     * @param ec - Target conditions.
     * 
     * @return The best matching texture.
     */
    public static Optional<String> getTexture(ExternalConditions ec) {
        // A material named by the type that has its own texture ID takes precedence over the fixed
        // table. Otherwise the first table entry with a positive match is used, in array order.
        final Material material = Material.of(ec.type);

        if(material != null && material.textureAssetId() != null) {
            return Optional.of(texturePath(material.textureAssetId()));
        }

        return Arrays.stream(textures)
                .filter(a -> a.conditions.match(ec) > 0)
                .map(a -> texturePath(a.asset))
                .findFirst();
    }

    public static String texturePath(final String assetId) {
        // Null or blank IDs give null instead of a bare prefix.
        if(assetId == null || assetId.isBlank()) {
            return null;
        }

        final Material immediateMaterial = Material.of(assetId);
        // An ID that names a material with a texture ID is replaced by that texture ID before the
        // prefix is added.
        final String resolvedAssetId = immediateMaterial != null && immediateMaterial.textureAssetId() != null? immediateMaterial.textureAssetId() : assetId;
        // For example, "terrain/Grass.webp" becomes "assets/textures/terrain/Grass.webp".
        return resolvedAssetId.startsWith("assets/")? resolvedAssetId : textureprefix + resolvedAssetId;
    }

    public static List<Asset> getMaterialAssets(final String category) {
        if(category == null || category.isBlank()) {
            return List.of();
        }

        final String normalizedCategory = category.trim().toLowerCase(Locale.ROOT);
        // Only letters are accepted after trimming and lowercasing. The category therefore forms
        // exactly one directory name under "material/". Anything else throws
        // IllegalArgumentException.
        if(!normalizedCategory.matches("[a-z]+")) {
            throw new IllegalArgumentException("Invalid material category: " + category);
        }

        try {
            final File directory = new File(IOUtilities.getInstalledPath() + textureprefix + "material/" + normalizedCategory);
            final File[] files = directory.listFiles();

            // listFiles gives null when the directory does not exist or is not a directory. That
            // case yields an empty list.
            if(files == null) {
                return List.of();
            }

            // Only .webp files are kept, and names ending in an underscore plus digits are left
            // out. For example, "Oak_2.webp" is dropped and "Oak.webp" kept. Results are sorted
            // case-insensitively. Each asset has no conditions and an ID relative to the textures
            // folder, ready for texturePath.
            return Arrays.stream(files)
                    .filter(File::isFile)
                    .filter(file -> file.getName().toLowerCase(Locale.ROOT).endsWith(".webp"))
                    .filter(file -> !file.getName().toLowerCase(Locale.ROOT).matches(".*_[0-9]+\\.webp"))
                    .sorted(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER))
                    .map(file -> new Asset(null, "material/" + normalizedCategory + "/" + file.getName()))
                    .toList();
        }
        catch(IOException ex) {
            // An IOException while building the directory path also gives an empty list.
            return List.of();
        }
    }

    //----Deployments------------------------------------------------
    
    private final static Supplier<Deployment> RECTANGLE = () -> new Deployment().layout("rectangle");
    
    /**
     * Each entry is a supplier, so every lookup returns a new Deployment that the caller can
     * change without affecting other callers.
     */
    private final static Map<String, Supplier<Deployment>> DEPLOYMENTS = Map.of("Infantry", RECTANGLE,
            "Cavalry", RECTANGLE,
            "Archer", RECTANGLE,
            "Army", RECTANGLE,
            "Artillery", () -> new Deployment(5, 1));

    public static Optional<Deployment> getDeployment(final String type) {
        // The key is the text after the last dot. Unknown or null types give an empty result.
        return Optional.ofNullable(type == null? null : DEPLOYMENTS.get(type.substring(type.lastIndexOf('.') + 1))).map(Supplier::get);
    }
    
    public static Optional<Deployment> getDeployment(final RRObjectType type) {
        return getDeployment(type == null? null : type.shortName());
    }

    //----Arrangements------------------------------------------------

    private final static Map<String, Supplier<AggregateGroup>> ARRANGEMENTS = Map.of("BlockOfBuildings", BlockGroup::new,
            "TentGroup", RandomGroup::new,
            "Crowd", RandomGroup::new,
            "LineOfBuildings", EdgeGroup::new,
            "TentLine", EdgeGroup::new,
            "Queue", EdgeGroup::new);

    public static Optional<AggregateGroup> getArrangement(final String type) {
        // Arrangements are tried first, then deployments. For example, "x.Infantry" is not an
        // arrangement key and falls back to a new rectangle deployment. A null type is empty on
        // both paths.
        return Optional.ofNullable(type == null ? null : ARRANGEMENTS.get(type.substring(type.lastIndexOf('.') + 1)))
                .map(Supplier::get)
                .or(() -> getDeployment(type).map(deployment -> (AggregateGroup) deployment)); //Fall back to the deployment arrangement
    }

    public static Optional<AggregateGroup> getArrangement(final RRObjectType type) {
        return getArrangement(type == null? null : type.shortName());
    }

    //----Group scalers------
    
    public static Optional<Pattern3D> getDefault(ExternalConditions ec) {
        // A missing condition set or type gives no pattern.
        if(ec == null || ec.type == null || ec.type.isEmpty()) {
            return Optional.empty();
        }
        else {
            //Check for a 3D arrangement first (handles BlockOfBuildings, TentGroup, etc.)
            final Optional<AggregateGroup> arrangement = getArrangement(ec.type);
            // Because arrangements and deployments are checked first, types such as
            // "BlockOfBuildings" or "Infantry" never reach the switch below.
            if(arrangement.isPresent()) return arrangement.map(Pattern3D::new);

            return switch((ec.type.substring(ec.type.lastIndexOf('.') + 1))) {

            case "Person" -> Optional.empty();
            case "Locomotive" -> getModel(ec).map(m -> new Pattern3D(m)); //TODO - Deal with not using models for Locomotives
            case "Railcar" -> getModel(ec).map(m -> new Pattern3D(m)); //TODO - Deal with not using models for Railcars
            case "Tent" -> getModel(ec).map(m -> new Pattern3D(m)); //TODO - Use appropriate scaling method here
            // The model's dz is set to 40 before it is wrapped. The Optional is streamed so that
            // peek can change the model.
            case "Balloon" -> getModel(ec).stream().peek(m -> m.dz = 40).map(m -> new Pattern3D(m)).findFirst(); //TODO - Constants here
            case "Ship" -> getModel(ec).map(m -> new Pattern3D(m)); //TODO - More options, better scaling, etc.

            // The world's subtype supplies a style for these conditions. If the subtype is
            // unknown, no style is found or the style has no pattern3d, a square footprint of
            // DEFAULT_BUILDING_WIDTH by DEFAULT_BUILDING_WIDTH is used.
            case "Building" -> Optional.ofNullable(Directory.getCurrentWorld().subtype(ec.subtype, Building.TYPE))
                    .map(subtype -> subtype.getAppropriateStyle(ec, null))
                    .flatMap(style -> style)
                    .map(style -> style.pattern3d)
                    .or(() -> Optional.of(new Pattern3D(new Square().setSize(DEFAULT_BUILDING_WIDTH, DEFAULT_BUILDING_WIDTH, 0))));

            // An unknown animal subtype gives an empty result. A known subtype uses the first
            // "species" asset whose path contains the subtype's name, or else the default square.
            case "Animal" -> Optional.ofNullable(Directory.getCurrentWorld().subtype(ec.subtype, Animal.TYPE))
                    .map(subtype -> getModels().stream()
                            .filter(a -> a.asset.startsWith("species") && a.asset.contains(subtype.name()))
                            .map(a -> new Model(modelprefix + a.asset))
                            .findFirst()
                            .map(m -> new Pattern3D(m))
                            .orElseGet(() -> new Pattern3D(new Square().setSize(DEFAULT_BUILDING_WIDTH, DEFAULT_BUILDING_WIDTH, 0))));

            default -> Optional.empty();
            };
        }
    }
    
    public static Pattern3D getDefault(State stateToInterpolate) {
        // Conditions are built from the state's object type short name, its subtype short name (if
        // any) and the state's date.
        final ExternalConditions conditions = new ExternalConditions()
                .type(stateToInterpolate.object().type().shortName())
                .subtype(stateToInterpolate.object().subtype() == null ? null : stateToInterpolate.object().subtype().shortName())
                .date(stateToInterpolate.date());
        final Pattern3D selected = getDefault(conditions).orElse(null);

        // Only patterns with exactly one element are handled. A missing pattern, or one with none
        // or several elements, gives null.
        if(selected == null || selected.getElements().size() != 1) {
            return null;
        }
        else {
            final Element3D requested = selected.getElements().get(0);
            if(requested instanceof BlockGroup) {
                // Each group type is rebuilt with this state's data: its date and territory
                // relationship here, its randomizer for RandomGroup, and its route relationship
                // for EdgeGroup. setValue then copies over the requested element's values.
                final BlockGroup generated = new BlockGroup(stateToInterpolate.date(), stateToInterpolate.relationship(TerritoryData.class));
                generated.setValue(requested);
                return new Pattern3D(generated);
            }
            else if(requested instanceof RandomGroup) {
                // The randomizer comes from the object's name, so the random layout depends on
                // that name.
                final RandomGroup generated = new RandomGroup(stateToInterpolate.relationship(TerritoryData.class), stateToInterpolate.object().name().getRandomizer());
                generated.setValue(requested);
                return new Pattern3D(generated);
            }
            else if(requested instanceof EdgeGroup) {
                final EdgeGroup generated = new EdgeGroup(stateToInterpolate.date(), stateToInterpolate.relationship(RouteData.class));
                generated.setValue(requested);
                return new Pattern3D(generated);
            }
            else {
                // A plain element, such as a model or a square, is returned only when the object's
                // type is an Animal. Every other case gives null.
                return stateToInterpolate.object().type() instanceof Animal? selected : null;
            }
        }
    }
    
    //----Asset scoring----------------------------------------------

    
    static final class Lookup {
        
        private static final int REGION_COUNT = WorldRegion.values().length;
        private final String type;
        private final CalendarDate date;
        private final Color color;
        private final Coordinate coordinate;
        private final String gender;
        /**
         * Caches, for one Lookup, whether the coordinate lies inside each WorldRegion's border,
         * indexed by ordinal, with null meaning not yet tested. A query scores many assets with
         * the same Lookup, so each region's containment test runs at most once.
         */
        private final Boolean[] regionMatches = new Boolean[REGION_COUNT];
        
        Lookup(String type, CalendarDate date, Color color, Coordinate coordinate, String gender) {
            this.type = type;
            this.date = date;
            this.color = color;
            this.coordinate = coordinate;
            this.gender = gender;
        }
        
        Lookup(ExternalConditions ec) {
            // When "latitude" is present, "longitude" is read from the same map as well.
            this(ec.type, ec.date, ec.color, 
                    ec.properties_number.containsKey("latitude")? new Coordinate(ec.properties_number.get("latitude").floatValue(), ec.properties_number.get("longitude").floatValue()) : null, 
                    ec.properties.containsKey("gender")? ec.properties.get("gender").toString() : null);
        }
        
        /**
         * Calculate a match score between the target lookup options and a list of search conditions.<br> 
         * 
         * Conditions not specified on the search conditions are matched to anything.<br> 
         * Conditions specified on the search conditions, but not included on the lookup are ignored.<br> 
         * Each matching condition adds its weight to the score; a region mismatch lowers it slightly.
         * 
         * @param conditions - Match search conditions
         * 
         * @return Score, zero for a mismatch
         */
        int match(final Conditions conditions) {
            // Example: a lookup for "Infantry" with a coordinate inside region R gives 1010 for an
            // asset of type "Infantry" in R. It gives -2 for an asset with no type in another
            // region, so that asset is dropped. An asset with no conditions scores 0 and is never
            // selected.
            int score = 0;

            // A type mismatch excludes the asset at once, whatever else it would score.
            if(conditions.type != null && this.type != null && !this.type.equals(conditions.type)) return 0;
            if(conditions.type != null && this.type != null && this.type.equals(conditions.type)) score += 10;
            if(conditions.fromDate != null && this.date != null && conditions.fromDate.after(this.date)) return 0;
            if(conditions.toDate != null && this.date != null && conditions.toDate.before(this.date)) return 0;
            // Closer colors score higher, and a distance of zero adds 256.
            if(conditions.color != null && this.color != null) score += 256 - conditions.color.distance(this.color);

            if(conditions.region != null && this.coordinate != null) {

                final int index = conditions.region.ordinal();
                Boolean matches = regionMatches[index];
                
                if(matches == null) {
                    // A region without a border counts as a mismatch.
                    matches = conditions.region.border != null && conditions.region.border.contains(coordinate);
                    regionMatches[index] = matches;
                }

                if(matches) score += 1000;
                else score -= 2;
            }

            // A gender mismatch adds nothing, but it does not exclude the asset.
            if(conditions.gender != null && this.gender != null && conditions.gender.name().equalsIgnoreCase(gender)) score += 500;
            
            return score;
        }
    }

    /**
     * Utility class. Used to store an asset and a score for sorting purposes.
     */
    private static class AssetWithMatchScore implements Comparable  {
        
        final Asset asset;
        final int score;

        public AssetWithMatchScore(Asset asset, int score)  {
            this.asset = asset;
            this.score = score;
        }

        @Override
        public int compareTo(Object o) {
            // The arguments are swapped so that higher scores sort first. Objects of any other
            // class compare as equal.
            if(o instanceof AssetWithMatchScore other)  return Integer.compare(other.score, score);
            else                                        return 0;
        }
    }
    
    
    //----Assets-------------------------------------------------------
    
    private static ArrayList<Asset> models = new ArrayList<>();
    
    /**
     * getTexture takes the first matching entry, so the order of this array decides ties.
     */
    private final static Asset[] 
            textures = {new Asset(Conditions.where().type("Brick"), "material/Brick.webp"),
                        new Asset(Conditions.where().type("Marble"), "material/Marble.webp"),
                        new Asset(Conditions.where().type("Stone"), "material/Stone.webp"),
                        new Asset(Conditions.where().type("Wood"), "material/walls/Wood_Siding.webp"),
                        
                        new Asset(Conditions.where().type("Grass"), "terrain/Grass.webp"),
                        new Asset(Conditions.where().type("Soil"), "terrain/Soil.webp"),
                        new Asset(Conditions.where().type("Water"), "terrain/Water.webp")
            };

    
    /**
     * Lists the model files found in the models directory and its known subdirectories,
     * with a type derived from each file's location and name.
     * @return The model assets found on disk
     */
    public static List<Asset> getSpecificModels() {        
        final String[] subDirs = {"military", "vehicle", "people", "buildings", "species", "goods"};
        final List<Asset> specific = new ArrayList<>();

        try {
            final File[] topFiles = new File(IOUtilities.getInstalledPath() + "assets/models/").listFiles();
            
            if(topFiles != null) {
                // Files are sorted by path before being added, so discovery order is the same from
                // run to run. Top-level files are typed "Person" when their name contains "Person"
                // and have no type otherwise.
                Arrays.stream(topFiles).sorted().forEach(file -> {
                    final String filename = file.getName();
                    // Working copies and variants are skipped, as are files whose names start with
                    // "AllAnimations".
                    if(file.isFile() && filename.endsWith(".glb")
                            && !filename.endsWith(".d.glb")
                            && !filename.endsWith(".original.glb")
                            && !filename.endsWith("_original.glb")
                            && !filename.endsWith(".uncompressed.glb")
                            && !filename.startsWith("AllAnimations")) {
                        
                        final String type = filename.contains("Person") ? "Person" : null;
                        final Asset asset = new Asset(Conditions.where().type(type), filename);
                        
                        specific.add(asset);
                    }
                });
            }

            for (final String subDirName : subDirs) {
                
                final File subDir = new File(IOUtilities.getInstalledPath() + "assets/models/", subDirName);
                if (subDir.exists() && subDir.isDirectory()) {
                    
                    File[] files = subDir.listFiles();
                    if (files != null) {
                        Arrays.stream(files).sorted().forEach(file -> {
                            String filename = file.getName();
                            if (file.isFile() && filename.endsWith(".glb")
                                    && !filename.endsWith(".original.glb")
                                    && !filename.endsWith("_original.glb")
                                    && !filename.endsWith(".uncompressed.glb")
                                    && !filename.startsWith("AllAnimations")) {

                                // The type comes from the folder. Military files are typed by name
                                // prefix, with Cavalry for any other name. For example,
                                // "Cannon_12.glb" becomes Artillery and "Dragoon.glb" becomes
                                // Cavalry.
                                String type = switch (subDirName) { //TODO ENUMERATE
                                    case "buildings" -> "Building";
                                    case "goods" -> "Goods";
                                    case "people" -> "Person";
                                    case "military" -> 
                                            filename.startsWith("Infantry") ? "Infantry" :
                                            filename.startsWith("Artillery") || filename.startsWith("Cannon") ? "Artillery" :
                                            filename.startsWith("Archer") ? "Archer" :
                                            "Cavalry";
                                          
                                    case "species" -> "Species";
                                    case "vehicle" -> "Vehicle";
                                    default -> "";
                                };

                                // The ID includes the folder, for example "military/Infantry.glb".
                                specific.add(new Asset(Conditions.where().type(type), subDirName + "/" + filename));
                            }
                        });
                    }
                }
            }
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }

        return specific;
    }
    
    /**
     * Assets with a region come before those without one. Among regions, the smaller border area
     * comes first, for example area 5 before area 100. Because getModel keeps the first of equal
     * scores and stream sorting is stable, the more specific region wins ties.
     */
    private static final Comparator<Asset> assetByRegionComparator = (a1, a2) -> {
        if(a1.conditions.region == null && a2.conditions.region == null) return 0;
        else if(a1.conditions.region == null) return 1;
        else if(a2.conditions.region == null) return -1;
        else if(a1.conditions.region == a2.conditions.region) return 0;
        
        return Double.compare(a1.conditions.region.border.getArea(), a2.conditions.region.border.getArea());
    };
    
    /**
     * Shared JSON binder for Metadata.json. It produces indented output and uses adapters for
     * CalendarDate, Color, WorldRegion and Gender values.
     */
    public final static Jsonb mapper = JsonbBuilder.create(new JsonbConfig()
        .withFormatting(true)
        .withAdapters(new JsonbAdapter[] { 
            new CalendarDateJsonAdapter(), 
            new ColorJsonAdapter(),
            new WorldRegionJsonAdapter(),
            new GenderJsonAdapter()
        }));

    public static synchronized void loadMetadata(){
        try {
            Source metadata = new Source(IOUtilities.getInstalledPath() + "assets/models/Metadata.json");
            String json = IOUtilities.loadFileAsString(metadata);

            // Parsed entries are sorted by region before they replace the list contents.
            ArrayList<Asset> loadedModels = new ArrayList<>(List.of(mapper.fromJson(json, Asset[].class)));
            loadedModels.sort(assetByRegionComparator);
            
            // The list is cleared and refilled in place, so the object returned by getModels()
            // stays the same. On any exception the trace is printed and the previous contents are
            // kept.
            models.clear();
            models.addAll(loadedModels);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static synchronized void saveMetadata(){
        try {
            Source metadata = new Source(IOUtilities.getInstalledPath() + "assets/models/Metadata.json");
            // The whole current list is written, including entries appended from disk, replacing
            // the file's previous contents.
            String json = mapper.toJson(models);
            IOUtilities.writeStringToFile(metadata, json);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }
}
