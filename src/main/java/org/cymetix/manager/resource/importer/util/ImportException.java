/*
 * Checked exception for import failures whose text is just its message.
 */
package org.cymetix.manager.resource.importer.util;

public class ImportException extends Exception {

    public ImportException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
