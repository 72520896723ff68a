package org.cymetix.manager.resource.importer.util;

/**
 * Lets plugins report progress and lets the import be aborted by throwing InterruptedException.
 */
public interface ImportListener {

    /**
     * Called by plugins to notify the main program that more source data has
     * been processed.
     * @param progress float (0%-100%)
     * @param units number of units of data processed
     * @throws InterruptedException if the import was aborted.
     */
    public void processedUnitOfData(float progress, int units) throws InterruptedException;

}
