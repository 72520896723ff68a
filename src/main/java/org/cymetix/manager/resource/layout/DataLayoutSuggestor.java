/*
 * Builds a list of layout suggestions for a data source by testing which concrete source types it
 * is and sampling its content. The branches are independent `if` checks, so a source that matches
 * several types gets the suggestions from each one in a single list. Table sources also use
 * `detectHeaderRow` and keyword matches on the cells of row 0. RDF sources are sampled by distinct
 * predicate URIs, and GeoJSON and KML sources by the property keys of their first 20 features.
 * Validating the layout, or a new empty `DataLayout` when there is none, decides whether the table
 * name suggestion is offered.
 */
package org.cymetix.manager.resource.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.table.TableModel;

import org.apache.jena.rdf.model.StmtIterator;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.llm.Question;
import org.cymetix.manager.resource.parse.llm.QuestionSet;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.resource.type.KML;
import org.cymetix.manager.resource.type.PDF;
import org.cymetix.manager.resource.type.RDF;
import org.cymetix.manager.resource.type.Text;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.model.technology.goods.Coin;

/**
 * Stateless helper. Every call builds a new suggestion list, so nothing is shared between calls.
 */
public class DataLayoutSuggestor {

	/**
	 * Uses the layout already attached to the source. A null layout passes through as null, and
	 * the two-argument form then validates a fresh `DataLayout` in its place.
	 */
	public static ArrayList<DataLayout.Suggestion> analyze(DataSource.ThatCanCreateFactoidsUsingALayout dataSource) {
		return analyze(dataSource,dataSource.layout()==null ? null : dataSource.layout());
	}

	/**
	 * Suggestions are added in branch order: wiki, table, RDF, GeoJSON, KML, text, then PDF.
	 * Within each branch they appear in the order the samples are encountered.
	 */
	public static ArrayList<DataLayout.Suggestion> analyze(DataSource.ThatCanCreateFactoidsUsingALayout dataSource, DataLayout layout) {
		ArrayList<DataLayout.Suggestion> suggestions = new ArrayList<>();

		// `validate()` returns suggestions that the layout still lacks. The checks below test this
		// list for the shared `NameSuggestion` and `TypeSuggestion` constants.
		List<DataLayout.Suggestion> validation =
				layout==null ? new DataLayout().validate() : layout.validate();

		// Both wiki suggestions read from the whole document position rather than from a column or
		// property.
		if (dataSource instanceof WikiPage page) {
			suggestions.add(new DataLayout.SuggestionToAdd("Add all data from the page's infobox",
					new DataLayout.WikipediaInfoboxField().from(new RecordPosition.Document())
			));
			suggestions.add(new DataLayout.SuggestionToAdd("Use AI to generate factoids",
					new DataLayout.AIField().from(new RecordPosition.Document())
			));
		}

		//=================TABLES

		if (dataSource instanceof DataSource.ThatHasATable thatHasATable) {
			// Offered only when validation reports that the layout has no name yet. Column A is
			// chosen blindly, without looking at its contents.
			if (validation.contains(DataLayout.NameSuggestion)) {
				suggestions.add(new DataLayout.SuggestionToAdd("Add column A as a name",
						new DataLayout.NameField().useAsObjectName().from(RecordPosition.Column.A)
				));
			}
			// Nothing is added here yet, so a missing type produces no suggestion for tables.
			if (validation.contains(DataLayout.TypeSuggestion)) {
				//TODO find some kind of way to see if data can be used to currently
				//find a type
			}

			//TODO can the detect header row auto-hide header rows?
			detectHeaderRow(thatHasATable).ifPresent(row-> suggestions.add(
					DataLayout.Suggestion.to("Row "+(row+1) +" may be the header row?")
					.using(new DataLayout.HeaderRowsGlobalField(row+1))
					.build()
			));

			// The header suggestion above converts the zero-based row to one-based, so a header
			// found at row 0 reads "Row 1" and uses `HeaderRowsGlobalField(1)`. The keyword checks
			// below always read row 0, whichever row was detected as the header.
			try {
				TableModel table = thatHasATable.toTable();
				for (int col=0; col<table.getColumnCount(); col++) {
					// The per-column try means a failure in one column, such as a null cell whose
					// `toString` throws, is printed and the loop moves on to the next column.
					try {
						RecordPosition.Column position = new RecordPosition.Column(col);
						String value = table.getValueAt(0, col).toString().toLowerCase();
						// The keyword tests are not exclusive, so one header can produce several
						// suggestions. For example, "find spot latitude" matches both latitude and
						// named location. "lat" must match exactly, while "latitude" may appear
						// anywhere in the text.
						if (value.contains("latitude") || value.equals("lat")) {
							suggestions.add(DataLayout.Suggestion.to(
									"Column "+position.columnName()+" may be a latitude?"
							).using(new DataLayout.LatitudeField().from(position)).build());
						}
						// Exact matches on "lon" and "long" keep headers such as "belong" from
						// qualifying, while "longitude" can sit anywhere in the header.
						if (value.contains("longitude") || value.equals("lon") || value.equals("long")) {
							suggestions.add(DataLayout.Suggestion.to(
									"Column "+position.columnName()+" may be a longitude?"
							).using(new DataLayout.LongitudeField().from(position)).build());
						}
						// Substring matches, so "placename" or "city_of_origin" also qualify.
						if (value.contains("city") || value.contains("place") || value.contains("findspot") || value.contains("find spot")) {
							suggestions.add(DataLayout.Suggestion.to(
									"Column "+position.columnName()+" may be a named location?"
							).using(new DataLayout.LocationByNameField().from(position)).build());
						}
						// Underscores are turned into spaces first because `\b` treats `_` as a
						// word character. "period_name" becomes "period name" and matches, while
						// "periods" does not.
						if (value.replace('_', ' ').matches(".*\\bperiod\\b.*")) {
							suggestions.add(DataLayout.Suggestion.to(
									"Column "+position.columnName()+" may name a PeriodO historical period. This field uses the period's start date by default; review whether the start, end, or both boundaries are needed and whether the name is unambiguous."
							).using(new DataLayout.PeriodODateField().from(position)).build());
						}
						// "time" is a substring test, so "timestamp" and "lifetime" both qualify.
						// The start and end words must be the whole lowercased cell.
						if (value.contains("date") || value.contains("time") || value.equals("start") || value.equals("begin") || value.equals("end") || value.equals("finish")) {
							suggestions.add(DataLayout.Suggestion.to(
									"Column "+position.columnName()+" may be a date?"
							).using(new DataLayout.DateField().from(position)).build());
						}
					}
					catch (Exception ex) {ex.printStackTrace();}
				}
			}
			catch (IOException ex) {ex.printStackTrace();}

			//TODO empty columns = suggest to "no parse"
		}

		//=================RDF
		if (dataSource instanceof RDF rdf) {
			//TODO surface non-English langauge fields using the field name
			//recommendations from Wikidata?

			try {
				//TODO don't include any that have non-English languages?

				ArrayList<String> samplePredicates = new ArrayList<>(40);
				// Collects distinct predicate URIs in encounter order. Because the loop tests
				// `size()<=40`, it stops once 41 have been gathered or the statements run out.
				StmtIterator statements=rdf.getModel().listStatements();
				// Duplicates are filtered with a linear `contains` on the list, which stays short
				// because of the cap.
				while (statements.hasNext() && samplePredicates.size()<=40) {
					String predicate=statements.next().getPredicate().getURI();
					if (!samplePredicates.contains(predicate)) {samplePredicates.add(predicate);}
				}

				// The nomisma test sits outside the `else-if` chain. A nomisma predicate can
				// therefore also match a name or coordinate branch, and each distinct nomisma
				// predicate adds its own coin-type suggestion.
				samplePredicates.forEach((sample)-> {
					//TODO nomisma region
					//TODO nomisma denomination
					//TODO nomisma dynasty
					//TODO nomisma date
					//TODO nomisma metal?

					if (sample.startsWith("http://nomisma.org")) {
						suggestions.add(DataLayout.Suggestion.to(
								"This source seems to contain coin data."
						).using(new DataLayout.TypeGlobalField(Coin.TYPE)).from(new RecordPosition.Global()).build());
					}

					// The known name predicates are checked before the generic "name" suffix. Only
					// the first matching branch of the chain applies to each predicate.
					if (RDF.predicatesForNames().contains(sample)) {
						suggestions.add(new DataLayout.SuggestionToAdd("Add predicate "+sample+" as a name",
								new DataLayout.NameField().useAsObjectName().from(new RecordPosition.Predicate(sample))
						));
					}
					else if (sample.endsWith("name")) {
						suggestions.add(new DataLayout.SuggestionToAdd("Add predicate "+sample+" as a name",
								new DataLayout.NameField().useAsObjectName().from(new RecordPosition.Predicate(sample))
						));
					}
					else if (sample.endsWith("wgs84_pos#lat")) {
						suggestions.add(new DataLayout.SuggestionToAdd("Add predicate "+sample+" as a latitude",
								new DataLayout.LatitudeField().from(new RecordPosition.Predicate(sample))
						));
					}
					else if (sample.endsWith("wgs84_pos#long")) {
						suggestions.add(new DataLayout.SuggestionToAdd("Add predicate "+sample+" as a longitude",
								new DataLayout.LongitudeField().from(new RecordPosition.Predicate(sample))
						));
					}
					else if (sample.endsWith("wgs84_pos#point")) {
						suggestions.add(new DataLayout.SuggestionToAdd("Add predicate "+sample+" as a lat/lon pair",
								new DataLayout.LocationCoordinateField().from(new RecordPosition.Predicate(sample))
						));
					}
					//TODO add all wgs84_pos predicates as individual fields?
					else if (sample.endsWith("prefLabel")) {
						// These last three branches build the position from the short local name,
						// not from the full sample URI used by the branches above.
						suggestions.add(DataLayout.Suggestion.to("Name").using(new DataLayout.NameField()).from(new RecordPosition.Predicate("prefLabel")).build());
					}
					else if (sample.endsWith("hasStartDate")) {
						suggestions.add(DataLayout.Suggestion.to("Date minting started").using(new DataLayout.DateField()).from(new RecordPosition.Predicate("hasStartDate")).build());
					}
					else if (sample.endsWith("hasMint")) {
						suggestions.add(DataLayout.Suggestion.to("Name of the mint location").using(new DataLayout.URILocationField()).from(new RecordPosition.Predicate("hasMint")).build());
					}
				});
			}
			catch (IOException ex) {ex.printStackTrace();}
		}

		//=================GEOJSON
		if (dataSource instanceof GeoJSON geoJSON) {
			suggestions.add(new DataLayout.SuggestionToAdd("Use feature's geometry as the location.",
					new DataLayout.LocationCoordinateField().from(new RecordPosition.Geometry())
			));

			// Property keys come from the first 20 features only, so a key that first appears in a
			// later feature is never considered. Keys are kept once each, in first-seen order.
			ArrayList<String> sampleProperties = new ArrayList<>(20);
			geoJSON.getFeatures().stream()
					.limit(20)
					.forEach(f->f.properties.keySet().stream()
							.filter(key->!sampleProperties.contains(key.toString()))
							.forEach(key->sampleProperties.add(key.toString())));

			sampleProperties.forEach(sample-> {
				// The match ignores case, but the position always uses the lowercase key. A
				// property named "Name" therefore yields `Property("name")`.
				if (sample.equalsIgnoreCase("name")) {
					suggestions.add(new DataLayout.SuggestionToAdd("Add property 'name' as a name",
							new DataLayout.NameField().useAsObjectName().from(new RecordPosition.Property("name"))
					));
				}
				else if (sample.equalsIgnoreCase("year")) {
					suggestions.add(new DataLayout.SuggestionToAdd("Add property 'year' as a date",
							new DataLayout.DateField().from(new RecordPosition.Property("year"))
					));
				}
				else if (sample.equalsIgnoreCase("type")) {
					suggestions.add(new DataLayout.SuggestionToAdd("Add property 'type' as a Running Reality type",
							new DataLayout.TypeField().from(new RecordPosition.Property("type"))
					));
				}
			});
		}

		//=================KML
		if (dataSource instanceof KML kml) {
			// Same sampling and key matching as the GeoJSON branch, applied to KML features.
			suggestions.add(new DataLayout.SuggestionToAdd("Use feature's geometry as the location.",
					new DataLayout.LocationCoordinateField().from(new RecordPosition.Geometry())
			));

			ArrayList<String> sampleProperties = new ArrayList<>(20);
			kml.getFeatures().stream()
					.limit(20)
					.forEach(f->f.properties.keySet().stream()
							.filter(key->!sampleProperties.contains(key.toString()))
							.forEach(key->sampleProperties.add(key.toString())));

			sampleProperties.forEach(sample-> {
				if (sample.equalsIgnoreCase("name")) {
					suggestions.add(new DataLayout.SuggestionToAdd("Add property 'name' as a name",
							new DataLayout.NameField().useAsObjectName().from(new RecordPosition.Property("name"))
					));
				}
				else if (sample.equalsIgnoreCase("year")) {
					suggestions.add(new DataLayout.SuggestionToAdd("Add property 'year' as a date",
							new DataLayout.DateField().from(new RecordPosition.Property("year"))
					));
				}
				else if (sample.equalsIgnoreCase("type")) {
					suggestions.add(new DataLayout.SuggestionToAdd("Add property 'type' as a Running Reality type",
							new DataLayout.TypeField().from(new RecordPosition.Property("type"))
					));
				}
			});
		}

		// The subject question's answer becomes the object name, and the city question set is
		// appended after it.
		if (dataSource instanceof Text) {
			suggestions.add(DataLayout.Suggestion.to(Question.SubjectQuestion.suggestiontext)
					.from(new Question.SubjectQuestion()).then(new DataLayout.NameField().useAsObjectName()).build());
			suggestions.addAll(QuestionSet.cityquestions());
		}

		// PDF gets the same subject and city questions as text, plus blank-line sectioning and a
		// fixed page range.
		if (dataSource instanceof PDF) {
			suggestions.add(DataLayout.Suggestion.to(Question.SubjectQuestion.suggestiontext)
					.from(new Question.SubjectQuestion()).then(new DataLayout.NameField().useAsObjectName()).build());
			suggestions.add(DataLayout.Suggestion.to("Separate sections of the PDF by subject")
					.using(new DataLayout.SectionBreakGlobalField(DataLayout.SectionBreakGlobalField.Methodology.BlankLine))
					.build());
			suggestions.add(DataLayout.Suggestion.to("Use only a range of pages within the PDF document that have the desired data")
					.using(new DataLayout.PageRangeGlobalField(343,346))
					.build());
			suggestions.addAll(QuestionSet.cityquestions());
		}

		return suggestions;
	}

	/**
	 * Looks through the first rows of the table for one that is mostly filled with text values.
	 * @param dataSource
	 * @return	Row number or empty
	 */
	public static Optional<Integer> detectHeaderRow(DataSource.ThatHasATable dataSource) {
		//TODO move these to params somewhere? User defined?
		int toleranceForBlankColumnHeaders=2; //Header rows are not likely to have blank headers
		//Headers are sometimes numerical values, as in '25' for the header of column having
		//a value that indicates number of days or something else numerical, so account for
		//reasonable tolerance
		int toleranceForNumericalColumnHeaders=4;

		//Basic heuristic starter: check the first 10 rows are non-empty
		//and intra-row-consistent
		//TODO shit, this might totally need to be in ReliableData to let an LLM
		//or something identify the header rows using a linear sample of the columns?
		try {
			TableModel table = dataSource.toTable();
			// Scans at most the first 10 rows and stops at the first row that qualifies, so the
			// earliest matching row wins.
			for (int candidateRow=0; candidateRow<10 && candidateRow<table.getRowCount(); candidateRow++) {
				int valuesInRow=0;
				int valuesThatAreText=0;
				for (int col=0; col<table.getColumnCount(); col++) {
					Object value=table.getValueAt(candidateRow, col);
					// Only non-empty String cells count as filled. Numbers or other objects count
					// as neither filled nor text.
					if (value instanceof String && !value.toString().isEmpty()) {
						valuesInRow++;
						// A cell counts as text when its first character is a letter, so "Year"
						// counts and "25" does not.
						if (Character.isAlphabetic(value.toString().charAt(0))) {
							valuesThatAreText++;
						}
					}
				}
				// A row qualifies with fewer than 2 unfilled cells and fewer than 4 non-text
				// cells. For example, with 10 columns, 9 filled cells of which 7 are text gives 1
				// and 3, so the row is accepted. With only 8 filled cells, 2 is not below 2, so
				// the row is rejected.
				if (table.getColumnCount()-valuesInRow<2
						&&
						table.getColumnCount()-valuesThatAreText<4) {
					//A pretty stringent heuristic condition has been met
					return Optional.of(candidateRow);
				}
			}
		}
		catch (IOException ex) {ex.printStackTrace();}

		// Returned when no row in the scanned range qualifies or the table cannot be read.
		return Optional.empty();
	}

}
