package org.cymetix.manager.resource.type;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.json.JSONException;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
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
 * Data source backed by a database reached through JDBC. The table view holds only the first rows
 * of the current table in memory, and cell edits go straight to the database through an updatable
 * result set.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/database_icon.svg")
@DataSource.FileExtension(extension = "sql", description = "SQL Database Server")
@DataSource.Editor(TableEditor.class)
public class SQL extends BasicFileWithALayoutSource  //TODO: TEST THIS!!!
  implements DataSource.ThatHasATable, DataSource.ThatCanCreateALayer, DataSource.ThatCanCreateFactoidsInOneStage, DataSource.ThatRequiresUserCitation, DataSource.ThatCanCreateFactoidsUsingALayout, DataSource.ThatCanBeTagged, DataSource.ThatRequiresAuthenticationCredentials
{
  //TODO: save any failed inserts (SQL or JSONException) for analysis and offer to resubmit one or all
  //TODO: cancel if user credentials fail three times
  //TODO: records rejected by MySQL should be set aside; records that appear valid should be allowed through
  
  @Override
  public void write() throws IOException
  {
    //use an update statement
    //TODO: do a batch update instead
        
    for (String edit : accumulatedEditsAsSQL)
    {
      try
      {
        // Statements run in list order. The first failure leaves the loop and is rethrown as an
        // IOException, and the remaining edits stay queued.
        Statement stmt = db.createStatement();
        stmt.executeUpdate(edit);
      }
      catch (SQLException ex)
      {
        throw new IOException(ex);
      }
    }
    
    // The list is cleared only after every statement has succeeded.
    accumulatedEditsAsSQL.clear();
  }
  
  private transient ArrayList<String> accumulatedEditsAsSQL = new ArrayList<>();
  private transient boolean hasUnsavedChanges = false;
  
  @Override
  public boolean hasUnsavedChanges()
  {
    return hasUnsavedChanges;
  }
  
  private transient Connection db = null;
  private transient ArrayList<String> tables = new ArrayList<>();
  private transient String currentTableName = null;
  private transient ResultSet currentTableResultSet = null;
  private transient Object[][] currentTableData = null;
  private transient int currentTableRowCount = 0;
  
  @Override
  public TableModel toTable() throws IOException
  {
    try
    {
      // The first call connects, lists the tables and picks the first one as current. This needs
      // at least one table, or get(0) throws IndexOutOfBoundsException.
      if (db == null || tables.isEmpty())
      {
        authenticate();  //throws AuthenticationException
        
        DatabaseMetaData metaData = db.getMetaData();
        // This is checked up front because the updatable statement below needs scroll-sensitive
        // result sets to reposition rows in setValueAt.
        if (!metaData.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE))
          throw new DataSource.AuthenticationException("Database does not support .");
        
        String[] types = {"TABLE"};
        // "%" matches every table name, and null catalog and schema leave those unrestricted. Each
        // name is stored as catalog.table, e.g. catalog db and table t give "db.t", or as
        // schema.table when there is no catalog.
        ResultSet tableRows = metaData.getTables(null, null, "%", types);
        while (tableRows.next())
        {
          String qualifier = tableRows.getString("TABLE_CAT") != null ? tableRows.getString("TABLE_CAT") : tableRows.getString("TABLE_SCHEM");
          tables.add(qualifier == null ? tableRows.getString("TABLE_NAME") : qualifier + "." + tableRows.getString("TABLE_NAME"));
        }
        
        currentTableName = tables.get(0);
      }
      
      // Rows are reloaded only when the cache is empty. currentTable(String) empties it when the
      // table changes.
      if (currentTableResultSet == null || currentTableData == null)
      {
        //load the first rows of the table into memory
    
        //TODO: configurable approach
        //Typically, for most use cases you will want a table as its initial version.
        
        //Unlike a CSV, JSON, or XML file, we don't want to load the whole table in case it is enormous.
        //This is especially true when filtering can be done before processing the table.
        int limit = 100;
        
        //TODO: add a dependency on JSqlParser package to parse the query as an SQL Statement, then openText the SQLSelect and add either an offset and limit or just a limit to the table
        
        Statement stmt = db.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);  //must be TYPE_SCROLL_SENSITIVE to modify the table
        // With the default query this reads e.g. "SELECT * FROM db.t LIMIT 100".
        currentTableResultSet = stmt.executeQuery(query() + " FROM " + currentTableName + " LIMIT " + limit);  //TODO: enable multiple pages rather than limiting to just the first 100 rows
        
        int columnCount = currentTableResultSet.getMetaData().getColumnCount();
        // The array has limit+20 rows, 120 for a limit of 100. Rows past the fetched count stay
        // null and show as blank, so getRowCount is always 120.
        currentTableData = new Object[limit+20][columnCount];
        
        int row = 0;
        while (currentTableResultSet.next())
        {
          for (int col = 0; col < columnCount; col++)
            currentTableData[row][col] = currentTableResultSet.getObject(col+1);
          
          row++;
        }
        currentTableRowCount = row;
        
        //the remaining 20 rows stay empty
      }
      
      return new AbstractTableModel()
      {
        // If the metadata fails, the name falls back to spreadsheet letters: column 0 gives "A"
        // and 25 gives "Z". From 26 on it is the plain number.
        public String getColumnName(int col)
        {
          try
          { return currentTableResultSet.getMetaData().getColumnName(col + 1); }
          catch (SQLException e)
          { return col < 0 || col >= 26 ? String.valueOf(col) : String.valueOf((char) (col + 'A')); }
        }
        
        public Class<?> getColumnClass(int columnIndex)
        { return String.class; }
        
        public int getRowCount()
        { return currentTableData.length; }
        
        // Row 0 always exists because the array has at least 20 rows.
        public int getColumnCount()
        { return currentTableData[0].length; }
        
        public Object getValueAt(int row, int col)
        {
          Object cell = currentTableData[row][col];
          
          if (cell == null)
            return "";
          
          // Tags are applied on every read and never stored in currentTableData.
          if (cell instanceof String)  //apply tags only to strings
          {
            String celltext = cell.toString();
            for (Tag tag : tags().values())
              celltext = tag.apply(celltext);

            return celltext;
          }
          else
            return cell;
        }
        
        public boolean isCellEditable(int row, int col)
        { return row < currentTableRowCount; }  //TODO: can any column not be edited?
        
        // The edit is written to the database row immediately by updateRow. The in-memory copy
        // changes only after that succeeds.
        public void setValueAt(Object aValue, int row, int col)
        {        
          try
          {
            //ResultSet rows are 1-based
            currentTableResultSet.absolute(row+1);
            currentTableResultSet.updateString(col+1, aValue.toString());
            currentTableResultSet.updateRow();

            currentTableData[row][col] = aValue;
          }
          catch (SQLException ex)
          { ex.printStackTrace(); throw new IllegalArgumentException(ex); }
          
          // This is reached only when the database update did not throw.
          hasUnsavedChanges = true;
          
          fireTableCellUpdated(row, col);
        }
      };
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      // Only the message is carried into the IOException.
      throw new IOException(e.getMessage());
    }
  }
  
  @Override
  public ParsePublisher.FactoidPublisher toFactoids() throws IOException
  {
    //TODO: toFactoids should include spatiotemporal links
    
    //allow the worm to pick layout and then access file as normal
    Objects.requireNonNull(layout(), "UI must inject a layout.");
    Objects.requireNonNull(cite(), "UI must inject a citation.");
    
    return new ParsePublisher.FactoidPublisher(parser ->
    {
      parser.meta.cite(cite());
      
      // Every array row is submitted, including the blank padding rows, where null cells become
      // Optional.empty(). Cancellation is checked before each row.
      for (int row = 0; row < currentTableData.length; row++)
      {
        if (parser.isCancelled() || parser.isClosed()) return;
        
        int rowFinal = row;
        // The cast relies on the layout using Column positions, the only kind recordpositions()
        // offers.
        parser.submit(DataParser.toFactoids((RecordPosition position) -> Optional.ofNullable(currentTableData[rowFinal][((RecordPosition.Column) position).index]).map(value -> value.toString()), layout(), parser));
      }
    });
  }
  
  /*
   * toLayer publishes a feature for each cross-referenced tag and, when the layout maps a location,
   * the features found in each loaded table row.
   */
  
  @Override
  public Layer toLayer() throws IOException, JSONException, DataSource.MissingDataException
  {
    // A layer needs either tags or a layout that can map a location.
    if ((tags == null || tags.isEmpty()) && (layout == null || !layout.canMapALocation()))
      throw new DataSource.MissingDataException("Geographic layer requires a data layout that maps location data in the data source.");
    
    return new GeoVectorLayer(this, new ParsePublisher.FeaturePublisher(parser ->
    {
      // Every CrossReference tag becomes a feature at its coordinate.
      Objects.requireNonNullElse(tags, Map.of()).values().stream()
        .filter(tag -> tag instanceof CrossReference).map(tag -> (CrossReference) tag)
        .map(ref -> new Feature(ref.word, ref.coord))
        .forEach(feature -> parser.submit(Stream.of(feature)));
      
      if (!(layout == null || !layout.canMapALocation()))
      {
        // Without a citation, features are cited as "General Knowledge".
        parser.meta.cite(Objects.requireNonNullElse(cite(), Citation.lookup("General Knowledge")));
        
        for (int row = 0; row < currentTableData.length; row++)
        {
          if (parser.isCancelled()) return;
          
          int rowFinal = row;
          parser.submit(DataParser.toFeatures((RecordPosition position) -> Optional.ofNullable(currentTableData[rowFinal][((RecordPosition.Column) position).index]).map(o -> o.toString()), layout(), parser));
        }
      }
    }));
  }
  
  @Override
  public void addRow(int rowabove)
  { }

  @Override
  public int addColumn(int column2left, String headertext)
  {
    return -1;  //TODO: figure this out
  }
  
  @Override
  public Optional<Integer> columnWidth(int col)
  {
    JsonObject cols = metadata().getJsonObject("columns");
    if (cols == null)
      return Optional.empty();
    
    // Widths are keyed by column index as text, e.g. {"columns": {"2": 150}}. A missing or
    // negative width gives empty.
    int i = cols.getInt(Integer.toString(col), -1);
    return i < 0 ? Optional.empty() : Optional.ofNullable(i);
  }
  
  @Override
  public void columnWidth(int col, int width)
  {
    JsonObjectBuilder columnsBuilder = metadata().containsKey("columns") ? Json.createObjectBuilder(metadata().getJsonObject("columns")) : Json.createObjectBuilder();
    
    columnsBuilder.add(Integer.toString(col), width);
    // JsonObject is immutable, so the whole metadata object is rebuilt with the new columns entry.
    metadata(Json.createObjectBuilder(metadata()).add("columns", columnsBuilder).build());
  }
  
  @Override
  public Stream<String> tokens() throws IOException
  {
    TableModel rawtable = toTable();
    
    ArrayList<String> words = new ArrayList<>();
    
    for (int row = 0; row < rawtable.getRowCount(); row++)
      for (int col = 0; col < rawtable.getColumnCount(); col++)
        ParseUtilities.parseWords(rawtable.getValueAt(row, col).toString()).forEach(s -> words.add(s));

    return words.stream();
  }

  private transient HashMap<String, Tag> tags = new HashMap<>();
  
  @Override
  public HashMap<String, Tag> tags()
  { return tags; }
  
  @Override
  public void clearTags()
  { tags = new HashMap<>(); }
  
  @Override
  public void applyTags(HashMap<String, Tag> tags) throws IOException
  { this.tags = tags; }
  
  private transient Citation cite = null;
  
  @Override
  public void cite(Citation cite)
  { this.cite = cite; }
  
  /**
   * Without a citation of its own, this falls back to the superclass citation.
   */
  @Override
  public Citation cite()
  { return cite != null ? cite : super.cite(); }
  
  private transient DataLayout layout = null;
  
  @Override
  public final void layout(DataLayout layout)
  { this.layout = layout; }
  
  @Override
  public DataLayout layout()
  { return layout; }
  
  @Override
  public List<Class<? extends RecordPosition>> recordpositions()
  { return List.of(RecordPosition.Column.class); }
  
  public SQL(Source source)
  { super(source); }
  
  @Override
  public List<String> tables()
  {
    return tables;
  }
  
  @Override
  public String currentTable()
  {
    return currentTableName;
  }
  
  @Override
  public void currentTable(String tablename)
  {
    // Selecting the same table keeps the cached rows. A different table drops them so the next
    // toTable reloads.
    if (currentTableName == null || !currentTableName.equals(tablename))
    {
      currentTableName = tablename;
      currentTableResultSet = null; //FIXME: why is this necessary? try not doing this. if row selections show up, then why? but if table editor could simply replace the table model, then why?
      currentTableData = null;
    }
  }
  
  @Override
  public String query()
  {
    //only navigable SELECT queries can be edited. Aggregation queries are read-only.
    
    return "SELECT *";
  }
  
  @Override
  public void query(String query)
  {
    //try to execute this statement in place of the default table query
    //otherwise, throw an error and allow it to be corrected
  }
  
  ////AUTHENTICATION METHODS //////////////////////////////////////////
  
  @Override
  public final boolean isAuthenticated()
  { return db != null; }
  
  @Override
  public final void authenticate() throws DataSource.AuthenticationException
  {
    try
    {
      // Once connected, this returns without opening a second connection.
      if (db != null)  //to prevent authentication if called when UI shows a spurious authentication pane
        return;
      
      if (userid() == null || password() == null)
        throw new DataSource.AuthenticationException("Database requires a userid and password.");
      
      // The password array is turned into a String because DriverManager takes a String.
      db = DriverManager.getConnection(connectionURL(), userid(), new String(password()));
    }
    catch (SQLException | IOException ex)
    {
      throw new DataSource.AuthenticationException(ex);
    }
  }
  
  @Override
  public final void authenticate(Runnable callback) throws DataSource.AuthenticationException
  {
    authenticate();
    // The callback runs only once a connection exists. A failed attempt throws before reaching
    // here.
    if (isAuthenticated())
      callback.run();
  }
  
  private transient String userid = null;
  
  @Override
  public void userid(String userid)
  { this.userid = userid; }
  
  @Override
  public String userid()
  { return userid; }
  
  private transient char[] password = null;
  
  @Override
  public void password(char[] password)
  { this.password = password; }
  
  @Override
  public char[] password()
  { return password; }
  
  public String connectionURL()
  {
    String connectionURL = source().toString();
    
    //TODO: break out this sslMode="REQUIRED" stuff into a DataSourceWithAuthentication interface
    if (!connectionURL.contains("localhost") && !connectionURL.contains("requireSSL"))
    {
      if (connectionURL.contains("?"))
        //there is already a parameter list delimiter
        connectionURL += "&requireSSL=true";
      else
        //there are no params yet, so start the parameter list
        connectionURL += "?requireSSL=true";
    }
    
    return connectionURL;
  }
}
