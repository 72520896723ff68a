/*
 * Maps PhysiqueData.Gender constants to lower-case JSON strings and back, through both the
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

import org.cymetix.model.demography.physique.PhysiqueData;

public class GenderJsonAdapter implements JsonbSerializer<PhysiqueData.Gender>, JsonbDeserializer<PhysiqueData.Gender>, JsonbAdapter<PhysiqueData.Gender, String> {

  @Override
  public void serialize(PhysiqueData.Gender gender, JsonGenerator generator, SerializationContext ctx) {
    if (gender != null) {
      // The constant name is lower-cased, so a constant named ABC would be written as "abc".
      generator.write(gender.name().toLowerCase());
    } else generator.writeNull();
  }
  @Override
  public PhysiqueData.Gender deserialize(JsonParser parser, DeserializationContext ctx, Type rtType) {
    // Upper-casing makes the read case-insensitive, so "abc" and "Abc" both resolve to ABC; text
    // matching no constant makes valueOf throw IllegalArgumentException.
    return PhysiqueData.Gender.valueOf(parser.getString().toUpperCase());
  }
  @Override
  public String adaptToJson(PhysiqueData.Gender gender) throws Exception {
    return gender.name().toLowerCase();
  }
  @Override
  public PhysiqueData.Gender adaptFromJson(String gender) throws Exception {
    return PhysiqueData.Gender.valueOf(gender.toUpperCase());
  }
}
