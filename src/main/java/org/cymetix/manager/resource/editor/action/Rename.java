/*
 * Renames the file behind a data source. It asks for a new name and confirms any change of
 * extension. It then moves the layer file together with its metadata, points the editor at the
 * returned data source and saves metadata with a change event. An IOException from any of these
 * steps is reported in an error dialog.
 */
package org.cymetix.manager.resource.editor.action;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.editor.DataSourceMetaDataPersistence;

public class Rename extends AbstractAction {

    private final Supplier<DataSource> dataSource;
    private final Supplier<DataSourceEditor> editor;

    public Rename(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor) {
        putValue(NAME, "Rename data source file");
        this.dataSource = dataSource;
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            String currentFilename = dataSource.get().source().toFile().getName();
            String proposedFilename = JOptionPane.showInputDialog(null, "Change File Name",
                    currentFilename);
            // Cancel or an empty name returns before anything is moved.
            if (proposedFilename == null || proposedFilename.isEmpty()) {
                return;
            }
            String currentExtension = DataSourceMetaDataPersistence.getExtensionWithDot(currentFilename);
            String proposedExtension = DataSourceMetaDataPersistence.getExtensionWithDot(proposedFilename);
            // Confirmation is asked only when the new name has an extension that differs from the
            // current one, ignoring case. For example "map.JSON" to "map.json" passes silently,
            // and a new name with no extension is never confirmed.
            if (!proposedExtension.isEmpty() && !currentExtension.equalsIgnoreCase(proposedExtension)) {
                int choice = JOptionPane.showConfirmDialog(null, "Change the file extension from '"
                        + currentExtension + "' to '" + proposedExtension + "'?\n" +
                        "This can change how Running Reality interprets the data source.",
                        "Confirm File Extension Change",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (choice != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // The move returns a new data source, and the steps below use it rather than the one
            // held by the supplier.
            DataSource updatedDataSource = DataSourceMetaDataPersistence.moveLayerAndMetaData(dataSource.get(),
                    proposedFilename);
            DataSourceEditor dataSourceEditor = editor.get();
            // The editor is switched to the moved data source first, and the save then carries a
            // change event naming that same source.
            dataSourceEditor.dataSource(updatedDataSource);
            dataSourceEditor.saveMetaData(new DataSourceEditor.EditSourceChangeEvent(updatedDataSource));
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Can not rename the file: \n" + e.getMessage(),
                    "File Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
