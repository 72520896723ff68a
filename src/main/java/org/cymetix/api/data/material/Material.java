/*
 * Catalogues building, ground and colour materials. Each constant carries a fallback fill colour,
 * and the roof, door, wall and window entries also carry a texture asset id and a category string.
 * Drawing code asks getTexture for a Paint at a given scale, which gives a tiled TexturePaint when
 * an image is loaded and the plain colour otherwise. Free-form text is resolved by of, which tries
 * asset ids first, then a fixed table of synonyms, then a loose match on constant names. Each
 * constant's state is fixed at class load, and no shown code changes it afterwards.
 */
package org.cymetix.api.data.material;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.model.world.route.relationship.RouteRenderer;

public enum Material implements Serializable {
    /**
     * Constants with no argument keep the off-white default colour and have no image, so
     * getTexture returns that colour for them.
     */
    Brick,
    Cloth,
    Glass,
    Marble,
    Steel(new Color(120, 120, 120)),
    Stone(new Color(153, 153, 153)),
    Wood,

    // Roofs
    RoofIndustrial("material/roofs/RoofIndustrial.webp", "roofs"),
    RoofShingles("material/roofs/RoofShingles.webp", "roofs"),
    RoofThatch("material/roofs/RoofThatch.webp", "roofs"),
    RoofTiles("material/roofs/RoofTiles.webp", "roofs"),
    RoofCopper("material/roofs/RoofCopper.webp", "roofs"),

    // Routes & Ground Terrain
    ParkingLot(RouteRenderer.DefaultRoadColor_Natural),
    Pavement(RouteRenderer.DefaultRoadColor_Natural),
    /**
     * Several entries share an RGB value (Gravel with PavingStones, Soil with Sand), so these
     * pairs differ only by name, not by what getTexture returns.
     */
    Gravel(new Color(150, 150, 100)),
    Concrete(new Color(150, 150, 150)),
    Soil(new Color(204, 179, 102)),
    Sand(new Color(204, 179, 102)),
    PavingStones(new Color(150, 150, 100)),
    Grass(new Color(152, 190, 142)),
    Water(new Color(93, 155, 206)),

    // Colors
    Red(Color.RED),
    Orange(Color.ORANGE),
    Yellow(Color.YELLOW),
    Green(Color.GREEN),
    Blue(Color.BLUE),
    Violet(new Color(220, 0, 220)),
    White(Color.WHITE),
    Tan(new Color(200, 150, 100)),
    Brown(new Color(150, 100, 50)),
    Black(Color.BLACK),

    // Doors
    Art_Deco_Bronze_Door("material/doors/Art_Deco_Bronze_Door.webp", "doors"),
    Carved_Wood_Door("material/doors/Carved_Wood_Door.webp", "doors"),
    Door_AncientNearEast("material/doors/Door-AncientNearEast.webp", "doors"),
    Door_EarlyModern("material/doors/Door-EarlyModern.webp", "doors"),
    Door_Medieval("material/doors/Door-Medieval.webp", "doors"),
    Door_Roman("material/doors/Door-Roman.webp", "doors"),
    Modern_Panel_Door("material/doors/Modern_Panel_Door.webp", "doors"),
    Wooden_Panel_Door("material/doors/Wooden_Panel_Door.webp", "doors"),
    Wooden_Plank_Door("material/doors/Wooden_Plank_Door.webp", "doors"),

    // Additional roofs
    Asphalt_Shingle_Roof("material/roofs/Asphalt_Shingle_Roof.webp", "roofs"),
    Ceramic_Tile_Roof("material/roofs/Ceramic_Tile_Roof.webp", "roofs"),
    Earth_Roof("material/roofs/Earth_Roof.webp", "roofs"),
    Mud_Plaster_Roof("material/roofs/Mud_Plaster_Roof.webp", "roofs"),
    Slate_Shingle_Roof("material/roofs/Slate_Shingle_Roof.webp", "roofs"),
    Terracotta_Tile_Roof("material/roofs/Terracotta_Tile_Roof.webp", "roofs"),
    Thatch_Roof("material/roofs/Thatch_Roof.webp", "roofs"),
    Wood_Shingle_Roof("material/roofs/Wood_Shingle_Roof.webp", "roofs"),

    // Walls
    Adobe_Plaster_Walls("material/walls/Adobe_Plaster_Walls.webp", "walls"),
    Art_Deco_Stone_Walls("material/walls/Art_Deco_Stone_Walls.webp", "walls"),
    Brick_Or_Stucco_Walls("material/walls/Brick_Or_Stucco_Walls.webp", "walls"),
    Brick_Plaster_Walls("material/walls/Brick_Plaster_Walls.webp", "walls"),
    Concrete_Plaster_Walls("material/walls/Concrete_Plaster_Walls.webp", "walls"),
    Dark_Timber_Plaster_Walls("material/walls/Dark_Timber_Plaster_Walls.webp", "walls"),
    Earth_Plaster_Walls("material/walls/Earth_Plaster_Walls.webp", "walls"),
    Exposed_Concrete_Walls("material/walls/Exposed_Concrete_Walls.webp", "walls"),
    Fired_Brick_Plaster_Walls("material/walls/Fired_Brick_Plaster_Walls.webp", "walls"),
    Fired_Brick_Walls("material/walls/Fired_Brick_Walls.webp", "walls"),
    Glass_Curtain_Wall("material/walls/Glass_Curtain_Wall.webp", "walls"),
    Glazed_Brick_Walls("material/walls/Glazed_Brick_Walls.webp", "walls"),
    Hanok_Clay_Plaster_Walls("material/walls/Hanok_Clay_Plaster_Walls.webp", "walls"),
    Haveli_Sandstone_Walls("material/walls/Haveli_Sandstone_Walls.webp", "walls"),
    Limestone_Rubble_Walls("material/walls/Limestone_Rubble_Walls.webp", "walls"),
    Limestone_Stucco_Walls("material/walls/Limestone_Stucco_Walls.webp", "walls"),
    Machiya_Timber_Lattice_Walls("material/walls/Machiya_Timber_Lattice_Walls.webp", "walls"),
    Mud_Brick_Walls("material/walls/Mud_Brick_Walls.webp", "walls"),
    Mud_Brick_Whitewash_Walls("material/walls/Mud_Brick_Whitewash_Walls.webp", "walls"),
    Nubian_Mudbrick_Walls("material/walls/Nubian_Mudbrick_Walls.webp", "walls"),
    Painted_Stucco_Walls("material/walls/Painted_Stucco_Walls.webp", "walls"),
    Rammed_Earth_Walls("material/walls/Rammed_Earth_Walls.webp", "walls"),
    Reed_Mat_Walls("material/walls/Reed_Mat_Walls.webp", "walls"),
    Stone_Stucco_Walls("material/walls/Stone_Stucco_Walls.webp", "walls"),
    Stucco_Whitewash_Walls("material/walls/Stucco_Whitewash_Walls.webp", "walls"),
    Timber_Log_Walls("material/walls/Timber_Log_Walls.webp", "walls"),
    Wall_Stone_Roman("material/walls/Wall-Stone-Roman.webp", "walls"),
    Wall_Stone_Roman2("material/walls/Wall-Stone-Roman2.webp", "walls"),
    Wall_Stucco_AncientNearEast("material/walls/Wall-Stucco-AncientNearEast.webp", "walls"),
    Wall_Stucco_AncientNearEast2("material/walls/Wall-Stucco-AncientNearEast2.webp", "walls"),
    Wattle_And_Daub_Walls("material/walls/Wattle_And_Daub_Walls.webp", "walls"),
    Wood_Clapboard_Painted_Walls("material/walls/Wood_Clapboard_Painted_Walls.webp", "walls"),
    Wood_Clapboard_Walls("material/walls/Wood_Clapboard_Walls.webp", "walls"),
    Wood_Plank_Walls("material/walls/Wood_Plank_Walls.webp", "walls"),
    Wood_Siding("material/walls/Wood_Siding.webp", "walls"),

    // Windows
    Art_Deco_Steel_Frame_Window("material/windows/Art_Deco_Steel_Frame_Window.webp", "windows"),
    Modern_Sash_Window("material/windows/Modern_Sash_Window.webp", "windows"),
    Open_Wood_Window("material/windows/Open_Wood_Window.webp", "windows"),
    Small_Wood_Window("material/windows/Small_Wood_Window.webp", "windows"),
    Wooden_Lattice_Window("material/windows/Wooden_Lattice_Window.webp", "windows"),
    Wooden_Sash_Window("material/windows/Wooden_Sash_Window.webp", "windows"),
    Wooden_Shutter_Window("material/windows/Wooden_Shutter_Window.webp", "windows"),

    /**
     * Unspecified uses the no-argument constructor, so it renders as the off-white default.
     */
    Unspecified;

    private static final boolean DEBUG = false;

    /**
     * Image tiled by getTexture; while null, the flat colour is drawn instead.
     */
    private BufferedImage texture = null;
    /**
     * Path under assets/textures/ used as the first match key in of; it is null for constants
     * built without one, and of skips those in that pass.
     */
    private String textureAssetId;
    /**
     * Grouping label such as roofs, doors, walls or windows; null for constants without an asset
     * id.
     */
    private String category;

    Material(String textureAssetId, String category) {
        this.textureAssetId = textureAssetId;
        this.category = category;
    }

    public String textureAssetId() { return textureAssetId; }
    public String category() { return category; }

    /**
     * Field initialisers run before each constructor body, so every constant starts with this
     * off-white and only Material(Color) replaces it.
     */
    private Color color = new Color(252, 252, 250); // offwhite

    Material() {

    }

    Material(Color c) {
        color = c;
    }

    Material(BufferedImage image) {
        texture = image;
    }

    /**
     * Loads a .jpg from assets/textures/material/ by bare name; when the file yields no image,
     * orElse leaves texture null and the colour is used.
     */
    Material(String textureName) {
        texture = (BufferedImage) new InstalledFile("assets/textures/material/" + textureName + ".jpg").toImage().orElse(null);
    }

    /**
     * Returns a Paint for filling at the given scale in pixels per metre. A non-positive scale or
     * a missing image gives the flat colour. Otherwise the image is stretched over one tile
     * anchored at the origin; for example, pixPerM 2.5 gives a side of (int)12.5 = 12 pixels, so
     * the pattern repeats every 12 pixels.
     */
    public Paint getTexture(double pixPerM) {
        if(texture == null || pixPerM <= 0)
            return color;

        // Texture tile covers 5 m by 5 m
        Rectangle bounds = new Rectangle(0, 0, (int)(5*pixPerM), (int)(5*pixPerM));
        return new TexturePaint(texture, bounds);
    }

    /**
     * Resolves text to a constant, returning null for null or unmatched input. Example: "
     * [assets/textures/material/roofs/RoofCopper.webp] " is trimmed, cut down to the text between
     * the brackets, stripped of assets/textures/, and then equals RoofCopper's asset id.
     */
    public static Material of(String s) {
        if (s == null) return null;
        String normalized = s.trim();
        // Unwrap a "[...]" wrapped value
        if (normalized.startsWith("[") && normalized.contains("]"))
            normalized = normalized.substring(1, normalized.indexOf(']'));
        // Anything after the first ']' has already been dropped here. The prefix strip lets a full
        // path and an asset-relative id both match, so material/doors/Door-Roman.webp reaches
        // Door_Roman either way.
        String assetId = normalized.startsWith("assets/textures/")
                ? normalized.substring("assets/textures/".length())
                : normalized;
        for (Material m : Material.values()) {
            if (m.textureAssetId != null && m.textureAssetId.equals(assetId)) return m;
        }
        // From here matching ignores case and treats '-' and ' ' as '_', so "Sheet Metal" becomes
        // sheet_metal.
        normalized = normalizeName(normalized);
        // Synonyms are checked before constant names, so a listed word keeps mapping to its target
        // even if a constant with the same normalised name is added later.
        Material alias = switch (normalized) {
            case "bricks", "masonry", "masonry_unit" -> Brick;
            case "metal", "metal_sheet", "sheet_metal", "glass_and_steel", "glass_steel", "glass_&_steel" -> Steel;
            case "limestone", "sandstone", "granite", "slate" -> Stone;
            case "timber" -> Wood;
            case "cement", "cement_block", "reinforced_concrete", "stucco", "plaster" -> Concrete;
            case "mud", "adobe", "earth" -> Soil;
            default -> null;
        };
        if (alias != null) return alias;
        // The last pass compares normalised constant names, so "wood-siding" and "WOOD SIDING"
        // both reach Wood_Siding; the first match in declaration order wins.
        for (Material m : Material.values()) {
            if (normalizeName(m.toString()).equals(normalized)) return m;
        }
        return null;
    }

    /**
     * Lower-cases using the default locale and maps hyphens and spaces to underscores. Other
     * characters such as '&' pass through unchanged, so synonyms containing them must be written
     * with them, as glass_&_steel is.
     */
    private static String normalizeName(String value) {
        return value.toLowerCase().replace('-', '_').replace(' ', '_');
    }
}
