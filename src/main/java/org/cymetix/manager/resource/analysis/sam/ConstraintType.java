/*
 * Two-value label, FOREGROUND or BACKGROUND, for a prompt point.
 */
package org.cymetix.manager.resource.analysis.sam;

public enum ConstraintType {
	BACKGROUND, FOREGROUND
}
