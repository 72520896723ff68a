/*
 * Builds GeoTIFF elevation grids and WebP map tiles in a temporary folder, runs Tile3DGenerator
 * over them at zoom 12 only, and checks its summary counts and the .glb files it writes. writeDem
 * fixes where the DEM lies through pixel-scale, tiepoint and key-directory tags. writeSourceTiles
 * uses the Web Mercator tile formula to work out the zoom-12 tile range of a longitude and
 * latitude box, then writes a tile for each one. The generator reads both folders and reports
 * progress and cancellation through a listener that never cancels.
 */
package org.cymetix.manager.resource.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tile 3D Creator's generator on small GeoTIFF DEMs written here, with 2D tiles for every tile
 * that the DEM touches.
 */
class Tile3DGeneratorTest {

    /**
     * Passed as both the lowest and the highest zoom, and also used as the level of the source
     * tiles, so the generator and the tiles always agree.
     */
    private static final int ZOOM = 12;

    /**
     * A fresh folder for each test, holding the DEM, the source tiles and the output.
     */
    @TempDir
    Path temp;

    @Test
    void geographicDemProducesTexturedTiles() throws Exception {
        // 0.02 x 0.02 degrees at 10E 45N, one pixel per 0.001 degree.
        Path dem = writeDem(4326, 10.0, 45.02, 0.001, 20, 20);
        // The same box as the DEM, so source tiles exist over the DEM's whole extent.
        Path source = writeSourceTiles(10.0, 10.02, 45.0, 45.02);
        Path output = temp.resolve("tiles3d");

        Tile3DGenerator.GenerationSummary summary =
                new Tile3DGenerator(dem, source, output, ZOOM, ZOOM).generate(listener());

        assertFalse(summary.cancelled());
        assertTrue(summary.createdTiles() > 0, "tiles created: " + summary);
        // Every candidate ends up either created or skipped, so the two counts add up to the
        // total.
        assertEquals(summary.totalCandidates(), summary.createdTiles() + summary.skippedTiles());
        // Exactly one .glb file for each created tile, found at any depth under the output.
        assertEquals(summary.createdTiles(), glbFiles(output).size());
        for (Path tile : glbFiles(output)) {
            byte[] header = Files.readAllBytes(tile);
            // Binary glTF files start with the four ASCII bytes "glTF", and this is checked for
            // every tile.
            assertEquals("glTF", new String(header, 0, 4, java.nio.charset.StandardCharsets.US_ASCII));
        }
    }

    @Test
    void projectedDemIsPlacedThroughItsCoordinateSystem() throws Exception {
        // UTM zone 32N, 2 km square with 100 m pixels; its west edge is on 9E, its top near 45N.
        Path dem = writeDem(32632, 500000, 4985000, 100, 20, 20);
        // The source box is wider than the DEM, so tiles also exist outside it. The bound of four
        // candidates below only holds if the candidates come from the DEM's extent.
        Path source = writeSourceTiles(8.9, 9.1, 44.9, 45.1);
        Path output = temp.resolve("tiles3d");

        Tile3DGenerator.GenerationSummary summary =
                new Tile3DGenerator(dem, source, output, ZOOM, ZOOM).generate(listener());

        // Only tiles that the projected DEM really covers are candidates, and at least one is
        // built.
        assertTrue(summary.createdTiles() > 0, "tiles created: " + summary);
        assertTrue(summary.totalCandidates() <= 4, "candidates: " + summary);
    }

    @Test
    void missingDemIsReported() {
        // No DEM is written at this path, and temp also serves as the source folder.
        Tile3DGenerator generator = new Tile3DGenerator(temp.resolve("none.tif"), temp, temp.resolve("out"), ZOOM, ZOOM);
        IOException ex = org.junit.jupiter.api.Assertions.assertThrows(IOException.class, () -> generator.generate(listener()));
        assertTrue(ex.getMessage().contains("DEM file does not exist"));
    }

    /**
     * A listener that ignores progress messages and never asks to cancel, so every run goes to the
     * end.
     */
    private static Tile3DGenerator.ProgressListener listener() {
        return new Tile3DGenerator.ProgressListener() {
            @Override
            public void progress(int current, int total, String message) {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };
    }

    /**
     * The try-with-resources closes the walk stream, which holds open directory handles.
     */
    private List<Path> glbFiles(Path output) throws IOException {
        List<Path> files = new ArrayList<>();
        try (var walk = Files.walk(output)) {
            walk.filter(p -> p.toString().endsWith(".glb")).forEach(files::add);
        }
        return files;
    }

    /** Writes a small WebP 2D tile for every zoom-12 tile of the longitude and latitude box. */
    private Path writeSourceTiles(double west, double east, double south, double north) throws IOException {
        Path tiles = temp.resolve("tiles");
        // 4096 tiles along each axis at zoom 12.
        int n = 1 << ZOOM;
        // For example, 10.0E gives floor(190 / 360 * 4096) = 2161 and 10.02E gives 2162, so two
        // columns.
        int minX = (int) Math.floor((west + 180) / 360 * n);
        int maxX = (int) Math.floor((east + 180) / 360 * n);
        // Rows are counted from the north, so the north edge gives the smaller row and bounds the
        // range from above.
        int minY = tileY(north, n);
        int maxY = tileY(south, n);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                Path tile = tiles.resolve(ZOOM + "/" + x + "/" + y + ".webp");
                Files.createDirectories(tile.getParent());
                // ImageIO.write returns false when no writer for "webp" is registered, so a
                // missing plugin fails here rather than later. Each tile is a 16x16 black image.
                assertTrue(ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "webp", tile.toFile()));
            }
        }
        return tiles;
    }

    private static int tileY(double lat, int n) {
        double r = Math.toRadians(lat);
        // Row floor((1 - ln(tan φ + sec φ) / π) / 2 * n); at 45N with n = 4096 this is about
        // 1473.4, so row 1473.
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
    }

    /**
     * A 16-bit elevation grid rising from 100 m in the west, with the GeoTIFF pixel scale, a
     * tiepoint at the top-left corner and the EPSG code of the given system.
     */
    private Path writeDem(int epsg, double west, double north, double pixel, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster raster = image.getRaster();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each row is the same: 100 m at the west column, rising 10 m per column to 290 m
                // at column 19.
                raster.setSample(x, y, 0, 100 + 10 * x);
            }
        }
        ImageWriter writer = null;
        // Keeps the last JDK built-in TIFF writer, whose metadata is the format that TIFFDirectory
        // reads and writes.
        for (Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff"); writers.hasNext();) {
            ImageWriter candidate = writers.next();
            if (candidate.getClass().getName().startsWith("com.sun.imageio")) {
                writer = candidate;
            }
        }
        // Starts from the writer's default metadata for this image, so the usual TIFF layout
        // fields are there before the GeoTIFF fields are added.
        TIFFDirectory directory = TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), writer.getDefaultWriteParam()));
        // x and y pixel size in the DEM's own units (degrees or metres), and 0 for z.
        directory.addTIFFField(new TIFFField(new TIFFTag("ModelPixelScale", 33550, 1 << TIFFTag.TIFF_DOUBLE),
                TIFFTag.TIFF_DOUBLE, 3, new double[] { pixel, pixel, 0 }));
        // Raster point (0, 0, 0) maps to model point (west, north, 0).
        directory.addTIFFField(new TIFFField(new TIFFTag("ModelTiepoint", 33922, 1 << TIFFTag.TIFF_DOUBLE),
                TIFFTag.TIFF_DOUBLE, 6, new double[] { 0, 0, 0, west, north, 0 }));
        // Only 4326 is treated as geographic; every other code is stored as a projected system.
        int key = epsg == 4326 ? 2048 : 3072;
        int modelType = epsg == 4326 ? 2 : 1;
        // Header 1, 1, 0, 2 gives the key directory version, the revision and two keys. Each
        // following entry is key id, 0 (value stored inline), count 1, then the value: first the
        // model type under 1024, then the EPSG code under the geographic or projected key.
        directory.addTIFFField(new TIFFField(new TIFFTag("GeoKeyDirectory", 34735, 1 << TIFFTag.TIFF_SHORT),
                TIFFTag.TIFF_SHORT, 12, new char[] { 1, 1, 0, 2, 1024, 0, 1, (char) modelType, (char) key, 0, 1, (char) epsg }));
        File file = temp.resolve("dem-" + epsg + ".tif").toFile();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // Writing with the directory's metadata puts the added tags into the file.
            writer.write(new IIOImage(image, null, directory.getAsMetadata()));
        } finally {
            writer.dispose();
        }
        return file.toPath();
    }
}
