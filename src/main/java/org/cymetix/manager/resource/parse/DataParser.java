/*
 * Turns one input record into Factoids or into a geographic Feature by running the fields of a
 * DataLayout against a RecordFieldFetcher. Both entry points work on parser.meta: global metadata
 * fields are evaluated before per-record ones, and each value is stored in meta.crossFieldData
 * under the field's name and, for some fields, under a shared key. Later fields read these stored
 * values through RecordFieldFetcherWrapper, so the order of the passes matters. toFactoids then
 * runs the output fields. toFeatures gathers a location, dates and a color and builds at most one
 * Feature. The publication policy decides whether results are returned to the caller or handed to
 * parser.submit.
 */
package org.cymetix.manager.resource.parse;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Name;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.geo.When;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordFieldFetcher;
import org.cymetix.manager.resource.layout.RecordMetaDataCache;
import org.cymetix.manager.resource.layout.RecordPosition;

public class DataParser {
	
	public static final Logger log = Logger.getLogger(DataParser.class.getSimpleName());

	/**
	 * Private crossFieldData keys used only inside toFeatures, to carry the start and finish dates
	 * from their field passes to the construction of When.
	 */
	private static final String FEATURE_START_DATE = "FeatureStartDate-01234";
	private static final String FEATURE_FINISH_DATE = "FeatureFinishDate-01234";

	/**
	 * PUBLISH_IMMEDIATELY hands results to parser.submit and returns an empty stream;
	 * PUBLISH_IN_BATCHES returns them to the caller.
	 */
	public enum PublicationPolicy { PUBLISH_IMMEDIATELY, PUBLISH_IN_BATCHES }
	
	public static Stream<Factoid> toFactoids(
			RecordFieldFetcher fieldDataFetcher, DataLayout layout, ParsePublisher parser) {
		
		return toFactoids(
				fieldDataFetcher, layout, parser, PublicationPolicy.PUBLISH_IN_BATCHES);
	}

	public static Stream<Factoid> toFactoids(
			RecordFieldFetcher fieldDataFetcher, DataLayout layout, 
			ParsePublisher parser, PublicationPolicy publicationpolicy) {
		
		// Any missing argument or metadata cache, or a layout with blocking suggestions, yields an
		// empty stream before meta is touched.
		if(layout == null || parser == null || parser.meta == null ||
				layout.hasBlockingSuggestions()) return Stream.empty();
		
		final var meta = parser.meta;
		log.info("Parsing a record");
		
		// Factoids are collected under either policy, but the list is returned only in batch mode.
		final var factoids = new ImportList();
		// Runs before any field is evaluated, so whatever it resets in meta is already reset when
		// the passes start writing crossFieldData.
		meta.clearForNewRecord();
		// The wrapper answers Field and JSONKeyFromField positions from crossFieldData, which lets
		// a field read the values that earlier fields stored.
		final var fieldDataFetcher_wrapper = 
				new RecordFieldFetcherWrapper(meta, fieldDataFetcher);


		log.info("Parsing global metadata fields");
		
		// takeWhile checks cancellation before each layout entry. A Name from a NameField with
		// useAsObjectName is also stored under "UseAsObjectName", a TypeField value under
		// "UseAsObjectType", and any CalendarDate is added to meta.
		layout.datalayout.stream().takeWhile(n -> !parser.isCancelled())
				.filter(field -> field instanceof DataLayout.MetaDataField)
				.filter(field -> field.position instanceof RecordPosition.Global)
				.map  (field -> (DataLayout.MetaDataField)field)
				.peek (field  -> log.fine(() -> "Parsing metadata field "+
						field.getClass().getSimpleName()+" @ "+field.position))
				.forEach(field -> field.transform(fieldDataFetcher_wrapper, parser)
						.ifPresent(value -> {
							meta.crossFieldData.put(field.knownAs(), value);
							if(field instanceof DataLayout.NameField
									&& ((DataLayout.NameField)field).useAsObjectName) {
								meta.crossFieldData.put(
									"UseAsObjectName", (Name)value);
							}
							if(field instanceof DataLayout.TypeField) {
								meta.crossFieldData.put("UseAsObjectType", value);
							}
							if(value instanceof CalendarDate date) {
								meta.addDate(date);
							}
						}));

		
		log.info("Parsing per-record metadata fields");
		
		// Same storage as the global pass. A name used as the object name can also produce a type
		// factoid here.
		layout.datalayout.stream().takeWhile(n -> !parser.isCancelled())
				.filter(field -> field instanceof DataLayout.MetaDataField)
				.filter(field -> !(field.position instanceof RecordPosition.Global))
				.map  (field -> (DataLayout.MetaDataField)field)
				.peek (field  -> log.fine(() -> "Parsing metadata field "+
						field.getClass().getSimpleName()+" @ "+field.position))
				.forEach(field -> field.transform(fieldDataFetcher_wrapper, parser)
						.ifPresent(value -> {					
							meta.crossFieldData.put(field.knownAs(), value);
							if(field instanceof DataLayout.NameField
									&& ((DataLayout.NameField)field).useAsObjectName) {
								
								meta.crossFieldData.put(
										"UseAsObjectName", (Name)value);
								
								// gather name taxonomy data for use as metadata facts 
								if(!meta.allNamesFoundSoFar.contains((Name)value)) {
									
									meta.typeAsClass().ifPresent(type -> {

										// For a type class named Person, the statement text is
										// "type = Person", paired with the name and meta.cite().
										final var f = new Factoid((Name)value, null, 
												"type = "+type.getName(), meta.cite());
										factoids.add(f);
										
										// Tracing runs only while the parser's record count is
										// below its trace limit.
										if(parser.records() < parser.tracerecords()) {
											parser.traceFactoid(f, field);
										}
										
										if(publicationpolicy == 
												PublicationPolicy.PUBLISH_IMMEDIATELY) {
											// The factoid is still added to factoids, but that
											// list is not returned under this policy.
											parser.submit(Stream.of(f));
										}
									});
									meta.allNamesFoundSoFar.add((Name)value);
								}
							}
							if(field instanceof DataLayout.TypeField) {
								meta.crossFieldData.put("UseAsObjectType", value);
							}
							if(value instanceof CalendarDate date) {
								meta.addDate(date);
							}
						}));
		
		
		log.info("Parsing factoid output data fields");
		
		// Each output field runs inside its own try, so a failing field is logged and the next
		// field still runs.
		layout.datalayout.stream().takeWhile(n -> !parser.isCancelled())
				.filter (field -> field instanceof DataLayout.FactoidOutputField)
				.map (field -> (DataLayout.FactoidOutputField)field)
				.peek(field -> log.fine(() -> "Parsing data field "+
						field.getClass().getSimpleName()+" @ "+field.position))
				.forEach(field -> {
					try {

						if(publicationpolicy == PublicationPolicy.PUBLISH_IMMEDIATELY) {
							
							final var publisher = field.transformStreaming(
									fieldDataFetcher_wrapper, parser);
							// Registered before subscribing. onError and onComplete each call
							// closeActiveSubParser to balance it.
							parser.registerActiveSubParser();
							publisher
							.subscribe(new ParsePublisher.FactoidParseSubscriber() { 
								@Override public void onNext(Stream<Factoid> item) {
									// The incoming stream is collected into a list because a
									// Stream can be consumed only once, and its contents are used
									// for both tracing and submission. Empty batches are not
									// submitted.
									final var gathered = item.toList();
									gathered.forEach(f -> {
										factoids.add(f);
										if(parser.records() < parser.tracerecords()) {
											parser.traceFactoid(f, field);
										}
									});
									if(!gathered.isEmpty()) {
										parser.submit(gathered.stream());
									}
								}
								@Override public void onError(Throwable ex) {
									super.onError(ex);
									parser.closeActiveSubParser();
								}
								@Override public void onComplete() {
									parser.closeActiveSubParser();
								}
							});
						}
						else {

							final var transformations = field.transform(
									fieldDataFetcher_wrapper, parser);
							
							transformations.forEach(f -> {
								factoids.add(f);
								if(parser.records() < parser.tracerecords()) {
									parser.traceFactoid(f, field);
								}
							});
						}
					}
					catch(NoSuchElementException nsee) {
						// not a big deal, an input field may have been omitted
						log.warning(() -> "Missing input data for data field "+
								field.knownAs());
					}
					catch(Exception e) { e.printStackTrace(); }
				});
			
		log.info("Done with record");
		
		if(publicationpolicy == PublicationPolicy.PUBLISH_IMMEDIATELY) {
			// Under immediate publishing, every factoid has already gone to parser.submit.
			return Stream.empty();
		}
		else {
			return factoids.stream();
		}
	}
	
	
	
	
	public static Stream<Feature> toFeatures(
			RecordFieldFetcher fieldDataFetcher, DataLayout layout, ParsePublisher parser) {
		
		// Defaults to returning the feature rather than submitting it.
		return toFeatures(
				fieldDataFetcher, layout, parser, PublicationPolicy.PUBLISH_IN_BATCHES);
	}
	
	public static Stream<Feature> toFeatures(
			RecordFieldFetcher fieldDataFetcher_orig, DataLayout layout, 
			ParsePublisher parser, PublicationPolicy publicationpolicy) {
		
		// Also returns empty when the layout cannot map a location. Unlike toFactoids, none of
		// these passes checks for cancellation.
		if(layout == null || parser == null || parser.meta == null ||
				layout.hasBlockingSuggestions() || !layout.canMapALocation()) {
			
			return Stream.empty();
		}
		
		final var meta = parser.meta;
		final var fieldDataFetcher = 
				new RecordFieldFetcherWrapper(meta, fieldDataFetcher_orig);
		
		log.info("Parsing a record");
		meta.clearForNewRecord();
		
		
		log.info("Parsing global metadata fields");
		
		layout.datalayout.stream()
				.filter(field -> field instanceof DataLayout.MetaDataField)
				.filter(field -> field.position instanceof RecordPosition.Global)
				.map  (field -> (DataLayout.MetaDataField)field)
				.peek (field  -> log.fine(() -> "Parsing metadata field "+
						field.getClass().getSimpleName()+" @ "+field.position))
				.forEach(field -> field.transform(fieldDataFetcher, parser)
						.ifPresent(value -> {

							meta.crossFieldData.put(field.knownAs(), value);
							if(field instanceof DataLayout.NameField
									&& ((DataLayout.NameField)field).useAsObjectName) {
								meta.crossFieldData.put(
										"UseAsObjectName", (Name)value);
							}
							if(field instanceof DataLayout.TypeField) {
								meta.crossFieldData.put("UseAsObjectType", value);
							}
							if(value instanceof CalendarDate date) {
								meta.addDate(date);
							}
						}));

		
		
		log.info("Parsing per-record metadata fields");
		
		// Names used as the object name are recorded in allNamesFoundSoFar, but no type factoids
		// are produced here.
		layout.datalayout.stream()
				.filter(field -> field instanceof DataLayout.MetaDataField)
				.filter(field -> !(field.position instanceof RecordPosition.Global))
				.map  (field -> (DataLayout.MetaDataField)field)
				.peek (field  -> log.fine(() -> "Parsing metadata field "+
						field.getClass().getSimpleName()+" @ "+field.position))
				.forEach(field -> field.transform(fieldDataFetcher, parser)
						.ifPresent(value -> {		
							
							meta.crossFieldData.put(field.knownAs(), value);
							if(field instanceof DataLayout.NameField
									&& ((DataLayout.NameField)field).useAsObjectName) {
								
								meta.crossFieldData.put(
										"UseAsObjectName", (Name)value);

								if(!meta.allNamesFoundSoFar.contains((Name)value)) {
									meta.allNamesFoundSoFar.add((Name)value);
								}
							}
							if(field instanceof DataLayout.TypeField) {
								meta.crossFieldData.put("UseAsObjectType", value);
							}
							if(value instanceof CalendarDate date) {
								meta.addDate(date);
							}
						}));
		
		
		
		// Only the first location field that also takes multiple inputs is tried. If it yields a
		// location, that becomes "BestLocation".
		layout.datalayout.stream()
				.filter(field -> field instanceof DataLayout.LocationOutputField)
				.filter(field -> field instanceof DataLayout.MultiInputField)
				.map   (field -> (DataLayout.LocationOutputField)field)
				.peek  (field  -> log.fine(() -> "Parsing data field "+
						field.getClass().getSimpleName()))
				.findFirst()
				.flatMap(field -> field.location(fieldDataFetcher, parser))
				.ifPresent(location -> meta.crossFieldData.put(
						"BestLocation", location));
		
		
		
		// The first location field with a position is tried next, and a location it yields
		// replaces the one above. If the multi-input field gives A and this field gives B, B is
		// kept; if this field gives nothing, A stays. Later matching fields are never tried.
		layout.datalayout.stream()
				.filter(field -> field instanceof DataLayout.LocationOutputField)
				.filter(field -> field.position != null)
				.map   (field -> (DataLayout.LocationOutputField)field)
				.peek  (field  -> log.fine(() -> "Parsing data field "+
						field.getClass().getSimpleName()))
				.findFirst()
				.flatMap(field -> field.location(fieldDataFetcher, parser))
				.ifPresent(location -> meta.crossFieldData.put(
						"BestLocation", location));
		
		
		
		// Every start-date field that yields a date writes the same key, so the last one wins.
		layout.datalayout.stream()
				.filter(field -> field instanceof DataLayout.EventOnDateField)
				.map   (field -> (DataLayout.EventField)field)
				.peek  (field  -> log.fine(() -> "Parsing data field "+
						field.getClass().getSimpleName()))
				.filter(field -> field.isStartDate)
				.map(field -> field.date(fieldDataFetcher, parser))
				.flatMap(Optional::stream)
				.forEach(date -> meta.crossFieldData.put(FEATURE_START_DATE, date));

	
		
		// Finish dates follow the same rule: the last date found wins.
		layout.datalayout.stream()
				.filter(field -> field instanceof DataLayout.EventField)
				.map   (field -> (DataLayout.EventField)field)
				.peek  (field -> log.fine(() -> "Parsing data field "+
						field.getClass().getSimpleName()))
				.filter(field -> field.isFinishDate)
				.map(field -> field.date(fieldDataFetcher, parser))
				.flatMap(Optional::stream)
				.forEach(date -> meta.crossFieldData.put(FEATURE_FINISH_DATE, date));
		
		
		
		// Only fields with a position count, and the last color found wins.
		layout.datalayout.stream()
				.filter  (field -> field.position != null)
				.filter  (field -> field instanceof DataLayout.ColorField)
				.map     (field -> (DataLayout.ColorField)field)
				.map     (field -> field.color(fieldDataFetcher, parser))
				.flatMap (Optional::stream)
				.forEach (color -> meta.crossFieldData.put("Color", color));
		

		When when = null;
		
		// Both dates give a range, only a start date uses the single-date constructor, and only a
		// finish date gives a null start. With no dates, when stays null and the feature keeps its
		// own value.
		if(meta.crossFieldData.containsKey(FEATURE_START_DATE)) {
			if(meta.crossFieldData.containsKey(FEATURE_FINISH_DATE)) {
				when = new When(
						(CalendarDate)meta.crossFieldData.get(FEATURE_START_DATE),
						(CalendarDate)meta.crossFieldData.get(FEATURE_FINISH_DATE));
			}
			else {
				when = new When(
						(CalendarDate)meta.crossFieldData.get(FEATURE_START_DATE));
			}
		}
		else if(meta.crossFieldData.containsKey(FEATURE_FINISH_DATE)) {
			when = new When(
					null, (CalendarDate)meta.crossFieldData.get(FEATURE_FINISH_DATE));
		}
		

		// A feature needs both an object name and a location. Without either, the record yields an
		// empty stream. The feature is named after the name's reference spelling.
		if(meta.crossFieldData.containsKey("UseAsObjectName") &&
				meta.crossFieldData.containsKey("BestLocation")) {
		
			final var f = new Feature(
					((Name)meta.crossFieldData.get(
							"UseAsObjectName")).getReferenceSpelling(), 
					(Location)meta.crossFieldData.get("BestLocation"));
			
			if(when != null) f.when = when;
			if(meta.crossFieldData.containsKey("Color")) {
				// The color is stored as a hex string under the "color" property.
				f.properties.put("color", ((Color)meta.crossFieldData.get("Color")).toHex());
			}
			if(meta.currentRecord != null) {
				f.source = meta.currentRecord;
			}
			
			// Under immediate publishing, the single feature is submitted and nothing is returned.
			if(publicationpolicy == PublicationPolicy.PUBLISH_IMMEDIATELY) {
				parser.submit(Stream.of(f));
				return Stream.empty();
			}
			else {
				return Stream.of(f);
			}
		}
	
		return Stream.empty();
	}

	/**
	 * Wraps the caller's fetcher so that positions naming another field are answered from values
	 * stored earlier in crossFieldData. Every other position is delegated.
	 */
	private static class RecordFieldFetcherWrapper implements RecordFieldFetcher {

		private final RecordMetaDataCache meta;
		private final RecordFieldFetcher fetcher;

		public RecordFieldFetcherWrapper(
				RecordMetaDataCache meta, RecordFieldFetcher fetcher) {
			
			super();
			this.meta = meta;
			this.fetcher = fetcher;
		}

		@Override
		public Optional<String> fetch(RecordPosition position) {
			return switch (position) {

			case RecordPosition.JSONKeyFromField field -> {

				try {
					// The stored value must be a JSONObject. If it is not, the cast exception is
					// printed and the result is empty. optString gives "" for a missing key, so
					// that case yields Optional.of("") rather than empty.
					final var json = (JSONObject)meta.crossFieldData.get(field.fieldName);
					if(json != null) {
						yield Optional.ofNullable(json.optString(field.keyName));
					}
				}
				catch(Exception ex) {ex.printStackTrace();}
				yield Optional.empty();
			}
			case RecordPosition.Field field -> {
				// The stored value's toString is returned, for example a Name stored by an earlier
				// field. An absent value gives empty.
				yield Optional.ofNullable(meta.crossFieldData.get(field.fieldName)).map(Object::toString);
			}
			default -> fetcher.fetch(position);
			};
		}
	}
}
