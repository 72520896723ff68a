package org.cymetix.manager.resource.type;

import jakarta.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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

/**
 * Spreadsheet source that shows one sheet at a time as an editable table. It publishes factoids
 * and map features from that sheet's rows, using the injected layout.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_sheet_icon.svg")
@DataSource.FileExtension(extension = "xls", description = "Microsoft Excel")
@DataSource.Editor(TableEditor.class)
public class XLS extends BasicFileWithALayoutSource implements DataSource.ThatHasATable, DataSource.ThatCanCreateALayer, DataSource.ThatCanCreateFactoidsInOneStage, DataSource.ThatRequiresUserCitation, DataSource.ThatCanCreateFactoidsUsingALayout, DataSource.ThatCanBeTagged {

    /**
     * Opened once, on first parse, and kept while the current sheet changes.
     */
    private transient Workbook workbook = null;
    private final transient ArrayList<String> tabs = new ArrayList<>();
    /**
     * Cache of the current sheet's rows. An empty list means the sheet still has to be read.
     */
    private transient ArrayList<Row> rows = new ArrayList<>();
    /**
     * Zero-based sheet index. It indexes both the workbook and tabs.
     */
    private transient int currenttab = 0;
    private transient boolean hasUnsavedChanges = false;

    public XLS(Source s) {
        super(s);
    }

    @Override
    public void write() throws IOException {
    }

    @Override
    public boolean hasUnsavedChanges() {
        return hasUnsavedChanges;
    }

    /**
     * A sheet with no rows leaves the cache empty, so every call iterates it again. The workbook
     * is not reopened.
     */
    private void parse() throws IOException {
        // check if we've already loaded the data into memory
        if (!rows.isEmpty()) return;

        // load Excel workbook from stream
        if (workbook == null) {
            // Only names ending in "xls" get the binary HSSF reader. Every other name is opened as
            // an XSSF workbook.
            if (source().toString().endsWith("xls"))
                workbook = new HSSFWorkbook(source().toInputStream());
            else
                workbook = new XSSFWorkbook(source().toInputStream());

            // initialize the names of each sheet
            for (int i = 0; i < workbook.getNumberOfSheets(); i++)
                tabs.add(workbook.getSheetName(i));

            // make a note of the current tab
            currenttab = metadata().getInt("currenttab", workbook.getActiveSheetIndex());
        }

        // read rows, returning an abstracted view of the current Excel data
        Sheet sheet = workbook.getSheetAt(currenttab);
        // POI iterates only rows that exist in the file, so a list index can differ from the sheet
        // row number when blank rows are skipped.
        for (Row row : sheet)
            rows.add(row);
    }

    @Override
    public TableModel toTable() throws IOException {
        parse();

        // return a data model that abstracts the XLS data for use in a JTable
        return new AbstractTableModel() {

            @Override
            public String getColumnName(int col) {
                return col < 0 ? "" : new RecordPosition.Column(col).columnName();
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                // The width comes from the first row only. getLastCellNum is one past the last
                // cell index, so a first row holding cells 0 to 2 gives 3 columns.
                return rows.isEmpty() ? 0 : rows.get(0).getLastCellNum();
            }

            @Override
            public Object getValueAt(int row, int col) {
                if (rows.get(row) == null) return "";

                // look up the Excel cell, we let POI handle the horrendous row/column mapping for us
                Cell cell = rows.get(row).getCell(col);

                // the cell might not exist, if Excel doesn't think it needs to
                if (cell == null) return "";

                // our resource specific cell parsing
                return switch (cell.getCellType()) {
                    // Every tag rewrites the text in turn, so each tag sees the output of the tags
                    // before it.
                    case STRING -> {
                        String celltext = cell.getStringCellValue();

                        // if applicable, perform text tagging
                        for (org.cymetix.manager.resource.parse.tag.Tag tag : tags().values())
                            celltext = tag.apply(celltext);

                        yield celltext;
                    }
                    // Numbers reach the table as Double values, not text.
                    case NUMERIC -> cell.getNumericCellValue();
                    // Formula, boolean, blank and error cells all show as empty.
                    default -> "";
                };
            }

            @Override
            public boolean isCellEditable(int row, int col) {
                return true;
            }

            @Override
            public void setValueAt(Object aValue, int row, int col) {
                Cell cell = rows.get(row).getCell(col);

                // the cell might not exist yet, so create it before writing
                if (cell == null) cell = rows.get(row).createCell(col);
                // Every edit is stored as a text cell, even when the value is numeric.
                cell.setCellValue(aValue.toString());
                hasUnsavedChanges = true;
                fireTableCellUpdated(row, col);
            }
        };
    }

    /**
     * Returns a source that can be used to publish factoids for the datasource.
     *
     * @return A source for publishing factoids in a threaded pool.
     */
    @Override
    public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
        // Both the layout and the citation must be set before publishing. The filter is reloaded
        // from metadata on every call.
        Objects.requireNonNull(layout(), "UI must inject a layout.");
        Objects.requireNonNull(cite(), "UI must inject a citation.");
        updateFilter();

        // read a file where a header was defined, if we need to skip the header rows
        int headerRows = layout.global(DataLayout.HeaderRowsGlobalField.class).map(f -> f.headerRows).orElse(0);

        // open the data source
        parse();

        // return a threaded publisher that can publish in parallel with other datasources
        return new ParsePublisher.FactoidPublisher(parser -> {
            parser.meta.cite(cite());

            // loop through all the rows in the file
            rows.stream().skip(headerRows).takeWhile(row -> !parser.isCancelled() && !parser.isClosed()).filter(row -> isFilteredIn(row)).map(row -> DataParser.toFactoids(position -> {

                // create a query function that can pull out a column based on a source recording at that column position
                RecordPosition.Column column = (RecordPosition.Column) position;
                // An absent cell yields an empty Optional, so the layout sees that column as
                // missing.
                return Optional.ofNullable(row.getCell(column.index)).map(cell -> cell.getCellType() == CellType.NUMERIC ? "" + cell.getNumericCellValue() : cell.getStringCellValue());

            }, layout(), parser)).forEach(stream -> parser.submit(stream));
        });
    }

    /**
     * Create a layer from the data 
     * @return A geographic vector layer.
     */
    @Override
    public Layer toLayer() throws IOException, JSONException, DataSource.MissingDataException {
        // we can produce different layer types, depending on what is needed
        if ((tags != null && !tags.isEmpty()) || (layout != null && layout.canMapALocation())) {

            // open the data source
            parse();
            // The filter is refreshed here as well, so map features follow the same row selection
            // as factoids.
            updateFilter();

            // read a file where a header was defined, if we need to skip the header rows
            int headerRows = layout == null ? 0 : layout.global(DataLayout.HeaderRowsGlobalField.class).map(f -> f.headerRows).orElse(0);
            Row headerRow = headerRows == 0 ? null : rows.get(headerRows - 1);

            // return a threaded feature publisher
            return new GeoVectorLayer(this, new ParsePublisher.FeaturePublisher(parser -> {

                // if applicable, get features from the cross-references associated with this data source
                Objects.requireNonNullElse(tags, Map.<String, org.cymetix.manager.resource.parse.tag.Tag>of()).values().stream().filter(tag -> tag instanceof CrossReference).map(tag -> (CrossReference) tag).map(ref -> new Feature(ref.word, ref.coord)).forEach(feature -> {
                    // Cross-reference tags become point features and are submitted before any
                    // row-based features.
                    parser.submit(Stream.of(feature));
                });

                // if applicable, also grab any other GIS related data points in the data source
                if (layout != null && layout.canMapALocation()) {

                    // make sure we have a citation
                    parser.meta.cite(Objects.requireNonNullElse(cite(), Citation.lookup("General Knowledge")));

                    // loop through all the rows in the file
                    rows.stream().skip(headerRows).takeWhile(row -> !parser.isCancelled() && !parser.isClosed()).filter(row -> isFilteredIn(row)).map(row -> DataParser.toFeatures(position -> {

                        // create a query function that can pull out a column based on a source recording at that column position
                        RecordPosition.Column column = (RecordPosition.Column) position;
                        // An absent cell yields an empty Optional, as in toFactoids.
                        return Optional.ofNullable(row.getCell(column.index)).map(cell -> cell.getCellType() == CellType.NUMERIC ? "" + cell.getNumericCellValue() : cell.getStringCellValue());

                    }, layout(), parser)).forEach(stream -> parser.submit(stream));
                }
            }));
        }

        // we don't know how to make a layer without any GIS data and no features registered
        throw new DataSource.MissingDataException("Geographic layer requires a data layout that maps location data in the data source.");
    }

    @Override
    public void addRow(int rowabove) {
        // A positive rowabove inserts at rowabove + 1, so 3 gives row 4. Zero or a negative value
        // appends after the last row, which means row 0 can never be the target.
        Sheet sheet = workbook.getSheetAt(currenttab);
        int target = rowabove > 0 ? rowabove + 1 : sheet.getLastRowNum() + 1;
        if (target <= sheet.getLastRowNum()) sheet.shiftRows(target, sheet.getLastRowNum(), 1);
        sheet.createRow(target);
        rows.clear();
        for (Row row : sheet)
            rows.add(row);
        hasUnsavedChanges = true;
    }

    @Override
    public int addColumn(int column2left, String headertext) {
        // must create cells for each row
        int columns = 0;
        for (Row currentRow : workbook.getSheetAt(currenttab)) {
            // A positive column2left puts the cell at column2left + 1. Otherwise each row gets the
            // cell appended at its own end, so ragged rows receive it at different indexes.
            int target = column2left > 0 ? column2left + 1 : (int) currentRow.getLastCellNum();
            if (target < currentRow.getLastCellNum()) currentRow.shiftCellsRight(target, currentRow.getLastCellNum() - 1, 1);
            Cell cell = currentRow.createCell(target);

            // record the width of the table
            columns = currentRow.getLastCellNum();

            // if provided, add header text to the cell in the first row
            if (headertext != null) if (currentRow.getRowNum() == 0) {
                cell.setCellValue(headertext);
            }
        }

        // return the index of the new column, or the table width when appended
        hasUnsavedChanges = true;
        // columns holds the width of the last row iterated, and stays 0 when the sheet has no
        // rows.
        return column2left < 0 ? columns : column2left + 1;
    }

    @Override
    public Optional<Integer> columnWidth(int col) {
        // the column width as reported by POI in pixels
        return Optional.of((int) workbook.getSheetAt(currenttab).getColumnWidthInPixels(col));
    }

    @Override
    public void columnWidth(int col, int width) {
        // Excel widths are in 1/256 of a character, so convert from pixels assuming 8 pixels per character
        workbook.getSheetAt(currenttab).setColumnWidth(col, width * 256 / 8);
    }

    @Override
    public Stream<String> tokens() throws IOException {
        // Reading through the table model means the tokens are the tagged text, and numbers appear
        // as, for example, "12.0".
        TableModel rawtable = toTable();
        ArrayList<String> words = new ArrayList<>();
        
        // loop through the data and grab each word in the table for the various table cells
        for (int row = 0; row < rawtable.getRowCount(); row++)
            for (int col = 0; col < rawtable.getColumnCount(); col++)
                ParseUtilities.parseWords(rawtable.getValueAt(row, col).toString()).forEach(s -> words.add(s));
        
        return words.stream();
    }

    private transient HashMap<String, Tag> tags = new HashMap<>();

    @Override
    public HashMap<String, Tag> tags() {
        return tags;
    }

    @Override
    public void clearTags() {
        tags = new HashMap<>();
    }

    @Override
    public void applyTags(HashMap<String, Tag> references) throws IOException {
        // The caller's map is kept as given, so later changes to it affect this source's tags.
        tags = references;
    }

    private Filter filter = null;

    public void updateFilter() {
        filter = Filter.from(metadata().getString("filter", null));
    }

    /**
     * With no filter, every row is included. A null row or an absent cell is excluded. Any failure
     * during matching includes the row.
     */
    public boolean isFilteredIn(Row row) {

        // if there is no filter, then the data is included
        if (filter == null) return true;
        if (row == null) return false;

        // try to perform the filter match
        try {

            // we might get a property name or an Excel column
            String property = filter.property;
            Cell cell = null;
            // A property that starts with a digit is used as a zero-based cell index. Anything
            // else is treated as a column name.
            if (Character.isDigit(filter.property.charAt(0)))
                cell = row.getCell(Integer.valueOf(filter.property));
            else
                cell = row.getCell(RecordPosition.Column.indexForName(filter.property));

            // the cell might not exist, if Excel doesn't think it needs to
            if (cell == null) return false;

            // our resource specific cell parsing
            String value = switch (cell.getCellType()) {
                case STRING -> cell.getStringCellValue();
                // Numbers are compared in Java's double text form, so 5 becomes "5.0".
                case NUMERIC -> "" + cell.getNumericCellValue();
                default -> "";
            };

            // try to perform the filter match
            return filter.isMatch(property, value);

        } // on any failure the row is included
        catch (Exception e) {
        }

        // Reached only when matching threw.
        return true;
    }

    private transient Citation cite = null;

    @Override
    public void cite(Citation cite) {
        this.cite = cite;
    }

    @Override
    public Citation cite() {
        // A citation set on this source overrides the inherited one.
        if (cite != null) return cite;
        return super.cite();
    }

    private transient DataLayout layout = null;

    @Override
    public final void layout(DataLayout layout) {
        this.layout = layout;
    }

    @Override
    public DataLayout layout() {
        return layout;
    }

    @Override
    public List<Class<? extends RecordPosition>> recordpositions() {
        return List.of(RecordPosition.Column.class);
    }

    @Override
    public List<String> tables() {
        // The live list is returned, so callers see the same list this source fills.
        return tabs;
    }

    @Override
    public String currentTable() {
        return tabs.get(currenttab);
    }

    @Override
    public void currentTable(String tablename) {
        // An unknown name gives indexOf -1, which falls back to the first sheet. The workbook must
        // already be loaded.
        currenttab = Math.max(0, tabs.indexOf(tablename));
        workbook.setActiveSheet(currenttab);
        // Clearing the cache makes the next parse read the newly selected sheet.
        rows.clear();
        // Storing the index in metadata makes a later load reopen the same sheet.
        metadata(Json.createObjectBuilder(metadata()).add("currenttab", currenttab).build());
    }

    @Override
    public String query() {
        return "";
    }

    @Override
    public void query(String query) {
    }
}
