package org.cymetix.manager.resource.importer.util;

import javax.swing.filechooser.FileFilter;

import org.cymetix.kernal.io.Source;

/**
 * For ImportPlugins which can load more than one type of data, this interface
 * should be implemented.
 */
public interface ImportPluginForSpecificSource {

    /**
     * The types of data files supported by this particular plugin.
     */
    public FileFilter[] getSourceTypesHandled();

    /**
     * Retrieves a configured Source object which can be used for accessing this
     * information.
     */
    public Source getSource();

    /**
     * Sets the Source which this import plugin is using.
     */
    public void setSource(Source source);

}
