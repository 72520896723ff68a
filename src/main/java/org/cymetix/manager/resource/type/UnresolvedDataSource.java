package org.cymetix.manager.resource.type;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import org.cymetix.kernal.io.Source;

/**
 * A data source whose type could not be resolved. Its summary JSON is kept as read
 * and written back unchanged.
 */
public class UnresolvedDataSource
  extends BasicSource
{
  /**
   * This starts as an empty object, so toSummaryJSON works before initFromSummaryJSON is called.
   */
  private JsonObject persistedSummary = Json.createObjectBuilder().build();
  
  public UnresolvedDataSource(Source source)
  { super(source); }
  
  @Override
  public void initFromSummaryJSON(JsonObject json)
  {
    persistedSummary = json;
  }
  
  @Override
  public JsonObjectBuilder toSummaryJSON()
  {
    // A fresh builder is returned each call, so fields added by callers never change the stored
    // summary.
    return Json.createObjectBuilder(persistedSummary);
  }
}
