/*
 * Writes a two-dimensional double array as nested JSON number arrays, with every value rounded to
 * two decimal places.
 */
package org.cymetix.kernal.io.convert;

import jakarta.json.bind.serializer.JsonbSerializer;
import jakarta.json.bind.serializer.SerializationContext;
import jakarta.json.stream.JsonGenerator;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TwoDecimalDoubleArraySerializer implements JsonbSerializer<double[][]> {

  @Override
  public void serialize(double[][] value, JsonGenerator gen, SerializationContext ctx) {
    if (value == null) {
      gen.writeNull();
      return;
    }

    gen.writeStartArray();

    for (double[] row : value) {
      // A null row is written as null in its slot, so the positions of later rows stay unchanged.
      if (row == null) {
        gen.writeNull();
      } else {
        gen.writeStartArray();
        for (double d : row) {
          // valueOf goes through the double's shortest decimal text, so 2.345 is seen as exactly
          // 2.345 and rounds half-up to 2.35.
          BigDecimal rounded = BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP);
          gen.write(rounded);
        }
        gen.writeEnd();
      }
    }

    gen.writeEnd();
  }
}
