/*
 * Copies the whole image into one raster at construction, so later changes to the image never
 * reach evaluate or the envelope.
 */
package org.geotools.coverage.grid;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.coverage.CannotEvaluateException;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for the grid coverage of the unserved GeoTools library: a raster image placed in a
 * coordinate reference system by an affine grid-to-model transform. Grid coordinates are pixel
 * edges, so pixel (i, j) covers [i, i+1) x [j, j+1).
 */
public class GridCoverage2D {

    private final RenderedImage image;
    private final Raster raster;
    private final CoordinateReferenceSystem crs;
    private final AffineTransform gridToModel;
    private final AffineTransform modelToGrid;

    public GridCoverage2D(RenderedImage image, CoordinateReferenceSystem crs, AffineTransform gridToModel) {
        this.image = image;
        this.raster = image.getData();
        this.crs = crs;
        this.gridToModel = new AffineTransform(gridToModel);
        try {
            this.modelToGrid = gridToModel.createInverse();
        } catch (NoninvertibleTransformException ex) {
            throw new IllegalArgumentException("The grid-to-model transform can not be inverted.", ex);
        }
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem2D() {
        return crs;
    }

    public RenderedImage getRenderedImage() {
        return image;
    }

    /** One sample dimension per band of the image. */
    public int getNumSampleDimensions() {
        return raster.getNumBands();
    }

    /** The bounds of the four image corners in model coordinates. */
    public ReferencedEnvelope getEnvelope() {
        double[] corners = {
            raster.getMinX(), raster.getMinY(),
            raster.getMinX() + raster.getWidth(), raster.getMinY(),
            raster.getMinX(), raster.getMinY() + raster.getHeight(),
            raster.getMinX() + raster.getWidth(), raster.getMinY() + raster.getHeight() };
        gridToModel.transform(corners, 0, corners, 0, 4);
        double minX = Math.min(Math.min(corners[0], corners[2]), Math.min(corners[4], corners[6]));
        double maxX = Math.max(Math.max(corners[0], corners[2]), Math.max(corners[4], corners[6]));
        double minY = Math.min(Math.min(corners[1], corners[3]), Math.min(corners[5], corners[7]));
        double maxY = Math.max(Math.max(corners[1], corners[3]), Math.max(corners[5], corners[7]));
        return new ReferencedEnvelope(minX, maxX, minY, maxY, crs);
    }

    /**
     * The samples of the pixel that holds the position (nearest neighbour), one per band, written
     * into dest when it is long enough.
     *
     * @throws CannotEvaluateException when the position lies outside the image
     */
    public double[] evaluate(DirectPosition position, double[] dest) {
        // The position's reference system is never read, so a position given in another system is
        // taken as model coordinates, where GeoTools first transforms it into the coverage's
        // system.
        Point2D grid = modelToGrid.transform(
                new Point2D.Double(position.getOrdinate(0), position.getOrdinate(1)), null);
        int x = (int) Math.floor(grid.getX());
        int y = (int) Math.floor(grid.getY());
        if (x < raster.getMinX() || y < raster.getMinY()
                || x >= raster.getMinX() + raster.getWidth() || y >= raster.getMinY() + raster.getHeight()) {
            throw new CannotEvaluateException("Position " + position + " is outside the coverage.");
        }
        double[] samples = dest != null && dest.length >= raster.getNumBands() ? dest : new double[raster.getNumBands()];
        return raster.getPixel(x, y, samples);
    }
}
