/*
 * Checks that the data files shipped with the program load through the same readers the program
 * uses and hold what the user interface and renderers expect. It covers sign readings, named
 * periods, population table rows, the highlight list, preference button commands, and installed 3D
 * models and material textures. Each test reads its files on its own, except that the asset test
 * first points IOUtilities at the installed directory.
 */
package org.cymetix;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Period;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.world.Highlight;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.server.HighlightSynchronizer;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.resource.analysis.SegmentAnything;
import org.cymetix.manager.resource.parse.geocoder.PeriodO;
import org.cymetix.manager.resource.type.custom.ATFSignList;
import org.cymetix.model.demography.PopulationGlobalData;
import org.junit.jupiter.api.Test;

/** The bundled data files, read through the readers that the program uses. */
class BundledDataTest {

    @Test
    void signListResolvesReadingsAndSignNames() {
        // resolve returns an Optional; orElseThrow fails the test when a reading is missing, and
        // an unknown reading yields an empty Optional rather than an exception.
        assertEquals("\uD808\uDC2D", ATFSignList.resolve("an").orElseThrow());
        // Sign names are upper case and fall back to the lower-cased reading; "sz" spells š.
        assertEquals("\uD808\uDEAD", ATFSignList.resolve("SZA").orElseThrow());
        assertTrue(ATFSignList.resolve("no-such-sign").isEmpty());
    }

    @Test
    void periodsAreLookedUpByNameWithTheirYears() {
        Period uruk = PeriodO.lookup("uruk period").orElseThrow();
        assertEquals(-4000, uruk.start.getYear());
        assertEquals(-3100, uruk.end.getYear());
        assertEquals("uruk", uruk.catalogReference);
    }

    @Test
    void populationTableGivesTheDensityOfTheRowForTheYear() {
        // 1900 to 1949 read the 1900 row: 1.65 billion people on 148.9 million km² of land.
        assertEquals(11.081, PopulationGlobalData.getPopulationDensity(CalendarDate.fromString2("6/1/1920")), 1e-9);
        // Over a long span the rate comes from the populations at both ends: ln(6.14/1.65)/100.
        assertEquals(Math.log(6.14 / 1.65) / 100, PopulationGlobalData.getPopulationGrowthRate(
                CalendarDate.fromString2("1/1/1900"), CalendarDate.fromString2("1/1/2000")), 1e-6);
    }

    @Test
    void highlightsLoadFromTheBundledList() {
        var highlights = new HighlightSynchronizer().getLocalList();
        // The list order is fixed by the file: exactly seven entries, with Rome second.
        assertEquals(7, highlights.size());
        Highlight rome = highlights.get(1);
        assertEquals("Founding of Rome", rome.title);
        assertEquals(-753, rome.year);
        // Each preset #tag button of the Search sidebar finds a highlight.
        for (String tag : List.of("#ancient", "#battles", "#cities", "#asia", "#precolonial", "#europe")) {
            // The tag is passed as the message, so a failure names the tag that found no match.
            assertTrue(highlights.stream().anyMatch(h -> h.hasTag(tag)), tag);
        }
    }

    @Test
    void preferenceRadioCommandsNameTheirPolicyConstants() throws IOException {
        // EnumPolicy maps a clicked button's action command to a constant by its exact name.
        Properties bundle = new Properties();
        // A missing bundle gives a null stream, and load then throws, failing the test.
        try (InputStream in = getClass().getResourceAsStream("/org/cymetix/manager/util/Bundle.properties")) {
            bundle.load(in);
        }
        for (String key : bundle.stringPropertyNames()) {
            if (!key.endsWith(".actionCommand")) continue;
            String command = bundle.getProperty(key);
            // Keys are matched in order: SAM, then Geometry, then jRadioButton5 to 7, then 8 to
            // 10, and anything else is checked against RelationshipDisplayOption. The dot in each
            // pattern keeps jRadioButton50 from matching 5.
            Class<? extends Enum> policy =
                    key.contains("SAM") ? SegmentAnything.Model.class
                    : key.contains("Geometry") ? EditorPolicy.SimplificationLevel.class
                    : key.matches(".*jRadioButton[567]\\..*") ? RenderPolicy.SidebarHeightOptions.class
                    : key.matches(".*jRadioButton(8|9|10)\\..*") ? RenderPolicy.DateDetailLevel.class
                    : RenderPolicy.RelationshipDisplayOption.class;
            // Enum.valueOf throws IllegalArgumentException unless the command equals a constant's
            // name exactly, case included.
            assertDoesNotThrow(() -> Enum.valueOf(policy, command), key);
        }
    }

    @Test
    void installedAssetsHoldTheBuildingModelsAndEveryMaterialTexture() throws IOException {
        // Uses the basedir system property when set and the working directory otherwise, so
        // installed/ is found either way.
        IOUtilities.setInstalledPath(Path.of(System.getProperty("basedir", System.getProperty("user.dir")), "installed").toString());
        // The model selector lists catalog assets under buildings/ as Specific Buildings.
        var buildings = AssetCatalog.getModels().stream().filter(a -> a.asset.startsWith("buildings/")).toList();
        assertTrue(!buildings.isEmpty());
        for (var building : buildings) {
            assertEquals("Building", building.conditions.type);
            // Each catalog entry must point to a file that exists under the model prefix.
            assertTrue(new InstalledFile(AssetCatalog.modelprefix + building.asset).exists(), building.asset);
        }
        // Each material's texture is looked up and decoded as the 3D view's material does.
        for (Material material : Material.values()) {
            var path = AssetCatalog.getTexture(new ExternalConditions().type(material.toString()));
            // Materials without a catalog texture are skipped, not failed.
            if (path.isEmpty()) continue;
            try (InputStream in = new InstalledFile(path.get()).toInputStream()) {
                // ImageIO.read returns null when no installed reader recognises the data, so this
                // catches files that exist but cannot be decoded.
                assertTrue(ImageIO.read(in) != null, path.get());
            }
        }
    }
}
