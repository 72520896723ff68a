package org.cymetix.manager.display.render3d;

/**
 * Implemented by prepared renderer artifacts.
 */
public interface Prepared3DObject {
	/**
	 * @return approximate retained bytes
	 */
	long approximateBytes();
}
