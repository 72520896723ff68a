/*
 * Exposes an online spreadsheet, read through the Google Sheets API, as a read-only table data
 * source that can be tagged, laid out, cited, mapped and turned into factoids. authenticate()
 * builds the API client once, and parse() uses it to load the tab titles and then the cells of the
 * current tab into a cached row list. toTable(), tokens(), toFactoids() and currentTable(String)
 * all go through parse(), so the first of them triggers network access and OAuth authorization.
 * Tags, layout, citation and the cached cells are transient instance state shared by these
 * methods. Column widths are the only values kept in persisted metadata.
 */
package org.cymetix.manager.resource.type;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.GridProperties;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.json.JSONException;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.LocalCache;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.editor.DataSourceMetaDataPersistence;
import org.cymetix.manager.resource.editor.TableEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.ParseUtilities;

/**
 * Edits are ignored, so every table view is read-only; the file extension annotation only
 * registers the type with the data source framework.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_sheet_icon.svg")
@DataSource.FileExtension(extension="xls", description="Google Sheet")
@DataSource.Editor(TableEditor.class)
public class GoogleSheets
extends BasicFileWithALayoutSource
implements DataSource.ThatHasATable,
		   DataSource.ThatCanCreateALayer,
		   DataSource.ThatCanCreateFactoidsInOneStage,
		   DataSource.ThatRequiresUserCitation,
		   DataSource.ThatCanCreateFactoidsUsingALayout,
		   DataSource.ThatCanBeTagged,
		   DataSource.ThatRequiresAuthentication {
	
	/**
	 * Sent to the API as the client application name for every request made by the service.
	 */
	private static final String APPLICATION_NAME = "Running Reality";
    /**
     * OAuth client secrets in installed-application JSON form, parsed by getCredentials().
     */
    private static final String CREDENTIALS = "{\"installed\":{\"client_id\":\"YOUR_CLIENT_ID.apps.googleusercontent.com\",\"project_id\":\"YOUR_PROJECT_ID\",\"auth_uri\":\"https://accounts.google.com/o/oauth2/auth\",\"token_uri\":\"https://oauth2.googleapis.com/token\",\"auth_provider_x509_cert_url\":\"https://www.googleapis.com/oauth2/v1/certs\",\"client_secret\":\"YOUR_CLIENT_SECRET\",\"redirect_uris\":[\"https://oauth.example/app/oauth.jsp\"]}}";
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    /**
     * A single read-only spreadsheet scope, so the stored token cannot write to any sheet.
     */
    private static final List<String> SCOPES = Collections.singletonList("https://www.googleapis.com/auth/spreadsheets.readonly");
    
    /**
     * Tab titles in spreadsheet order, filled once by parse(); currenttab indexes into this list
     * and into the API's sheet list.
     */
    private final transient ArrayList<String> tabs = new ArrayList<String>();
    /**
     * Cached cells of the current tab, one list per row; null means parse() must fetch again.
     */
    private transient List<List<Object>> values = null;
    private transient int currenttab = 0;
    /**
     * API client built by authenticate(); non-null is what isAuthenticated() tests.
     */
    private transient Sheets service = null;
    private transient boolean hasUnsavedChanges = false;
    
    public GoogleSheets(Source s) {
    	super(s);
    	
    	name("Google Sheet");	    	
    }
	    
    /**
     * Returns at once when cells are cached, so callers that need fresh cells must null out values
     * first, as currentTable(String) does.
     */
    private void parse() throws IOException {
    	try {
    		if(values != null) return;
    		
    		String spreadsheetId = spreadsheetID();
    		authenticate();
    		
    		//get tab names
    		if(tabs.isEmpty()) {
    			// Runs only while tabs is empty, so titles are fetched once per instance even when
    			// the tab changes.
    			service.spreadsheets().get(spreadsheetId).execute().getSheets().stream().map(sheet -> sheet.getProperties().getTitle()).forEach(sheetname -> tabs.add(sheetname));
    		}
    		
    		//get cells
    		GridProperties sheetextent = service.spreadsheets().get(spreadsheetId).execute().getSheets().get(currenttab).getProperties().getGridProperties();
    		// Turns the tab's column count into the right edge letter of the A1 range; for
    		// example, a count of 30 gives "A" plus char 30-26+65 = 'E', so "AE", and counts of 78
    		// or more use "BZ".
    		String rightMostColumn = sheetextent.getColumnCount() < 0 ? "" :
				    		    	 sheetextent.getColumnCount() < 26 ? String.valueOf((char)(sheetextent.getColumnCount()-0+65)) :
				    		    	 sheetextent.getColumnCount() < 52 ? "A"+String.valueOf((char)(sheetextent.getColumnCount()-26+65)) :
				    		    	 sheetextent.getColumnCount() < 78 ? "B"+String.valueOf((char)(sheetextent.getColumnCount()-52+65)) :
				    		    	 "BZ";
    		// The range covers whole columns from A to that edge on the current tab, e.g.
    		// "Sheet1!A:AE".
    		String range = tabs.get(currenttab)+"!A:"+rightMostColumn;
            values = service.spreadsheets().values().get(spreadsheetId, range).execute().getValues();
    	} catch(IOException ex) {
    		ex.printStackTrace();
    		// Logs the failure and rethrows it wrapped, so callers still see the IOException.
    		throw new IOException(ex);
    	}
        return;
    }

	@Override
	public void write() throws IOException {
		//read only
	}
	
	@Override
	public boolean hasUnsavedChanges() {
		return hasUnsavedChanges;
	}

	/**
	 * Each call returns a fresh view over the shared values list, so a later tab switch changes
	 * what an existing model shows.
	 */
	@Override
	public TableModel toTable() throws IOException {
		parse();
		
		return new AbstractTableModel() {
			@Override
			public String getColumnName(int col) {
				// Zero-based index to letters: 0 gives "A", 27 gives "A" plus 'B' = "AB", 52 gives
				// "BA"; 78 and above all read "BZ".
				return col < 0 ? "" :
					   col < 26 ? String.valueOf((char)(col-0+65)) :
					   col < 52 ? "A"+String.valueOf((char)(col-26+65)) :
					   col < 78 ? "B"+String.valueOf((char)(col-52+65)) :
					   "BZ";
			}

			@Override
			public Class<?> getColumnClass(int row) { return String.class;}

			@Override
			public int getRowCount() { return values.size(); }

			@Override
			public int getColumnCount() {
				// Width is taken from the first row only; shorter rows are padded by getValueAt,
				// and longer rows' extra cells are not shown.
				return values.get(0).size();
			}
			
			@Override
			public Object getValueAt(int row, int col) {
				// The API leaves trailing empty cells out of a row, so missing cells read as an
				// empty string.
				if(values.get(row).size() <= col) return "";
				
				Object valueAsObject = values.get(row).get(col);
				
				// Only string cells pass through tags, each tag getting the previous tag's output;
				// tags() is a HashMap, so the order tags run in is not fixed.
				if(valueAsObject instanceof String valueAsString &&
				   !tags().isEmpty()) {
					for(Tag tag : tags().values()) {
						valueAsString = tag.apply(valueAsString);
					}
					return valueAsString;
				}
				
				return valueAsObject;
			}
			
			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
			
			@Override
			public void setValueAt(Object aValue, int row, int col) {
				//source is read only
			}
		};
	}

	@Override
	public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
		// Both checks run before parse(), so a missing layout or citation fails without any
		// network access.
		Objects.requireNonNull(layout(), "UI must inject a layout.");
		Objects.requireNonNull(cite(), "UI must inject a citation.");
		parse();
		// The supplied hook sets the citation on each parser's metadata, using the citation as
		// resolved when the hook runs.
		return new ParsePublisher.FactoidPublisher(parser -> parser.meta.cite(cite()));
	}

	@Override
	public void addRow(int rowabove) {}

	@Override
	public int addColumn(int column2left, String headertext) {
		return -1;
	}
	
	@Override
	public Optional<Integer> columnWidth(int col) {
		// Widths live in metadata under "columns", keyed by the column index as a string, e.g.
		// {"3":120}.
		JsonObject cols = metadata().getJsonObject("columns");
		if(cols == null) return Optional.empty();
		int i = cols.getInt(Integer.toString(col), -1);
		// A missing key yields -1 and so an empty result, the same as a stored negative width.
		return i < 0 ? Optional.empty() : Optional.ofNullable(i);
	}

	@Override
	public void columnWidth(int col, int width) {
		// Copies any existing column widths so that adding one keeps the rest.
		JsonObjectBuilder json_cols = metadata().containsKey("columns") ?
									  Json.createObjectBuilder(metadata().getJsonObject("columns")) :
									  Json.createObjectBuilder();
		json_cols.add(Integer.toString(col), width);						  
		// Metadata is rebuilt with "columns" replaced by the merged object, since the JSON objects
		// themselves are not changed in place.
		metadata(Json.createObjectBuilder(metadata())
						.add("columns", json_cols)
						.build());
	}
	
	@Override
	public Stream<String> tokens() throws IOException {
		// Goes through the table model, so tokens are taken after tags have been applied and short
		// rows add empty strings.
		TableModel rawtable = toTable();
		
		ArrayList<String> words = new ArrayList<String>();
		for(int row = 0; row < rawtable.getRowCount(); row++) {
			for(int col = 0; col < rawtable.getColumnCount(); col++) {
				ParseUtilities.parseWords(rawtable.getValueAt(row, col).toString())
					.forEach(s -> words.add(s));
			}
		}
		
		return words.stream();
	}

	private transient HashMap<String,Tag> tags = new HashMap<>();
	
	@Override
	public HashMap<String,Tag> tags() { return tags; }
	
	@Override
	public void clearTags() { tags = new HashMap<>(); }
	
	@Override
	public void applyTags(HashMap<String,Tag> tags) throws IOException {
		// Keeps the caller's map itself, so later changes the caller makes to it show up in the
		// table.
		this.tags = tags;
	}
	
	@Override
	public Layer toLayer() throws IOException, JSONException, DataSource.MissingDataException {
		// Fails only when there are no tags at all; tags that are not cross-references are
		// filtered out, which can leave the layer with no features.
		if(tags.isEmpty()) throw new DataSource.MissingDataException("No cross references to show in a map layer.");
		
		// The supplier reads tags each time it is called, so the layer follows tags applied later.
		return new GeoVectorLayer(this,
								  () -> tags.values().stream()
								  			 .filter(tag -> (tag instanceof CrossReference))
								  			 .map(tag -> (CrossReference) tag)
								  			 .map(ref -> new Feature(ref.word, ref.coord)));
	}

	private transient Citation cite = null;
	@Override
	public void cite(Citation cite) { this.cite = cite; }
	@Override
	public Citation cite() { return cite != null ? cite : super.cite(); }

	private transient DataLayout layout = null;	
	@Override
	public final void layout(DataLayout layout) { this.layout = layout; }
	@Override
	public DataLayout layout() { return layout; }
	
	@Override
	public List<Class<? extends RecordPosition>> recordpositions() { return List.of(RecordPosition.Column.class); }

	@Override
	public List<String> tables() {
		// Empty until the first parse(), and it returns the live list rather than a copy.
		return tabs;
	}
	
	@Override
	public String currentTable() {	
		return tabs.get(currenttab);
	}

	@Override
	public void currentTable(String tablename) {		
		try {
			// An unknown name gives -1 from indexOf, which Math.max turns into the first tab.
			currenttab = Math.max(0, tabs.indexOf(tablename));
			// Clearing the cache is what makes parse() fetch the new tab instead of returning
			// early.
			values = null;
			parse();
		} catch(IOException ex) {
			// Failures are only logged, leaving currenttab set with no cells loaded.
			ex.printStackTrace();
		}
	}
	
	@Override
	public String query() { return ""; }
	
	@Override
	public void query(String query) {}
	
	@Override
	public final boolean isAuthenticated() {
		return service != null;
	}

	@Override
	public final void authenticate() throws DataSource.AuthenticationException {
		try {
			// Repeat calls are no-ops once the client exists.
			if(service != null) return;
			
			String spreadsheetId = spreadsheetID();
						
			// Build a new authorized API client service.
	        final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
	        service = new Sheets.Builder(HTTP_TRANSPORT, JSON_FACTORY, getCredentials(HTTP_TRANSPORT))
	                .setApplicationName(APPLICATION_NAME)
	                .build();
	        
	        //prettify name with the spreadsheet title
	        if(name().equals("Google Sheet") || name().equals("edit")) {
		        try {
		        	name(service.spreadsheets().get(spreadsheetId).execute().getProperties().getTitle());
		        	// Saves the new title at once so it stays after a restart.
		        	DataSourceMetaDataPersistence.saveMetaData(this);
		        } catch(IOException ex) {
		        	ex.printStackTrace();
		        	// A failed title lookup restores the default name but leaves the service
		        	// built, so authentication still succeeds.
		        	name("Google Sheet");
		        }
	        }
	        
            return;
		} catch (IOException | GeneralSecurityException ex) {
			throw new DataSource.AuthenticationException(ex);
		}
	}

	@Override
	public final void authenticate(Runnable callback) throws DataSource.AuthenticationException {
		//(on first time user needs to authorize app in web browser)
		authenticate();
		// The checks run at about 5, 15 and 35 seconds after the first attempt; if none finds the
		// service, the callback never runs, and it also never runs when authenticate() throws.
		if(isAuthenticated()) {
			callback.run();
		} else {
			//check again after 5 seconds
			CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS).execute(() -> {
				if(isAuthenticated()) callback.run();
				else {
					//check again after 10 more seconds
					CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(() -> {
						if(isAuthenticated()) callback.run();
						else {
							//check one last time after 20 more seconds
							CompletableFuture.delayedExecutor(20, TimeUnit.SECONDS).execute(() -> {
								if(isAuthenticated()) callback.run();
							});
						}
					});
				}
			});
		}
	}
	
	private String spreadsheetID() {
		// Strips the URL prefix and "/edit", cuts any "#" fragment, then drops everything up to
		// the first "/": "d/KEY/edit#gid=0" becomes "d/KEY#gid=0", then "d/KEY", then "KEY".
		String spreadsheetId = source().toString().replace("https://docs.google.com/spreadsheets/", "")
							   					  .replace("/edit", "");
		if(spreadsheetId.contains("#")) spreadsheetId = spreadsheetId.substring(0, spreadsheetId.indexOf('#'));
		spreadsheetId = spreadsheetId.substring(spreadsheetId.indexOf("/")+1);
		
		return spreadsheetId;
	}
	
	private static Credential getCredentials(NetHttpTransport HTTP_TRANSPORT) throws IOException {
		GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new StringReader(CREDENTIALS));
	    GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
	            HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, SCOPES)
	            .setDataStoreFactory(new FileDataStoreFactory(LocalCache.getCredentialsDirectory()))
	            .setAccessType("offline")
	            .build();
	    // The browser redirect is received on local port 8888, so authorization fails if that port
	    // is in use.
	    LocalServerReceiver receiver = new LocalServerReceiver.Builder()
	            .setPort(8888)
	            .build();
	    // "user" is the key the stored credential is saved and looked up under.
	    return new AuthorizationCodeInstalledApp(flow, receiver).authorize("user");
	}
}
