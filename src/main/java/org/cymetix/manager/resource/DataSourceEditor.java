/*
 * Declares a sidebar tree editor tied to one data source and one layer. It redeclares the
 * inherited editing, selection, listener, mouse and toolbar methods, and adds paired getter and
 * setter accessors, metadata saving, and an edit event carrying the data source.
 */
package org.cymetix.manager.resource;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.sidebar.SidebarTreeEditor;

public interface DataSourceEditor extends SidebarTreeEditor {

    @Override
    public boolean isEditing();

    @Override
    public void editing(boolean isEditing);

    public DataSource dataSource();
    public void dataSource(DataSource DataSource);

    public Layer layer();
    public void layer(Layer layer);

    @Override
    public void select(EventObject e);

    @Override
    public void addEditorListener(SidebarTreeEditor.EditListener l);

    @Override
    public void removeEditorListener(SidebarTreeEditor.EditListener l);

    @Override
    public Optional<MouseAdapter> getMouseListener();

    @Override
    public List<Component> getToolbarTools();

    public void saveMetaData();
    /**
     * Overload that saves metadata in response to a specific edit event.
     */
    public void saveMetaData(SidebarTreeEditor.EditEvent e);

    /**
     * The edit event's only payload is the data source passed in, held in a final field so it
     * cannot be replaced after construction.
     */
    public static class EditSourceChangeEvent extends SidebarTreeEditor.EditEvent {

        public final DataSource dataSource;

        public EditSourceChangeEvent(DataSource dataSource) {
            this.dataSource = dataSource;
        }
    }

}
