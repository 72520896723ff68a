package org.cymetix.manager.object.edit;

import java.util.Optional;

import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Citation;

/**
 * Interface which any {@link Editor} can implement, to indicate that it may be possible
 *   to obtain a {@link Citation} from it.
 */
public interface EditorWhichMayKnowCitation extends Editor {

	/**
	 * Listen to this if you want to react when the citation becomes available or changes.
	 */
	public void addCitationListener(ChangeListener l);
	
	/**
	 * Provide the {@link Citation} known to this editor.
	 * 
	 * @return {@link Citation} of the <code>Editor</code>, or empty if none is known yet.
	 */
	public Optional<Citation> getCitation();
}
