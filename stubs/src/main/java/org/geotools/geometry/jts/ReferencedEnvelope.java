/*
 * Instances never change after construction, while the GeoTools envelope extends the JTS Envelope
 * and can be grown or reset in place.
 */
package org.geotools.geometry.jts;

import org.geotools.geometry.DirectPosition2D;
import org.geotools.referencing.CRS;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

/**
 * Stand-in for the envelope type of the unserved GeoTools library: an axis-aligned rectangle in
 * a coordinate reference system.
 */
public class ReferencedEnvelope {

    /** Points taken along each edge when the envelope is transformed. */
    private static final int EDGE_SAMPLES = 16;

    private final double minX;
    private final double maxX;
    private final double minY;
    private final double maxY;
    private final CoordinateReferenceSystem crs;

    public ReferencedEnvelope(double x1, double x2, double y1, double y2, CoordinateReferenceSystem crs) {
        this.minX = Math.min(x1, x2);
        this.maxX = Math.max(x1, x2);
        this.minY = Math.min(y1, y2);
        this.maxY = Math.max(y1, y2);
        this.crs = crs;
    }

    public ReferencedEnvelope(ReferencedEnvelope envelope) {
        this(envelope.minX, envelope.maxX, envelope.minY, envelope.maxY, envelope.crs);
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    /**
     * Transforms points along all four edges and returns their bounds, so a projection that bends
     * the edges still gives an envelope that covers the whole area.
     */
    public ReferencedEnvelope transform(CoordinateReferenceSystem target, boolean lenient) {
        MathTransform transform = CRS.findMathTransform(crs, target, lenient);
        double x1 = Double.POSITIVE_INFINITY;
        double x2 = Double.NEGATIVE_INFINITY;
        double y1 = Double.POSITIVE_INFINITY;
        double y2 = Double.NEGATIVE_INFINITY;
        for (int i = 0; i <= EDGE_SAMPLES; i++) {
            double t = i / (double) EDGE_SAMPLES;
            double x = minX + t * (maxX - minX);
            double y = minY + t * (maxY - minY);
            for (double[] point : new double[][] { { x, minY }, { x, maxY }, { minX, y }, { maxX, y } }) {
                DirectPosition result = transform.transform(new DirectPosition2D(crs, point[0], point[1]), null);
                x1 = Math.min(x1, result.getOrdinate(0));
                x2 = Math.max(x2, result.getOrdinate(0));
                y1 = Math.min(y1, result.getOrdinate(1));
                y2 = Math.max(y2, result.getOrdinate(1));
            }
        }
        return new ReferencedEnvelope(x1, x2, y1, y2, target);
    }

    @Override
    public String toString() {
        return "ReferencedEnvelope[" + minX + " : " + maxX + ", " + minY + " : " + maxY + "]";
    }
}
