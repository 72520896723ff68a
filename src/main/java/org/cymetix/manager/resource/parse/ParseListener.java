/*
 * Callback that receives a completion percentage and a record count.
 */
package org.cymetix.manager.resource.parse;

public interface ParseListener {
	
	public void processedUnitOfData(float percentComplete, int records) 
			throws InterruptedException;
	
}
