/*
 * Models where a value sits inside a record: a catch-all, a spreadsheet column, a graph predicate,
 * a text field or JSON key, the whole document, a geometry, a text section or a property. Each
 * subclass gives a readable label through value() and a JSON form through toJSON(), which starts
 * from toJSONBuilder and adds a "class" tag plus that subclass's own fields. fromJSON reads the
 * tag back to rebuild the matching subclass. fetch hands the position to a RecordFieldFetcher,
 * which decides how to extract the value. Global overrides fetch and always yields empty.
 */
package org.cymetix.manager.resource.layout;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Objects;
import java.util.Optional;

import org.json.JSONException;

/**
 * The base itself labels as "None" and serializes to an empty object. Global, Document, Geometry
 * and TextSection do not override equals, so two separately built instances of them are never
 * equal; the other subclasses compare by their data.
 */
public abstract class RecordPosition {

   // Represents a catch-all value
   public static class Global extends RecordPosition {
      @Override
      public String value() {
         return "Global value";
      }

      @Override
      public Optional<String> fetch(RecordFieldFetcher srv) {
         // The fetcher is never consulted, so a catch-all position never produces a value of its
         // own.
         return Optional.empty() ;
      }

      @Override
      public JsonObject toJSON() {
         // The "class" tag is the key fromJSON switches on, so it must match the case label there
         // exactly.
         return super.toJSONBuilder().add("class","Global").build();
      }
   }

   // Column from Spreadsheet, CSV, TSV
   public static class Column extends RecordPosition {

      /**
       * The constructor does not check the index, so a negative value can be stored; columnName
       * then prints it as a plain number.
       */
      public final int index; // base-0 indexing
      // Generate columns for A through Z by default
      public static final Column A = new Column(0);
      /**
       * A is index 0 and Z is index 25. Because equals compares only the index, these constants
       * equal any new Column built with the same index.
       */
      public static final Column B = new Column(1);
      public static final Column C = new Column(2);
      public static final Column D = new Column(3);
      public static final Column E = new Column(4);
      public static final Column F = new Column(5);
      public static final Column G = new Column(6);
      public static final Column H = new Column(7);
      public static final Column I = new Column(8);
      public static final Column J = new Column(9);
      public static final Column K = new Column(10);
      public static final Column L = new Column(11);
      public static final Column M = new Column(12);
      public static final Column N = new Column(13);
      public static final Column O = new Column(14);
      public static final Column P = new Column(15);
      public static final Column Q = new Column(16);
      public static final Column R = new Column(17);
      public static final Column S = new Column(18);
      public static final Column T = new Column(19);
      public static final Column U = new Column(20);
      public static final Column V = new Column(21);
      public static final Column W = new Column(22);
      public static final Column X = new Column(23);
      public static final Column Y = new Column(24);
      public static final Column Z = new Column(25);

      public Column(final int index) {
         this.index = index;
      }

      @Override
      public String value() {
         return "Column " + this.columnName();
      }

      @Override
      public JsonObject toJSON() {
         return super.toJSONBuilder()
            .add("class","Column")
            .add("index",index)
            .build();
      }

      public String columnName() {
         if ( this.index < 0 ) { return String.valueOf( this.index ); }

         // Spreadsheet letters are base 26 with no zero digit. Working from index + 1 and
         // subtracting one before each modulo handles that. For index 27: dividend 28 becomes 27,
         // 27 % 26 = 1 gives 'B', 27 / 26 = 1; then 1 becomes 0, 0 % 26 = 0 gives 'A' in front, so
         // the result is "AB".
         long dividend = this.index + 1;
         StringBuilder colNameBuilder = new StringBuilder();
         int remainder;
         while ( dividend > 0 ) {
            dividend -= 1;
            remainder = (int) (dividend % 26);
            // 65 is the character code of 'A', so remainders 0 to 25 map to 'A' to 'Z'. Each digit
            // is inserted at the front because the least significant letter comes out first.
            colNameBuilder.insert(0, (char) (65 + remainder));
            dividend /= 26;
         }
         return colNameBuilder.toString();
      }

      /**
       * Inverse of columnName, and case-insensitive. For "ab": 'A' gives 1, then 1 * 26 + 2 = 28,
       * and the method returns 27. Null, blank or any non-letter character throws
       * IllegalArgumentException.
       */
      public static int indexForName(final String name) {
         if ( name == null || name.isBlank() ) {
            throw new IllegalArgumentException("Column name is empty");
         }
         long index = 0;
         char currentLetter;
         for (int i=0; i<name.length(); i++) {
            currentLetter = Character.toUpperCase(name.charAt(i));
            if (currentLetter < 'A' || currentLetter > 'Z') {
               throw new IllegalArgumentException("Invalid column name: " + name);
            }
            index = (index * 26) + (currentLetter - 'A' + 1);
            // The bound is 2^31, so after the final subtraction of one the result still fits in an
            // int. Checking after every letter keeps the long from overflowing on very long names.
            if ( index > 0x80000000L ) {
               throw new IllegalArgumentException(
                  "Column name is too large: " + name);
            }
         }
         return (int)(index - 1);
      }

      /**
       * Only the index is compared, which matches hashCode, so Columns work as map keys by index.
       */
      public boolean equals(Object o) {
         if ( o instanceof Column c ) {
            return this.index == c.index;
         }
         return false;
      }

      public int hashCode() {
         return Objects.hashCode(index);
      }
   }

   // RDF-style individual subject and predicate from a graph service
   public static class Predicate extends RecordPosition {

      public final String predicateName;

      public Predicate(final String predicateName) {
         this.predicateName = predicateName;
      }

      public String value() {
         return "Predicate " + predicateName;
      }

      public JsonObject toJSON() {
         return super.toJSONBuilder()
            .add("class","Predicate")
            .add("predicateName",this.predicateName)
            .build();
      }

      public boolean isMatch(final String predicate) {
         if ( this.predicateName.startsWith("http") ) {
            // We must be doing an exact match
            if ( predicate.equalsIgnoreCase(predicateName) ) { return true; }
         } else {
            String value = predicate;
            // The target predicate may be a fully-qualified IRI
            // We're going to try and be helpful and convert it to the "local" name
            if ( value.contains("#") ) {
               value = predicate.substring(value.lastIndexOf('#') + 1);
            }
            // This slash step applies only when the value still begins with "http", so a value
            // already cut after '#' is normally left alone.
            if ( value.startsWith("http") ) {
               value = value.substring(value.lastIndexOf('/') + 1);
            }
            if ( value.equalsIgnoreCase(predicateName) ) { return true; }
         }
         return false;
      }

      public boolean equals(final Object o) {
         if ( o instanceof Predicate p ) {
            return Objects.equals(this.predicateName, p.predicateName);
         }
         return false;
      }

      public int hashCode() {
         return Objects.hashCode(this.predicateName);
      }
   }

   // JSON or properties-style field and/or key from a line of text
   public static class Field extends RecordPosition {

      public final String fieldName;

      public Field(final String fieldName) {
         this.fieldName = fieldName;
      }

      public String value() {
         return "Field " + fieldName;
      }

      public JsonObject toJSON() {
         return super.toJSONBuilder()
            .add("class","Field")
            .add("fieldName",this.fieldName)
            .build();
      }

      // Equals just compares the fieldName
      public boolean equals(final Object o) {
         // The instanceof test also accepts a JSONKeyFromField, so a plain Field compares equal to
         // one that has the same fieldName.
         if ( o instanceof Field f ) {
            return Objects.equals(this.fieldName, f.fieldName);
         }
         return false;
      }

      // Hash Code just uses the fieldName
      public int hashCode() {
         return Objects.hashCode(this.fieldName);
      }
   }

   // Special case for type Field which also carries the name of a JSON key
   public static class JSONKeyFromField extends Field {

      public final String keyName;

      /**
       * keyName is carried only for serialization; value(), equals and hashCode ignore it.
       */
      public JSONKeyFromField(final String fieldName, final String keyName) {
         super(fieldName);
         this.keyName = keyName;
      }

      public String value() {
         // The label shows fieldName, not keyName.
         return "JSON Key " + fieldName;
      }

      public JsonObject toJSON() {
         // Field does not override toJSONBuilder, so this still starts from the base's fresh
         // builder.
         return super.toJSONBuilder()
            .add("class","JSONKeyFromField")
            .add("fieldName",this.fieldName)
            .add("keyName",this.keyName)
            .build();
      }

      /**
       * Only fieldName is compared here, and hashCode likewise uses only fieldName.
       */
      public boolean equals(final Object o) {
         if ( o instanceof JSONKeyFromField f ) {
            return Objects.equals(this.fieldName, f.fieldName);
         }
         return false;
      }

      public int hashCode() {
         return Objects.hashCode(this.fieldName);
      }
   }

   // The document as a whole
   public static class Document extends RecordPosition {
      @Override
      public String value() {
         return "Document";
      }

      @Override
      public JsonObject toJSON() {
         return super.toJSONBuilder().add("class","Document").build();
      }
   }

   // Geometry of a record
   public static class Geometry extends RecordPosition {
      @Override
      public String value() {
         return "Geometry";
      }

      @Override
      public JsonObject toJSON() {
         return super.toJSONBuilder().add("class","Geometry").build();
      }
   }

   // Section within a text document
   public static class TextSection extends RecordPosition {

      public final String headername;

      public TextSection() {
         // An empty header makes value() fall back to the generic "Text Section" label.
         this.headername = "";
      }

      public TextSection(final String headername) {
         this.headername = headername;
      }

      @Override
      public String value() {
         // Null and empty headers are treated alike here.
         if ( this.headername == null || this.headername.isEmpty() ) {
            return "Text Section";
         } else {
            return "Section: " + this.headername;
         }
      }

      @Override
      public JsonObject toJSON() {
         return super.toJSONBuilder()
            .add("class","TextSection")
            .add("headername",this.headername)
            .build();
      }
   }

   // Default value (no position)
   public String value() { return "None"; }

   /**
    * Every subclass therefore prints as its JSON text, including the "class" tag.
    */
   @Override
   public String toString() {
      return this.toJSON().toString();
   }

   /**
    * Attempt to fetch the value from a source for this position
    *
    * @param srv An object that knows how to fetch a value for a certain reference
    * @return The value of the field, or empty if it could not be extracted
    */
   public Optional<String> fetch(RecordFieldFetcher srv) {
      // The position passes itself in, so the fetcher can branch on the concrete subclass and read
      // fields such as index or fieldName.
      return srv.fetch(this);
   }

   public JsonObject toJSON() { return Json.createObjectBuilder().build(); }

   /**
    * Each call returns a new builder, so subclasses can chain their own add calls without sharing
    * state.
    */
   public JsonObjectBuilder toJSONBuilder() {
      return Json.createObjectBuilder();
   }

   /**
    * Rebuilds a position from the object toJSON produced, switching on its "class" tag.
    */
   public static RecordPosition fromJSON(JsonObject obj) throws JSONException {
      // Stays null for an unrecognized tag, so callers receive null rather than an exception for
      // unknown classes.
      RecordPosition value = null;
      switch(obj.getString("class")) {
         case "Geometry":
            value = new Geometry();
            break;
         case "Global":
            value = new Global();
            break;
         case "Document":
            value = new Document();
            break;
         case "TextSection":
            // The headername key is read, so a null header would come back as a JSON null rather
            // than a string.
            value = new TextSection(obj.getString("headername"));
            break;
         case "Column":
            value = new Column(obj.getInt("index"));
            break;
         case "Predicate":
            value = new Predicate(obj.getString("predicateName"));
            break;
         case "Field":
            value = new Field(obj.getString("fieldName"));
            break;
         case "JSONKeyFromField":
            // Only this case supplies defaults: a missing fieldName or keyName becomes "none"
            // instead of failing.
            value = new JSONKeyFromField(
               obj.getString("fieldName","none"),
               obj.getString("keyName","none")
            );
            break;
         case "Property":
            value = new Property(obj.getString("propertyName"));
            break;
      }
      return value;
   }

   // Used when extracting properties from a properties file
   public static class Property extends RecordPosition {

      /**
       * Holds the key name used when reading a properties file.
       */
      public final String propertyName;

      public Property(final String propertyName) {
         this.propertyName = propertyName;
      }

      public String value() {
         return "Property " + this.propertyName;
      }

      public JsonObject toJSON() {
         return super.toJSONBuilder()
            .add("class","Property")
            .add("propertyName",this.propertyName)
            .build();
      }

      /**
       * Equality and hashCode both depend only on propertyName, keeping the two consistent.
       */
      public boolean equals(final Object o) {
         if ( o instanceof Property p ) {
            return Objects.equals(this.propertyName, p.propertyName);
         }
         return false;
      }

      public int hashCode() {
         return Objects.hashCode(this.propertyName);
      }
   }
}
