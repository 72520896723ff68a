/*
 * Minimal editor with a left-aligned flow layout whose toolbar tools are its own child components.
 * Saving writes the data source's metadata through DataSourceMetaDataPersistence and then notifies
 * editor listeners.
 */
package org.cymetix.manager.resource.editor;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.List;

import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.sidebar.SidebarTreeEditor;

public class GenericEditor extends AbstractBasicEditor {


    public GenericEditor(DataSource dataSource, Layer layer) {
        initComponents();
        dataSource(dataSource);
        layer(layer);
    }


    private void initComponents() {
        setLayout(new FlowLayout(FlowLayout.LEFT));
    }

    @Override
    public List<Component> getToolbarTools() {
        // Gives an immutable copy of the components present at call time.
        return List.of(getComponents());
    }

    @Override
    public void saveMetaData() {
        // Saving without an event reports it as a UI change.
        saveMetaData(new SidebarTreeEditor.EditUIChangeEvent());
    }

    @Override
    public void saveMetaData(SidebarTreeEditor.EditEvent e) {
        DataSourceMetaDataPersistence.saveMetaData(dataSource);
        notifyEditorListeners(e);
    }
}
