/*
 * Adds an optional data layout to a file source's summary JSON and restores it from there. When a
 * layout is set, toSummaryJSON puts its JSON under "layout" on top of the parent's fields.
 * initFromSummaryJSON reads the parent's fields first and then rebuilds the layout only if that
 * key is present.
 */
package org.cymetix.manager.resource.type;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.Serializable;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layout.DataLayout;

public abstract class BasicFileWithALayoutSource extends BasicFileSource
implements DataSource.ThatCanCreateFactoids, DataSource.ThatCanCreateFactoidsUsingALayout, Serializable {
	
	public BasicFileWithALayoutSource(Source s) { super(s); }
	
	@Override
	public String toString() { return name(); }
	
    @Override
    public JsonObjectBuilder toSummaryJSON() {
    	// With no layout the summary is exactly the parent's, so no "layout" key is written.
    	if (layout() != null) {
    		JsonObjectBuilder json = super.toSummaryJSON();
            json.add("layout", layout().toJSON());
            return json;
    	} else return super.toSummaryJSON();
    }

    @Override
    public void initFromSummaryJSON(JsonObject json) {
        super.initFromSummaryJSON(json);
        
        // An absent key leaves any layout already set in place rather than clearing it.
        if (json.containsKey("layout"))
            layout(new DataLayout().fromJSON(json.getJsonObject("layout")));
    }
	
}
