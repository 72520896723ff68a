/*
 * Lists terrain kinds, each holding a default colour and a ProceduralImageRenderer that pairs that
 * colour with an optional texture loaded from assets/textures/terrain/ when the constant is
 * created. Callers read color() and renderer() for each terrain. The overloaded constructors
 * differ in which renderer opacity and per-object-colour flags they set. isWater and isPassable
 * answer classification queries without touching the renderer.
 */
package org.cymetix.api.data.terrain;

import java.awt.image.BufferedImage;

import org.cymetix.api.data.Color;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.manager.display.render2d.ProceduralImageRenderer;
import org.cymetix.model.world.route.relationship.RouteRenderer;

public enum Terrain {
    ADJUSTMENT("SoilBumpMap.jpg",new Color(152, 190, 142),true, false, true),
    HILL("Grass.jpg", Color.fromHex("#ABE196"), true, false, false),
    FIELD("Grass.jpg", new Color(130, 190, 130)),
    WATER(Color.fromHex("#72AED5")),
    OCEAN(Color.fromHex("#72AED5")),
    LAKE(Color.fromHex("#72AED5")),
    RIVER(Color.fromHex("#72AED5")),
    PAVEMENT(RouteRenderer.DefaultRoadColor_Natural),
    SOIL("Soil.jpg", new Color(200, 150, 100)),
    FOREST("Forest.jpg", new Color(30, 70, 20)),
    SWAMP("Swamp.jpg", new Color(170, 204, 78)),
    FARMLAND("Farmland.jpg", new Color(100, 200, 100)),
    ORCHARD("Farmland.jpg", new Color(100, 230, 150)),
    MOUNTAIN("Ice.jpg", Color.fromHex("#FAFAFA")),
    ICE("Ice.jpg", Color.fromHex("#FAFAFA"),true, false, false),
    
    /**
     * SHALLOWS uses a water-like colour but isWater does not include it, and its renderer draws
     * neither the colour nor the image fully opaque.
     */
    SHALLOWS("Beach.jpg", new Color(114, 174, 213), false, false, false),
    DESERT("Beach.jpg", Color.fromHex("#D9CB7E")),
    SAND("Beach.jpg", Color.fromHex("#D9CB7E")),
    BEACH("Beach.jpg", Color.fromHex("#D9CB7E")),

    URBAN(Color.fromHex("#D1D7CB"));

    /**
     * Returns true for every terrain and object type; the argument is not consulted.
     */
    public boolean isPassable(RRObjectType type) {
        return true;
    }

    public boolean isWater() {
        return this == OCEAN || this == WATER || this == LAKE || this == RIVER;
    }

    private ProceduralImageRenderer<Terrain> renderer;
    public ProceduralImageRenderer<Terrain> renderer() {
        return renderer;
    }

    private Color defaultColor;
    public Color color() {
        return defaultColor;
    }

    Terrain() {
    }

    /**
     * Colour-only terrains get a renderer with no image that draws the colour fully opaque and the
     * image not.
     */
    Terrain(Color c) {
        defaultColor = c;
        renderer = new ProceduralImageRenderer<>(this,null,c);
        renderer.setDrawColorAsFullyOpaque(true);
        renderer.setDrawImageAsFullyOpaque(false);
    }

    /**
     * Leaves all three renderer flags at ProceduralImageRenderer's own defaults. A missing or
     * unreadable file gives a null image through orElse.
     */
    Terrain(String filename, Color c) {
        defaultColor = c;
        renderer = new ProceduralImageRenderer<>(this,(BufferedImage) new InstalledFile("assets/textures/terrain/" + filename).toImage().orElse(null), c);
    }

    /**
     * Sets the three flags after construction; among the shown constants, only ADJUSTMENT passes
     * true for per-object colours.
     */
    Terrain(String filename, Color c, boolean drawColorAsFullyOpaque, boolean drawImageAsFullyOpaque, boolean usePerObjectColors) {
        defaultColor = c;
        renderer = new ProceduralImageRenderer<Terrain>(this,(BufferedImage) new InstalledFile("assets/textures/terrain/" + filename).toImage().orElse(null), c);

        renderer.setDrawColorAsFullyOpaque(drawColorAsFullyOpaque);
        renderer.setDrawImageAsFullyOpaque(drawImageAsFullyOpaque);
        renderer.setAllowPerObjectColors(usePerObjectColors);
    }
}
