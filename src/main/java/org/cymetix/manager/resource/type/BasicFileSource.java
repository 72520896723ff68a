/*
 * Abstract base for file-backed sources that can create factoids, adding only a constructor and
 * showing the name as text.
 */
package org.cymetix.manager.resource.type;

import java.io.Serializable;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

public abstract class BasicFileSource extends BasicSource
implements DataSource.ThatCanCreateFactoids, Serializable {
	
	public BasicFileSource(Source s) { super(s); }	
	
	@Override
	public String toString() { return name(); } 

}
