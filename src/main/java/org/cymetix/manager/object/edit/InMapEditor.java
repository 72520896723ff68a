package org.cymetix.manager.object.edit;

import java.awt.Component;
import java.util.List;

import javax.swing.event.ChangeListener;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;

/**
 * Classes implementing this interface can be added to the
 * WorldControlLayer as editor objects. These classes will respond to events
 * from the map and bind themselves to some data structure.
 */
public interface InMapEditor<D extends AggregateRelationship>
        extends WorldControl {

    /**
     * The aggregate relationship this editor is bound to; D limits which kind it accepts.
     */
    public D getData();

    public void setData(D data);

    /**
     * Components this editor adds to the toolbar.
     */
    public List<Component> getToolbarTools();

    public RRObject getObject();

    public void setObject(RRObject object);

    public DisplayPosition getDisplayPosition();

    public void setDisplayPosition(DisplayPosition dp);

    /**
     * The listener is told when the editor changes the bound data.
     */
    public void addDataChangeListener(ChangeListener listener);

    public void removeDataChangeListener(ChangeListener listener);

}
