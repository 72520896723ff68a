/*
 * Maps WorldRegion values to their name text and back through WorldRegion.byName, via both the
 * streaming serializer/deserializer and the JSON-B adapter.
 */
package org.cymetix.kernal.io.convert;

import jakarta.json.bind.adapter.JsonbAdapter;
import jakarta.json.bind.serializer.DeserializationContext;
import jakarta.json.bind.serializer.JsonbDeserializer;
import jakarta.json.bind.serializer.JsonbSerializer;
import jakarta.json.bind.serializer.SerializationContext;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.lang.reflect.Type;

import org.cymetix.api.data.WorldRegion;

public class WorldRegionJsonAdapter implements JsonbSerializer<WorldRegion>, JsonbDeserializer<WorldRegion>, JsonbAdapter<WorldRegion, String> {

  @Override
  public void serialize(WorldRegion worldregion, JsonGenerator generator, SerializationContext ctx) {
    if (worldregion != null) {
      // Only this streaming path writes null for a null region; adaptToJson dereferences its
      // argument directly.
      generator.write(worldregion.name());
    } else generator.writeNull();
  }
  @Override
  public WorldRegion deserialize(JsonParser parser, DeserializationContext ctx, Type rtType) {
    // Whatever byName returns for an unknown name is passed back as is; this class adds no check
    // of its own.
    return WorldRegion.byName(parser.getString());
  }
  @Override
  public String adaptToJson(WorldRegion worldregion) throws Exception {
    return worldregion.name();
  }
  @Override
  public WorldRegion adaptFromJson(String worldregion) throws Exception {
    return WorldRegion.byName(worldregion);
  }
}
