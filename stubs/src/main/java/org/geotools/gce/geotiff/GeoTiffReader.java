/*
 * Reads the whole first image and ignores the read parameters, so a region or resolution asked
 * through them is not honoured as GeoTools honours it; placement comes from the model
 * transformation when it has 16 numbers, else from the pixel scale and the first tiepoint.
 */
package org.geotools.gce.geotiff;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.w3c.dom.Node;

/**
 * Stand-in for the GeoTIFF reader of the unserved GeoTools library. The image and its TIFF
 * fields are read by ImageIO's TIFF plug-in; the GeoTIFF model pixel scale, tiepoint or model
 * transformation place it, and the EPSG code in its GeoKey directory names its coordinate
 * reference system (EPSG:4326 when none is given).
 */
public class GeoTiffReader {

    private static final int MODEL_PIXEL_SCALE = 33550;
    private static final int MODEL_TIEPOINT = 33922;
    private static final int MODEL_TRANSFORMATION = 34264;
    private static final int GEO_KEY_DIRECTORY = 34735;
    private static final int RASTER_TYPE_KEY = 1025;
    private static final int GEOGRAPHIC_TYPE_KEY = 2048;
    private static final int PROJECTED_CS_TYPE_KEY = 3072;
    private static final int RASTER_PIXEL_IS_POINT = 2;

    private final File file;
    private final ImageInputStream input;
    private final ImageReader reader;

    public GeoTiffReader(File file) throws IOException {
        this.file = file;
        this.input = ImageIO.createImageInputStream(file);
        if (input == null) {
            throw new IOException("Can not open " + file);
        }
        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
        if (!readers.hasNext()) {
            input.close();
            throw new IOException("No TIFF reader for " + file);
        }
        this.reader = readers.next();
        reader.setInput(input);
    }

    /**
     * Reads the first image. The parameters are accepted for callers that pass none (null).
     */
    public GridCoverage2D read(Object[] parameters) throws IOException {
        BufferedImage image = reader.read(0);
        IIOMetadata metadata = reader.getImageMetadata(0);
        Map<Integer, List<String>> fields = new HashMap<>();
        collectFields(metadata.getAsTree(metadata.getNativeMetadataFormatName()), fields);
        Map<Integer, Integer> geoKeys = geoKeys(numbers(fields, GEO_KEY_DIRECTORY));

        AffineTransform gridToModel = gridToModel(fields);
        if (geoKeys.getOrDefault(RASTER_TYPE_KEY, 1) == RASTER_PIXEL_IS_POINT) {
            // The model transform of a PixelIsPoint raster maps pixel centres; grid coordinates
            // here are pixel edges, half a pixel further up and left.
            gridToModel.translate(-0.5, -0.5);
        }

        int epsg = 4326;
        // Only EPSG codes held inline in the key directory are used; any other code, such as 32767
        // or above, falls back to EPSG:4326, while GeoTools builds a system that has no EPSG code
        // from the GeoTIFF's other keys.
        if (validCode(geoKeys.get(PROJECTED_CS_TYPE_KEY))) {
            epsg = geoKeys.get(PROJECTED_CS_TYPE_KEY);
        } else if (validCode(geoKeys.get(GEOGRAPHIC_TYPE_KEY))) {
            epsg = geoKeys.get(GEOGRAPHIC_TYPE_KEY);
        }
        CoordinateReferenceSystem crs = CRS.decode("EPSG:" + epsg, true);
        return new GridCoverage2D(image, crs, gridToModel);
    }

    public void dispose() {
        reader.dispose();
        try {
            input.close();
        } catch (IOException ex) {
            // Nothing more can be released.
        }
    }

    private AffineTransform gridToModel(Map<Integer, List<String>> fields) throws IOException {
        List<Double> matrix = numbers(fields, MODEL_TRANSFORMATION);
        if (matrix.size() >= 16) {
            // Row-major 4x4 matrix; only the x and y rows are used.
            return new AffineTransform(matrix.get(0), matrix.get(4), matrix.get(1), matrix.get(5),
                    matrix.get(3), matrix.get(7));
        }
        List<Double> scale = numbers(fields, MODEL_PIXEL_SCALE);
        List<Double> tiepoint = numbers(fields, MODEL_TIEPOINT);
        if (scale.size() < 2 || tiepoint.size() < 5) {
            throw new IOException(file + " has no GeoTIFF georeferencing.");
        }
        // Raster (i, j) maps to model (x, y); model y grows upward while rows grow downward.
        double sx = scale.get(0);
        double sy = scale.get(1);
        return new AffineTransform(sx, 0, 0, -sy,
                tiepoint.get(3) - tiepoint.get(0) * sx,
                tiepoint.get(4) + tiepoint.get(1) * sy);
    }

    /** Only keys whose value is stored in the directory itself (location 0) are kept. */
    private static Map<Integer, Integer> geoKeys(List<Double> directory) {
        Map<Integer, Integer> keys = new HashMap<>();
        if (directory.size() < 4) {
            return keys;
        }
        // Keys whose values sit in the double or ASCII parameter tags are skipped, though GeoTools
        // reads them.
        int count = directory.get(3).intValue();
        for (int i = 0; i < count && 4 + i * 4 + 3 < directory.size(); i++) {
            int index = 4 + i * 4;
            if (directory.get(index + 1).intValue() == 0) {
                keys.put(directory.get(index).intValue(), directory.get(index + 3).intValue());
            }
        }
        return keys;
    }

    private static boolean validCode(Integer code) {
        return code != null && code > 0 && code < 32767;
    }

    private static List<Double> numbers(Map<Integer, List<String>> fields, int tag) {
        List<Double> values = new ArrayList<>();
        for (String value : fields.getOrDefault(tag, List.of())) {
            try {
                values.add(Double.parseDouble(value.trim()));
            } catch (NumberFormatException ex) {
                // Not a number; skipped.
            }
        }
        return values;
    }

    /** TIFFField elements carry a "number"; their values are "value" attributes below them. */
    private static void collectFields(Node node, Map<Integer, List<String>> fields) {
        Node number = node.getAttributes() == null ? null : node.getAttributes().getNamedItem("number");
        if (number != null) {
            try {
                List<String> values = new ArrayList<>();
                collectValues(node, values);
                fields.put(Integer.parseInt(number.getNodeValue()), values);
            } catch (NumberFormatException ex) {
                // Not a tag number; its children are still searched.
            }
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            collectFields(child, fields);
        }
    }

    private static void collectValues(Node node, List<String> values) {
        Node value = node.getAttributes() == null ? null : node.getAttributes().getNamedItem("value");
        if (value != null) {
            values.add(value.getNodeValue());
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            collectValues(child, values);
        }
    }
}
