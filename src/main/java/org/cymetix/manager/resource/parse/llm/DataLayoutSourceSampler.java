/*
 * Builds a bounded JSON sample of a data source's records so an LLM can see the source's shape
 * without running layout transformations. sample first records the limits and the source metadata.
 * It then picks one sampler from the source's runtime type: table rows, parsed GeoJSON or KML
 * features, RDF URI subjects, or a single document excerpt. TEI, and tables or text with active
 * tags, get an unavailable status instead. One Budget object is shared by every step, so the name,
 * the description and all records draw on a single character allowance. Any cap reached anywhere
 * sets the final sampleTruncated flag.
 */
package org.cymetix.manager.resource.parse.llm;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Region;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.resource.type.KML;
import org.cymetix.manager.resource.type.PDF;
import org.cymetix.manager.resource.type.RDF;
import org.cymetix.manager.resource.type.TEI;
import org.cymetix.manager.resource.type.Text;

final class DataLayoutSourceSampler {
	/**
	 * RECORD_LIMIT caps records per source. MAX_FIELDS_PER_RECORD also caps listed record
	 * positions, columns, feature properties, geometries per feature and statements per subject.
	 * MAX_SAMPLE_CHARS is only reported to the reader; the enforced allowance lives in Budget.
	 */
	static final int RECORD_LIMIT=10;
	static final int MAX_VALUE_CHARS=2_000;
	static final int MAX_SAMPLE_CHARS=48_000;
	static final int MAX_FIELDS_PER_RECORD=128;
	static final int MAX_GEOMETRY_COORDINATES=32;

	private DataLayoutSourceSampler(){}

	/**
	 * Throws NullPointerException for a null source; any IOException comes from reading the source
	 * in the chosen sampler.
	 */
	static JsonObject sample(DataSource source) throws IOException{
		Objects.requireNonNull(source, "source");
		Budget budget=new Budget();
		// Name and description go through metadata, which charges their serialized size to the
		// budget before any record is sampled.
		var result=Json.createObjectBuilder()
			.add("sourceClass", source.getClass().getName())
			.add("recordLimit", RECORD_LIMIT)
			.add("valueCharacterLimit", MAX_VALUE_CHARS)
			.add("sampleCharacterLimit", MAX_SAMPLE_CHARS)
			.add("valueEncoding", "Objects with text and truncated keys are sample metadata wrappers, not source fields or source JSON structure. Read text as the source value; null means no value. A truncated value is only a prefix.")
			.add("name", budget.metadata(source.name()));
		source.description().ifPresent(value -> result.add("description", budget.metadata(value)));

		var positions=Json.createArrayBuilder();
		// Only layout-capable sources list record positions, by simple class name and capped at
		// 128; other sources get an empty array.
		if(source instanceof DataSource.ThatCanCreateFactoidsUsingALayout withLayout){
			withLayout.recordpositions().stream().limit(MAX_FIELDS_PER_RECORD)
				.forEach(position -> positions.add(position.getSimpleName()));
		}
		result.add("supportedRecordPositions", positions);

		// The instanceof chain is ordered and the first matching branch wins, so TEI is reported
		// unavailable before any other shape is tested.
		if(source instanceof TEI){
			unavailable(result, "TEI uses a dedicated document importer that does not execute DataLayout; no layout record sampler is available.");
		}else if(source instanceof DataSource.ThatHasATable table){
			// Reading cells would apply the tags, so a tagged table gets an unavailable status
			// rather than a transformed sample.
			if(!table.tags().isEmpty()){
				unavailable(result, "The table view applies tags while reading cells and exposes no untagged view. Sampling would execute transformations.");
			}else{
				table(table, result, budget);
			}
		}else if(source instanceof GeoJSON geojson){
			features(geojson.getFeatures(), result, budget);
		}else if(source instanceof KML kml){
			features(kml.getFeatures(), result, budget);
		}else if(source instanceof RDF rdf){
			rdf(rdf, result, budget);
		}else if(source instanceof Text){
			try(var reader=new InputStreamReader(source.source().toInputStream(), Charset.defaultCharset())){
				// Reading one character past MAX_VALUE_CHARS lets value() see that the source is
				// longer: for a 5,000-character file, 2,001 characters are read, 2,000 are kept
				// and the value is flagged truncated.
				var buffer=new char[MAX_VALUE_CHARS + 1];
				int total=0;
				// read may return fewer characters than asked for, so the loop keeps reading until
				// the buffer is full or read returns -1 at end of stream.
				for(int read; total < buffer.length && (read=reader.read(buffer, total, buffer.length-total)) >= 0; total+=read);
				document(new String(buffer, 0, total), result, budget,
					"Saved source text; one document, including line breaks. Unsaved editor changes and tags are not applied.", false);
			}
		}else if(source instanceof DataSource.ThatHasText text){
			if(source instanceof DataSource.ThatCanBeTagged tagged && !tagged.tags().isEmpty()){
				unavailable(result, "The text source has active tags and exposes no guaranteed untagged text view.");
			}else{
				document(text.text(), result, budget,
					source instanceof PDF ? "Document text excerpt only. PDF import sections and page ranges have not been applied; this is not a sample of section records."
					: "Document text excerpt only. No line or section boundaries have been invented; any source-specific section processing has not been applied.", true);
			}
		}else{
			unavailable(result, "No source record sampler is available for this source shape.");
		}
		// sampleTruncated is read last so that it reflects every cap hit by the chosen sampler.
		return result.add("sampleTruncated", budget.truncated).build();
	}

	/**
	 * Writes the same status, records and sampledRecordCount keys as a successful sample, with an
	 * empty record list, so readers see one output shape in both cases.
	 */
	private static void unavailable(JsonObjectBuilder result, String reason){
		result.add("status", "unavailable")
			.add("reason", reason)
			.add("records", Json.createArrayBuilder())
			.add("sampledRecordCount", 0);
	}

	/**
	 * Emits column descriptors, then the first rows. Both loops draw on the shared budget, so a
	 * wide table may list fewer columns or values than the caps allow.
	 */
	private static void table(DataSource.ThatHasATable source, JsonObjectBuilder result, Budget budget) throws IOException{
		var model=source.toTable();
		int totalRecords=model.getRowCount();
		// A table with no rows reports zero columns, so it gets no column descriptors and no
		// omitted counts.
		int totalFields=totalRecords == 0 ? 0 : model.getColumnCount();
		var columns=Json.createArrayBuilder();
		int sampledFields=0;
		for(int column=0; column < Math.min(totalFields, MAX_FIELDS_PER_RECORD); column++){
			var value=Json.createObjectBuilder()
				.add("position", new RecordPosition.Column(column).toJSON())
				.add("displayName", budget.value(model.getColumnName(column))).build();
			// Listing stops at the first column that does not fit; every later column counts in
			// columnsOmitted.
			if(!budget.add(columns, value)) break;
			sampledFields++;
		}

		var records=Json.createArrayBuilder();
		int recordCount=Math.min(totalRecords, RECORD_LIMIT);
		for(int row=0; row < recordCount; row++){
			var values=Json.createArrayBuilder();
			int sampledValues=0;
			// hasRoom keeps 256 characters back. Once that reserve is reached, later rows are
			// still emitted, with empty value lists and their full fieldsOmitted count.
			for(int column=0; column < Math.min(totalFields, MAX_FIELDS_PER_RECORD) && budget.hasRoom(); column++){
				var value=Json.createObjectBuilder()
					.add("position", new RecordPosition.Column(column).toJSON())
					.add("value", budget.value(Objects.toString(model.getValueAt(row, column), null))).build();
				if(!budget.add(values, value)) break;
				sampledValues++;
			}
			records.add(Json.createObjectBuilder()
				.add("recordIndex", row).add("values", values)
				.add("fieldsOmitted", totalFields-sampledValues));
			budget.truncated |= sampledValues < totalFields;
		}
		budget.truncated |= sampledFields < totalFields;
		result.add("status", "sampled")
			.add("recordUnit", "table row")
			.add("loading", "The source table API may load the entire source before sampling.")
			.add("headerPolicy", "Rows are sampled from row zero, including any header rows. Column display names may be generated labels, not source headers. No layout or HeaderRowsGlobalField was consulted.")
			.add("columnCount", totalFields).add("columns", columns)
			.add("columnsOmitted", totalFields-sampledFields).add("records", records)
			.add("sampledRecordCount", recordCount).add("moreRecords", totalRecords > recordCount);
	}

	/**
	 * Samples the first ten features in collection iteration order, each with its properties and
	 * geometries, then writes the status and notes.
	 */
	private static void features(Collection<Feature> source, JsonObjectBuilder result, Budget budget) throws IOException{
		// A null collection is treated as a read failure, not as an empty source.
		if(source == null) throw new IOException("The source did not return its parsed features.");
		var records=Json.createArrayBuilder();
		var iterator=source.iterator();
		int recordIndex=0;
		while(recordIndex < RECORD_LIMIT && iterator.hasNext()){
			var feature=iterator.next();
			var properties=Json.createArrayBuilder();
			int sampledProperties=0;
			for(var property: feature.properties.entrySet()){
				if(sampledProperties >= MAX_FIELDS_PER_RECORD || !budget.hasRoom()) break;
				String name=property.getKey().toString();
				// Property names and values are source data, so both must remain within the context bound.
				if(name.length() > MAX_VALUE_CHARS){
					// The property is dropped rather than shortened. It still counts in
					// propertiesOmitted because sampledProperties is not advanced.
					budget.truncated=true;
					continue;
				}
				var value=Json.createObjectBuilder()
					.add("position", new RecordPosition.Property(name).toJSON())
					.add("value", budget.value(Objects.toString(property.getValue(), null))).build();
				if(!budget.add(properties, value)) break;
				sampledProperties++;
			}

			var geometry=Json.createArrayBuilder();
			int sampledGeometries=0;
			for(var location: feature.geometry){
				// geometry() builds the whole object before add checks its size, so the first
				// geometry that does not fit ends the loop. The count cap reuses
				// MAX_FIELDS_PER_RECORD.
				if(sampledGeometries >= MAX_FIELDS_PER_RECORD || !budget.hasRoom() || !budget.add(geometry, geometry(location, budget))) break;
				sampledGeometries++;
			}
			int omittedProperties=feature.properties.size()-sampledProperties;
			budget.truncated |= omittedProperties > 0 || sampledGeometries < feature.geometry.size();
			records.add(Json.createObjectBuilder()
				.add("recordIndex", recordIndex++)
				.add("properties", properties).add("propertiesOmitted", omittedProperties)
				.add("geometryPosition", new RecordPosition.Geometry().toJSON())
				.add("geometry", geometry).add("geometriesOmitted", feature.geometry.size()-sampledGeometries));
		}
		// moreRecords is true when the iterator still holds a feature after the tenth.
		result.add("status", "sampled")
			.add("recordUnit", "parsed source feature")
			.add("loading", "The source feature API may parse the entire source before sampling.")
			.add("geometryNote", "Parsed source coordinates in decimal degrees; no historical reconstruction. "
								 + "Geometry selectors currently read the first geometry of each feature. Coordinate lists may be prefixes, not complete shapes.")
			.add("records", records).add("sampledRecordCount", recordIndex).add("moreRecords", iterator.hasNext());
	}

	/**
	 * Turns one location into a type label and up to 32 coordinates. The coordinate strings pass
	 * through value() but are not charged here; the caller's add charges the finished object.
	 */
	private static JsonObject geometry(Location location, Budget budget){
		String type;
		Iterator<Coordinate> coordinates;
		if(location instanceof Coordinate point){
			type="Point";
			coordinates=List.of(point).iterator();
		}else if(location instanceof Path path){
			type="Path";
			coordinates=path.coordinates().iterator();
		}else if(location instanceof Region region){
			type="Region";
			coordinates=region.getBorderAsCoordinates().iterator();
		}else return Json.createObjectBuilder().add("status", "unsupported geometry representation").build();

		var points=Json.createArrayBuilder();
		int sampledCoordinates=0;
		// hasNext is tested before the counter. With exactly 32 coordinates the loop ends with
		// nothing left, so coordinatesTruncated is false. With 33, the counter test fails at 32
		// without consuming the last coordinate, and hasNext below reports truncation.
		while(coordinates.hasNext() && sampledCoordinates++ < MAX_GEOMETRY_COORDINATES){
			var point=coordinates.next();
			points.add(Json.createObjectBuilder()
				.add("latitude", budget.value(Double.toString(Math.toDegrees(point.latitude))))
				.add("longitude", budget.value(Double.toString(Math.toDegrees(point.longitude)))));
		}
		boolean truncated=coordinates.hasNext();
		budget.truncated |= truncated;
		return Json.createObjectBuilder().add("type", type).add("coordinates", points)
			.add("coordinatesTruncated", truncated).build();
	}

	/**
	 * Samples the first ten subjects that have URIs; blank-node subjects are filtered out before
	 * they are counted.
	 */
	private static void rdf(RDF source, JsonObjectBuilder result, Budget budget) throws IOException{
		var subjects=source.getModel().listSubjects()
			.filterKeep(subject -> subject.getURI() != null);
		var records=Json.createArrayBuilder();
		int recordIndex=0;
		// The subject iterator and each property iterator are closed in finally blocks, even when
		// an exception ends sampling early.
		try{
			while(recordIndex < RECORD_LIMIT && subjects.hasNext()){
				var subject=subjects.next();
				var statements=Json.createArrayBuilder();
				var query=subject.listProperties();
				int sampledStatements=0;
				boolean omittedStatements=false;
				try{
					while(sampledStatements < MAX_FIELDS_PER_RECORD && query.hasNext() && budget.hasRoom()){
						var statement=query.next();
						String name=statement.getPredicate().getURI();
						// Overlong predicate URIs are skipped and mark the sample as truncated.
						if(name.length() > MAX_VALUE_CHARS){
							budget.truncated=true;
							// The skipped statement is not counted and statementsOmitted becomes
							// true; sampling goes on with the next statement.
							omittedStatements=true;
							continue;
						}
						var object=statement.getObject();
						// Literal objects give their lexical form and URI resources give their
						// URI; blank nodes give a null value wrapper.
						String value=object.isLiteral() ? object.asLiteral().getLexicalForm()
							: object.isURIResource() ? object.asResource().getURI() : null;
						var statementValue=Json.createObjectBuilder()
							.add("position", new RecordPosition.Predicate(name).toJSON())
							.add("objectKind", object.isLiteral() ? "literal" : object.isURIResource() ? "uri" : "blank node")
							.add("value", budget.value(value)).build();
						if(!budget.add(statements, statementValue)){
							omittedStatements=true;
							break;
						}
						sampledStatements++;
					}
					// A statement left unread after the cap or a budget stop also marks the
					// subject. statementsOmitted is a flag, not a count.
					omittedStatements |= query.hasNext();
				}finally{ query.close(); }
				budget.truncated |= omittedStatements;
				// The subject URI is charged through metadata, but the record itself is appended
				// without a budget check, so subjects keep being listed while their statements
				// shrink.
				records.add(Json.createObjectBuilder()
					.add("recordIndex", recordIndex++)
					.add("subject", budget.metadata(subject.getURI()))
					.add("statements", statements).add("statementsOmitted", omittedStatements));
			}
			result.add("status", "sampled")
				.add("recordUnit", "RDF URI subject")
				.add("loading", "The source RDF API loads the graph before sampling; encounter order is graph iterator order, not file order.")
				.add("predicatePolicy", "Repeated predicates are preserved. The importer currently fetches the first matching predicate value; blank-node objects have no URI value.")
				.add("records", records).add("sampledRecordCount", recordIndex)
				.add("moreRecords", subjects.hasNext());
		}finally{ subjects.close(); }
	}

	/**
	 * Emits the text as one record with index 0. value() cuts the text to 2,000 characters, or
	 * fewer when the budget is low. loadsWholeDocument only chooses the loading note.
	 */
	private static void document(String text, JsonObjectBuilder result, Budget budget, String note, boolean loadsWholeDocument){
		if(text == null){
			unavailable(result, "The source text is not loaded or is unavailable.");
			return;
		}
		var records=Json.createArrayBuilder();
		budget.add(records, Json.createObjectBuilder().add("recordIndex", 0)
			.add("text", budget.value(text)).build());
		result.add("status", "sampled")
			.add("recordUnit", "document excerpt")
			.add("documentPolicy", note)
			.add("loading", loadsWholeDocument ? "The source text API may load the entire document before applying excerpt limits." : "Only a bounded source prefix was read.")
			.add("records", records).add("sampledRecordCount", 1).add("moreRecords", false);
	}

	/**
	 * Character allowance shared by one sample call. Only metadata and add consume remaining;
	 * value only sizes its text from what is left.
	 */
	private static final class Budget{
		private int remaining=40_000;
		private boolean truncated;

		/**
		 * Keeps 256 characters back; value subtracts the same reserve when it sizes text.
		 */
		boolean hasRoom(){ return remaining > 256; }

		JsonObject value(String text){
			var value=Json.createObjectBuilder();
			if(text == null) return value.addNull("text").add("truncated", false).build();
			int length=Math.min(text.length(), Math.min(MAX_VALUE_CHARS, Math.max(0, (remaining-256) / 6)));
			// Avoids cutting between a surrogate pair. If a 200-character cut would end on a high
			// surrogate, 199 characters are kept.
			if(length > 0 && length < text.length() && Character.isHighSurrogate(text.charAt(length-1))) length--;
			boolean truncated=length < text.length();
			this.truncated |= truncated;
			return value.add("text", text.substring(0, length)).add("truncated", truncated).build();
		}

		JsonObject metadata(String text){
			var value=value(text);
			// Metadata objects are added to the result directly rather than through add, so their
			// serialized length is charged here.
			remaining -= value.toString().length();
			return value;
		}

		boolean add(JsonArrayBuilder array, JsonObject value){
			// The extra character accounts for the separating comma in the serialized array.
			int required=value.toString().length()+1;
			// A value that does not fit leaves both the array and remaining unchanged and marks
			// the sample truncated.
			if(required > remaining){
				truncated=true;
				return false;
			}
			remaining -= required;
			array.add(value);
			return true;
		}
	}
}
