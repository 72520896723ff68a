package org.cymetix.manager.object.edit;

import java.util.List;

/**
 * If implemented by an {@link Editor}, it's a sign that the Editor
 *	can generate more than one Factoid at once.
 */
public interface EditorWhichCanGenerateMultipleFactoidsAtOnce {
	
	/**
	 * Returns all the content for Factoids that should be generated from this {@link Editor}.
	 */
	public List<String> getDataAsMultipleFactoidContent();
}
