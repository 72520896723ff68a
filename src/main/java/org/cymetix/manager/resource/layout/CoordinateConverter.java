package org.cymetix.manager.resource.layout;

import java.awt.Point;

/**
 * Each file type supplies its own mapping; pageIndex says which page pos lies on.
 */
public interface CoordinateConverter
{

//#region Methods

    /**
     * Converts a record position to a point specific to this filetype
     * @param pos the position to convert
     * @param pageIndex the page the position is on
     * @return the converted point
     */
    Point convert(RecordPosition pos, int pageIndex);

//#end

}
