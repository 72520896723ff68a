/*
 * Serves as a base Swing panel for data source editors, holding the edited data source, its layer,
 * an editing flag and a list of edit listeners. Calling editing with a new value flips the flag
 * and sends an EditStateChangeEvent to every registered listener. Subclasses fire their own events
 * through notifyEditorListeners. Toolbar tools, mouse listener and selection handling default to
 * empty or no-op, for subclasses to override.
 */
package org.cymetix.manager.resource.editor;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import javax.swing.JPanel;

import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.sidebar.SidebarTreeEditor;

public abstract class AbstractBasicEditor extends JPanel implements DataSourceEditor {

	/**
	 * Holds each listener at most once, in the order they were added.
	 */
	private final ArrayList<SidebarTreeEditor.EditListener> editorListeners = new ArrayList<>(1);
	private Component maintoolbar = null;
	private boolean isEditing = false;

	@Override
	public boolean isEditing() {
		return isEditing;
	}

	/**
	 * Set the editor's #isEditing state
	 */
	@Override
	public void editing(boolean isEditing) {
		// Returning on an unchanged value means listeners only hear about real state changes,
		// never about repeated calls with the same flag.
		if(this.isEditing == isEditing) return;
		this.isEditing = isEditing;
		notifyEditorListeners(new SidebarTreeEditor.EditStateChangeEvent());
	}

	protected DataSource dataSource = null;
	@Override public final DataSource dataSource() {
		return dataSource;
	}
	@Override public final void dataSource(DataSource dataSource) { this.dataSource = dataSource; }

	protected Layer layer = null;
	@Override public final Layer layer() {
		return layer;
	}
	@Override public final void layer(Layer layer) { this.layer = layer; }

	/**
	 * Don't do anything
	 * @param dataSourceSelectionEvent not used
	 */
	@Override
	public void select(EventObject dataSourceSelectionEvent) {

	}

	/**
	 * Notify edit listeners
	 *
	 * @param e the edit event
	 */
	protected void notifyEditorListeners(SidebarTreeEditor.EditEvent e) {
		// Iterating a snapshot lets a listener add or remove listeners during notification without
		// a ConcurrentModificationException; such changes take effect from the next event.
		List.copyOf(editorListeners).forEach(listener -> listener.edit(e));
	}

	/**
	 * Add an edit listener
	 *
	 * @param listener the edit listener to add
	 */
	@Override
	public void addEditorListener(SidebarTreeEditor.EditListener listener) {
		// A listener added twice is ignored, so it receives each event once.
		if(editorListeners.contains(listener)) return;
		editorListeners.add(listener);
	}

	@Override
	public void removeEditorListener(SidebarTreeEditor.EditListener listener) {
		editorListeners.remove(listener);
	}

	/**
	 * Return the tools this editor has
	 *
	 * @return an empty list
	 */
	@Override
	public List<Component> getToolbarTools() {
		// The shared immutable empty list from Collections; callers cannot add tools to it.
		return Collections.EMPTY_LIST;
	}

	@Override
	public Optional<MouseAdapter> getMouseListener() {
		return Optional.empty();
	}
}
