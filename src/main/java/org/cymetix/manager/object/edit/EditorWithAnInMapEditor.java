/*
 * Extends an editor with an in-map editor that can be shown or hidden, listener registration for
 * it, and extra toolbar components.
 */
package org.cymetix.manager.object.edit;

import java.awt.Component;
import java.util.List;

import javax.swing.event.ChangeListener;

public interface EditorWithAnInMapEditor extends Editor {

	boolean isShowingInMapEditor();

	void setShowingInMapEditor(boolean b);

	/**
	 * Registers a Swing ChangeListener associated with the in-map editor.
	 */
	void addInMapEditorListener(ChangeListener changeListener);

	InMapEditor getInMapEditor();

	/**
	 * @return a list of tools for the toolbar
	 */
	List<Component> getToolbarTools();
}
