/*
 * Converts CalendarDate values to and from the text produced by their toString, both as a
 * streaming serializer/deserializer and as a JSON-B adapter, so either registration path yields
 * the same JSON string. Only the streaming serializer writes JSON null for a null date.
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

import org.cymetix.api.data.CalendarDate;

public class CalendarDateJsonAdapter implements JsonbSerializer<CalendarDate>, JsonbDeserializer<CalendarDate>, JsonbAdapter<CalendarDate, String> {

  @Override
  public void serialize(CalendarDate date, JsonGenerator generator, SerializationContext ctx) {
    if (date != null) {
      generator.write(date.toString());
    } else generator.writeNull();
  }
  @Override
  public CalendarDate deserialize(JsonParser parser, DeserializationContext ctx, Type rtType) {
    // The current parser event must be a string; text that fromString cannot parse gives an empty
    // Optional, and orElseThrow then throws NoSuchElementException.
    return CalendarDate.fromString(parser.getString()).orElseThrow();
  }
  @Override
  public String adaptToJson(CalendarDate date) throws Exception {
    return date.toString();
  }
  @Override
  public CalendarDate adaptFromJson(String date) throws Exception {
    return CalendarDate.fromString(date).orElseThrow();
  }
}
