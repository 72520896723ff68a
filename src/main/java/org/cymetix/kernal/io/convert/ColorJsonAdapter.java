/*
 * Converts Color values to and from their hex text, offering the same mapping through the
 * streaming serializer/deserializer pair and through the JSON-B adapter interface.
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

import org.cymetix.api.data.Color;

public class ColorJsonAdapter implements JsonbSerializer<Color>, JsonbDeserializer<Color>, JsonbAdapter<Color, String> {

  @Override
  public void serialize(Color color, JsonGenerator generator, SerializationContext ctx) {
    // Only the streaming path guards against null; adaptToJson calls toHex on its argument
    // directly.
    if (color != null) {
      generator.write(color.toHex());
    } else generator.writeNull();
  }
  @Override
  public Color deserialize(JsonParser parser, DeserializationContext ctx, Type rtType) {
    // Reads the current event as a string and passes it to fromHex unchanged.
    return Color.fromHex(parser.getString());
  }
  @Override
  public String adaptToJson(Color color) throws Exception {
    return color.toHex();
  }
  @Override
  public Color adaptFromJson(String color) throws Exception {
    return Color.fromHex(color);
  }
}
