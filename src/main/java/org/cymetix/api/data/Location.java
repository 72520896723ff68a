package org.cymetix.api.data;

/**
 * This interface dictates the methods to be implemented by objects that
 * describe a physical location on some surface. These locations are ideally
 * on planetary surfaces like that of Earth or Mars; in addition, though, may
 * be GPS points on GIS maps, barycentric or planetary+N-dimensional positions,
 * or anything else that could be described as a position.
 *
 */
public interface Location {

    /*
     * Methods
     * =========
     */

    public Coordinate getCenter();

    public CoordinateBounds getBounds();

    /**
     * This is for locations that can also be written as factoid content text.
     */
    public static interface ThatCanConvertToAFactoid extends Location {

        public String toFactoidFormat();

    }

}
