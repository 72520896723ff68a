/*
 * Converts between Java objects, JSON-P trees and text. A single shared Jsonb mapper, configured
 * with custom adapters, binds objects to JSON. toJson(Object) serializes with that mapper and
 * reparses the text into an editable builder. The other toJson overloads parse one object from
 * text, a Source or a file. The jsonToString family renders trees as pretty-printed or compact
 * text.
 */
package org.cymetix.kernal.util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonWriter;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.json.bind.JsonbConfig;
import jakarta.json.stream.JsonGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.convert.CalendarDateJsonAdapter;
import org.cymetix.kernal.io.convert.ColorJsonAdapter;
import org.cymetix.kernal.io.convert.Pattern3DJsonAdapter;

/**
 * Helper methods relevant to JSON data structures
 */
public class JsonUtilities {
	/**
	 * A pre-configured global Jsonb instance with the custom adapters used for data binding
	 */
	public static final Jsonb mapper;

	static {
		// The adapters are registered once at class load, so every binding through mapper uses the
		// same conversions.
		mapper = JsonbBuilder.create(new JsonbConfig()
				.withAdapters(new CalendarDateJsonAdapter(), new Pattern3DJsonAdapter(), new ColorJsonAdapter()));
	}

	public static String jsonToString(JsonObjectBuilder json) {
		return jsonToString(json.build());
	}

	public static String jsonToMinifiedString(JsonObjectBuilder json) {
		return jsonToMinifiedString(json.build());
	}

	public static String jsonToString(JsonObject json) {
		StringWriter sw = new StringWriter();
		// The pretty-printing flag goes to the writer factory; closing the writer flushes
		// everything into sw before it is read.
		try (final JsonWriter jw = Json.createWriterFactory(
				Map.of(JsonGenerator.PRETTY_PRINTING, true)).createWriter(sw)) {
			jw.writeObject(json);
		}
		return sw.toString();
	}

	public static String jsonToMinifiedString(JsonObject json) {
		StringWriter sw = new StringWriter();
		// The default writer emits compact output with no indentation or line breaks.
		try (final JsonWriter jw = Json.createWriter(sw)) {
			jw.writeObject(json);
		}
		return sw.toString();
	}

	public static String jsonToString(JsonArray json) {
		StringWriter sw = new StringWriter();
		try (final JsonWriter jw = Json.createWriterFactory(
				Map.of(JsonGenerator.PRETTY_PRINTING, true)).createWriter(sw)) {
			jw.writeArray(json);
		}
		return sw.toString();
	}

	public static String jsonToMinifiedString(JsonArray json) {
		StringWriter sw = new StringWriter();
		try (final JsonWriter jw = Json.createWriter(sw)) {
			jw.writeArray(json);
		}
		return sw.toString();
	}

	public static JsonObjectBuilder toJson(Object o) {
		// Binding produces text, which is parsed back so callers get a builder they can extend.
		// readObject throws if o serializes to anything other than a JSON object, such as an array
		// or a string.
		String jsonb = mapper.toJson(o);
		JsonObject obj;
		try (final JsonReader reader = Json.createReader(new StringReader(jsonb))) {
			obj = reader.readObject();
		}

		return Json.createObjectBuilder(obj);
	}

	public static JsonObject toJson(String jsonAsString) {
		// Throws if the text is not exactly one JSON object.
		return  Json.createReader(new StringReader(jsonAsString)).readObject();
	}

	public static JsonObject toJson(Source source) throws IOException {
		return Json.createReader(source.toInputStream()).readObject();
	}

	public static JsonObject toJson(File file) throws IOException {
		JsonObject obj;
		// try-with-resources closes the file even when parsing throws.
		try (final FileInputStream is = new FileInputStream(file)) {
			obj = Json.createReader(is).readObject();
		}

		return obj;
	}
}
