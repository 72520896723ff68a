package org.cymetix.manager.object.view.list;

import org.cymetix.api.data.Factoid;

/**
 * An object which listens to selection changes on a factoid list.
 */
public interface FactoidSelectionListener {

    /**
     * Receives the factoid that was just selected in the list.
     */
    public void factoidSelected(Factoid f);

}
