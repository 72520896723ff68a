package org.cymetix.manager.resource.viewer;

import javax.swing.JPanel;

import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layout.CoordinateConverter;
import org.cymetix.manager.resource.layout.RecordPosition;

/**
 * Generic viewer for the components of a DataSource.  They may be regular (if static) or custom
 * if they have some functionality, such as making a selected record visible.
 *
 * Provides default implementations for some methods, such as coordinate conversion.
 * 
 */
public abstract class DataSourceViewerComponent <D extends DataSource> extends JPanel{
    
    protected D datasource;
    
    public D getDataSource(){ return datasource; }
    
    protected void setDataSource(D datasource){ this.datasource = datasource; }
    
    /**
     * Does nothing by default, for viewers of static content. Viewers that can move to a record
     * override it.
     */
    public void ensureRecordVisible(int recordnumber, RecordPosition recordposition)
    {
        
    }
    
    /**
     * Null unless a subclass sets it, so callers of getCoordinateConverter must handle null.
     */
    protected CoordinateConverter coordinateConverter = null;

    public CoordinateConverter getCoordinateConverter(){ return coordinateConverter; }
}
