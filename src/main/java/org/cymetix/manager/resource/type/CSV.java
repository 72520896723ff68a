/*
 * Presents a CSV file as an editable Swing table, a geographic layer and a stream of factoids.
 * parse() loads the records into memory once; the table model reads cells through the current tags
 * and writes edits by swapping each record's internal values array through reflection. Edits set
 * an unsaved flag that write() clears after printing all rows back to the source. toFactoids and
 * toLayer instead read the file on disk again, skip the layout's header rows, apply the metadata
 * "filter" and map each record through the layout. Column widths and the filter are stored in the
 * JSON metadata.
 */
package org.cymetix.manager.resource.type;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.json.JSONException;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.Filter;
import org.cymetix.manager.resource.editor.TableEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.DataParser;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.ParseUtilities;

@DataSource.Icon(value="org/cymetix/manager/palette/feather/file_sheet_icon.svg")
@DataSource.FileExtension(extension = "csv", description = "Comma Separated Values (CSV)")
@DataSource.Editor(TableEditor.class)
public class CSV extends BasicFileWithALayoutSource
	implements	DataSource.ThatHasATable, DataSource.ThatCanCreateALayer, DataSource.ThatCanCreateFactoidsInOneStage,
        DataSource.ThatRequiresUserCitation, DataSource.ThatCanCreateFactoidsUsingALayout,
		DataSource.ThatCanBeTagged {
	
	/**
	 * Blank lines are skipped on read, and fields are quoted with double quotes only when needed.
	 */
	CSVFormat format = CSVFormat
	        .DEFAULT
                .withIgnoreEmptyLines()
                .withQuoteMode(QuoteMode.MINIMAL)
                .withQuote('"');
	
	/**
	 * Loaded by parse() and then edited in place by the table model, addRow and addColumn; write()
	 * saves exactly this list.
	 */
	private transient List<CSVRecord> rows = new ArrayList<>();
	private transient List<String> headerNames = new ArrayList<>(); 
	/**
	 * Set only by parse(); setValueAt depends on it, which holds because toTable always parses
	 * first.
	 */
	private transient Field valuesField;
	
	/**
	 * Set by every edit and cleared only after a successful write.
	 */
	private transient boolean hasUnsavedChanges = false;

	public CSV(Source s) { super(s); }
	
	@Override
	public void write() throws IOException {
		try (BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(source().toOutputStream(false), Charset.defaultCharset()));
			CSVPrinter csvPrinter = new CSVPrinter(writer, format)) {
			// Any header rows are just records here, so they are written back as ordinary rows.
			csvPrinter.printRecords(rows);
			hasUnsavedChanges = false;
		} catch (IOException ex) { ex.printStackTrace(); throw ex; }
	}
	
	@Override
	public boolean hasUnsavedChanges() { return hasUnsavedChanges; }

	private void parse() throws IOException {
		// Parsing happens once; a file with no records stays empty and is read again on every
		// call.
		if (!rows.isEmpty()) return;
		try (CSVParser parser = CSVParser.parse(source().toFile(), 
				Charset.defaultCharset(), format)) {
			rows = parser.getRecords();
			headerNames = parser.getHeaderNames();
			// CSVRecord has no setter for its cells, so the private "values" array is opened up
			// for the table's edits.
			valuesField = CSVRecord.class.getDeclaredField("values");
			valuesField.setAccessible(true);
		} catch (NoSuchFieldException | SecurityException ex) { ex.printStackTrace(); }
	}

	@Override
	public TableModel toTable() throws IOException {
		parse();
		return new AbstractTableModel() {

			@Override
			public String getColumnName(int col) {
				// When no header name exists for a column, the column's own name from
				// RecordPosition is used instead.
				try { return headerNames.get(col);
				} catch (Exception ex) { return col<0?"":new RecordPosition.Column(col).columnName(); }
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) { return String.class; }

			@Override
			public int getRowCount() { return rows.size(); }
			@Override
			public int getColumnCount() { return rows.isEmpty() ? 0 : rows.get(0).size(); }

			@Override
			public Object getValueAt(int row, int col) {
				// Indexes outside the table give an empty cell rather than an exception.
				if (row < 0 || row >= rows.size() || col < 0
						|| (rows.isEmpty() ? col >= 0 : col >= rows.get(0).size())) return "";
				try {
					String celltext = rows.get(row).get(col);
					// Each tag rewrites the output of the previous one, in the map's iteration
					// order.
					for (Tag tag : tags().values())
						celltext = tag.apply(celltext);
					return celltext;
				}
				catch (Exception ex) { return ""; }
			}
			
			@Override
			public boolean isCellEditable(int row, int col) { return true; }
			@Override
			public void setValueAt(Object aValue, int row, int col) {
				try {
					CSVRecord rowRecord = rows.get(row);
					String[] values = (String[])valuesField.get(rowRecord);
					// A short row is widened up to the edited column. For example, a 3-cell row
					// edited at column 5 becomes 6 cells, cells 3 and 4 get "", and cell 5 gets
					// the new text.
					if (col >= values.length) {
						int oldLength = values.length;
						values = Arrays.copyOf(values, col + 1);
						Arrays.fill(values, oldLength, values.length, "");
						valuesField.set(rowRecord, values);
					}
					values[col] = aValue.toString();
					hasUnsavedChanges = true;
					fireTableCellUpdated(row, col);
				} catch (IllegalAccessException | IllegalArgumentException ex) { ex.printStackTrace(); }
			}
			
		};
	}
	
	@Override
	public void addRow(int rowabove) {
	    // The new row has as many cells as the first row, or 1 when the table is empty. With 3
	    // columns the text " , , " parses into one record of three single-space cells.
	    int columns = rows.isEmpty() ? 1 : rows.get(0).size();
		String row = String.join(",", Collections.nCopies(columns, " "));
		try (CSVParser parser = CSVParser.parse(row, format)) {
			// A negative rowabove appends at the end; otherwise the row is inserted just below
			// rowabove.
			if (rowabove < 0) rows.addAll(parser.getRecords());
			else rows.addAll(rowabove+1, parser.getRecords());
			hasUnsavedChanges = true;
		} catch (IOException ex) { ex.printStackTrace(); }
	}
	
	@Override
	public int addColumn(int column2left, String headertext) {
	    // This is the index an appended column gets: with 4 columns it is 4.
	    int column = rows.isEmpty() ? 1 : rows.get(0).size();
	    // A non-negative column2left puts the new column to its right; for example, 1 gives index
	    // 2.
	    int index = column2left < 0 ? column : column2left+1;
		try {
			Field declaredField = CSVRecord.class.getDeclaredField("values");
			declaredField.setAccessible(true);
			// Each row's array is copied one cell longer, and the new cell at the new column's
			// index is set to "".
			for (int i = 0; i < rows.size(); i++) {
				String[] values1 = rows.get(i).values();
				String[] values2 = new String[values1.length+1];
				// Rows shorter than the index get the new cell at their end. For example, a 2-cell
				// row with index 4 gets it at position 2.
				int at = Math.min(index, values1.length);
				System.arraycopy(values1, 0, values2, 0, at);
				values2[at] = "";
				System.arraycopy(values1, at, values2, at+1, values1.length-at);
				declaredField.set(rows.get(i), values2);
			}
			// Header text goes into the first row only when there is more than one row.
			if (headertext != null && rows.size() > 1) {
				rows.get(0).values()[index] = headertext;
			}
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		hasUnsavedChanges = true;
		// Returns the same index the new column was inserted at.
		return column2left < 0 ? column : column2left+1;
	}
	
	@Override
	public Optional<Integer> columnWidth(int col) {
		// Widths are stored as metadata {"columns": {"2": 120}}, keyed by the column number as
		// text; a missing or negative entry gives empty.
		JsonObject cols = metadata().getJsonObject("columns");
		if (cols == null) return Optional.empty();
		int i = cols.getInt(Integer.toString(col), -1);
		return i < 0 ? Optional.empty() : Optional.ofNullable(i);
	}
	
	@Override
	public void columnWidth(int col, int width) {
		// The metadata JsonObject is immutable, so the column map and then the whole object are
		// rebuilt. Adding the same key again replaces the old width.
		JsonObjectBuilder json_cols = metadata().containsKey("columns")
				? Json.createObjectBuilder(metadata().getJsonObject("columns"))
				: Json.createObjectBuilder();
		json_cols.add(Integer.toString(col), width);
		metadata(Json.createObjectBuilder(metadata())
				.add("columns", json_cols)
				.build());
		hasUnsavedChanges = true;
	}

	@Override
	public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
		// The UI must set both the layout and the citation before this call, or it fails with
		// these messages.
		Objects.requireNonNull(layout(), "UI must inject a layout.");
		Objects.requireNonNull(cite(), "UI must inject a citation.");
		// The filter is refreshed from the metadata on every call, so filter edits apply to the
		// next run.
		updateFilter();
        int headerRows = layout.global(DataLayout.HeaderRowsGlobalField.class).map(f -> f.headerRows).orElse(0);
		// This reads the file on disk, not the in-memory rows, so unsaved edits and added rows are
		// not included.
		CSVParser csvparser = CSVParser.parse(source().toFile(), Charset.defaultCharset(), format);
	    return new ParsePublisher.FactoidPublisher(parser -> {
			parser.meta.cite(cite());
			// The stream runs only when the publisher runs this lambda. It stops at the first
			// record after cancel or close. Positions are cast to Column, which matches
			// recordpositions().
			csvparser.stream()
			.skip(headerRows)
			.takeWhile(csvRecord -> !parser.isCancelled() && !parser.isClosed())
			.filter(row -> isFilteredIn(row))
			.map(csvRecord -> DataParser.toFactoids(
			        position -> Optional.ofNullable(csvRecord.get(((RecordPosition.Column)position).index)),
					layout(),
					parser)
			).forEach(stream -> parser.submit(stream));
	    });
	}
	
	@Override
	public Layer toLayer() throws IOException, JSONException, MissingDataException {
		// A layer needs either some tags or a layout that can place a location; otherwise
		// MissingDataException is thrown.
		if ((tags == null || tags.isEmpty())
		 && (layout == null || !layout.canMapALocation()))
			throw new MissingDataException("Geographic layer requires a data layout that maps location data in the data source.");
		parse();
		updateFilter();
 	    int headerRows = layout == null ? 0
 	    		: layout.global(DataLayout.HeaderRowsGlobalField.class).map(f -> f.headerRows).orElse(0);
 	    // Takes the last header row; with 2 header rows that is rows.get(1), so at least that many
 	    // rows must have been parsed.
 	    CSVRecord headerRow = headerRows==0 ? null : rows.get(headerRows-1);
		CSVParser csvparser = CSVParser.parse(source().toFile(), Charset.defaultCharset(), format);
        return new GeoVectorLayer(this, new ParsePublisher.FeaturePublisher(parser -> {
            // Each cross-reference tag becomes one feature from its word and coordinate. These are
            // submitted before any row features, and null tags count as none.
            Objects.requireNonNullElse(tags, Map.of()).values().stream()
                .filter(tag -> tag instanceof CrossReference)
                .map(tag -> (CrossReference)tag)
                .map(ref -> new Feature(ref.word, ref.coord))
                .forEach(feature -> parser.submit(Stream.of(feature)));            
	        if (layout != null && layout.canMapALocation()) {
	 	    	// Without a user citation, the "General Knowledge" citation is used.
	 	    	parser.meta.cite(Objects.requireNonNullElse(cite(), Citation.lookup("General Knowledge")));
	 	    	csvparser.stream()
    				.skip(headerRows)
	 	    		.takeWhile(csvRecord -> !parser.isCancelled() && !parser.isClosed())
	 	    		.filter(row -> isFilteredIn(row))
	            	.map(csvRecord -> DataParser.toFeatures(
	        				position -> Optional.ofNullable(csvRecord.get(((RecordPosition.Column)position).index)),
	        				layout(),
	            			parser)
	            	).forEach(stream -> parser.submit(stream)); 
	        }
        }));
	}
	
	@Override
	public Stream<String> tokens() throws IOException {
		// Going through the table model means the words come from tag-applied text and not from
		// the raw cells.
		TableModel rawtable = toTable();
		ArrayList<String> words = new ArrayList<>();
		// Words come from the tag-applied cell text and are split at any whitespace.
		for (int row = 0; row < rawtable.getRowCount(); row++)
			for (int col = 0; col < rawtable.getColumnCount(); col++)
				ParseUtilities.parseWords(rawtable.getValueAt(row, col).toString())
					.forEach(s -> words.add(s));
		return words.stream();
	}

	/* Tags */
	
	private transient HashMap<String,Tag> tags = new HashMap<>();
	@Override /* ThatCanBeTagged */
	public HashMap<String,Tag> tags() { return tags; }
	@Override /* ThatCanBeTagged */
	public void applyTags(HashMap<String,Tag> tags) throws IOException { this.tags = tags; }
	@Override /* ThatCanBeTagged */
	public void clearTags() { tags = new HashMap<>(); }
	
	/* Filter */
	private Filter filter = null;
	public void updateFilter() {
	    // An absent "filter" metadata string is passed to Filter.from as null.
	    filter = Filter.from(metadata().getString("filter", null));
	}
	public boolean isFilteredIn(CSVRecord row) {
        // With no filter every row passes; any exception while matching also lets the row through.
        if (filter == null) return true; // default to no filter
        try {
            String property = filter.property;
            String value = "";
            // A property that starts with a digit is used as a numeric column index, so "2" reads
            // row.get(2). Otherwise it is a column name resolved through RecordPosition.Column.
            if (Character.isDigit(filter.property.charAt(0))) {
                value = row.get(Integer.valueOf(filter.property).intValue());
                return filter.isMatch(property, value);
            }
            value = row.get(RecordPosition.Column.indexForName(filter.property));
            RecordPosition.Column.indexForName(filter.property);
            return filter.isMatch(property, value);
        } catch (Exception ignore) {}
        return true;   		
	}
	
	/* ThatRequiresUserCitation */
	
	private transient Citation cite = null;
	@Override
	public void cite(Citation cite) { this.cite = cite; }
	/**
	 * A locally set citation takes precedence over the parent's.
	 */
	@Override
    public Citation cite() { return cite != null ? cite : super.cite(); }

	/* ThatCanCreateFactoidsUsingALayout */
	
	private transient DataLayout layout = null;
	@Override /* ThatCanCreateFactoidsUsingALayout */
	public final void layout(DataLayout layout) { this.layout = layout; } // set by UI
	@Override /* ThatCanCreateFactoidsUsingALayout */
	public DataLayout layout() { return layout; }
	/**
	 * Only column positions are offered, which the casts in toFactoids and toLayer rely on.
	 */
	@Override 
	public List<Class<? extends RecordPosition>> recordpositions() { return List.of(RecordPosition.Column.class); }


	/* ThatHasATable */

    @Override
    public List<String> tables() { return List.of(); }
    /**
     * A CSV has a single unnamed table, so there is no table list or selection.
     */
    @Override
    public String currentTable() { return ""; }
    @Override
    public void currentTable(String tablename) { }
    
    /* Query */
    
    @Override
    public String query() { return ""; }
    /**
     * Queries are not supported and are ignored.
     */
    @Override
    public void query(String query) { }
    
}
