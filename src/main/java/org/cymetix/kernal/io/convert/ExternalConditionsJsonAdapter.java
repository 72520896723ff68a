/*
 * Stores an ExternalConditions object as a single JSON string whose text is the object's own JSON,
 * produced and parsed by the shared JsonUtilities mapper. The serializer/deserializer pair and the
 * adapter both go through that one mapper, so they agree on the stored form.
 */
package org.cymetix.kernal.io.convert;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.adapter.JsonbAdapter;
import jakarta.json.bind.serializer.DeserializationContext;
import jakarta.json.bind.serializer.JsonbDeserializer;
import jakarta.json.bind.serializer.JsonbSerializer;
import jakarta.json.bind.serializer.SerializationContext;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.lang.reflect.Type;

import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.kernal.util.JsonUtilities;

public class ExternalConditionsJsonAdapter implements JsonbSerializer<ExternalConditions>, JsonbDeserializer<ExternalConditions>, JsonbAdapter<ExternalConditions, String> {

  private final Jsonb jsonb = JsonUtilities.mapper;

  @Override
  public void serialize(ExternalConditions ec, JsonGenerator generator, SerializationContext ctx) {
    if (ec != null) {
      // The nested JSON is written as one string value, so the conditions appear in the output as
      // a quoted, escaped string rather than as a nested JSON object.
      generator.write(jsonb.toJson(ec));
    } else generator.writeNull();
  }
  @Override
  public ExternalConditions deserialize(JsonParser parser, DeserializationContext ctx, Type rtType) {
    return jsonb.fromJson(parser.getString(), ExternalConditions.class);
  }
  @Override
  public String adaptToJson(ExternalConditions ec) throws Exception {
    return jsonb.toJson(ec);
  }
  @Override
  public ExternalConditions adaptFromJson(String data) throws Exception {
    return jsonb.fromJson(data, ExternalConditions.class);
  }
}
