package org.cymetix.kernal.io.operation;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.cymetix.kernal.io.Source;

/**
 * A reader for properly formed comma separated value (CSV) files where
 * any fields containing commas are surrounded by quotes. File may be
 * read as either an array of doubles or an array of Strings.
 *
 */
public class CSVFileReader  {

    /**
     * Set by open() and read only on the first load; open() does not clear the loaded flag, so
     * later calls reuse the cached rows.
     */
    private Source source = null;
    private boolean loaded = false;

    /**
     * Holds only non-blank rows, so maxRows equals its size after one load and maxColumns is the
     * widest row's field count.
     */
    private ArrayList<String[]> inputBuffer = new ArrayList<String[]>();
    private int maxColumns = 0;
    private int maxRows = 0;

    /**
     * Instantiates a new CSV reader.
     */
    public CSVFileReader() { }
    
    /**
     * Instantiates and opens a new CSV reader.
     *
     * @param csvFile Source
     * @throws IOException IOException
     */
	public CSVFileReader(Source csvFile) throws IOException { open(csvFile); }
    
    /**
     * Opens a new data file for reading. This operation succeeds even if
     * the file does not exist until it is actually read for data.
     *
     * @param csvFile The CSV file to open
     * @throws IOException IOException
     */
    public void open(Source csvFile) throws IOException {
        try {
        	source = csvFile;
        } catch (Exception e) {
        	e.printStackTrace();
            throw new IOException();
        }
    }

    /**
     * Closes the currently open data file.
     *
     * @throws IOException IOException
     */
    public void close() throws IOException { }
    
    /**
     * Reads the entire CSV file as an array of {@link String}s in order of left to right, top to bottom.
     * Quotes are stripped from the resulting strings.
     * 
     * @return The data as a 2D array of {@link String}s: [y][x]
     * @throws IOException If there is a problem reading or parsing the CSV file.
     */
    public String[][] readArrayOfStrings() throws IOException {
    	//Load the data if not cached already
    	loadData();
    	//Construct the final array
    	String[][] output = new String[maxRows][maxColumns];
    	//Parse it quick
    	for(int row = 0; row < maxRows; row++) {
    		String[] rowData = inputBuffer.get(row);
    		// Rows narrower than maxColumns leave their trailing cells unset: null here. For
    		// example, row "a,b" with maxColumns 3 gives output[row][2] == null.
    		for(int column = 0; column < rowData.length; column++) {
				//Trim off the quotes at each end
    			int insetL = 0;
    			int insetR = 0;
    			// At most one quote is trimmed from each end and inner quotes are kept. For
    			// example, "a,b" in quotes becomes a,b, and ""x"" becomes "x".
    			if(rowData[column].startsWith("\"")) {
    				insetL = 1;
    			}
    			if(rowData[column].endsWith("\"")) {
    				insetR = 1;
    			}
				//Store the field data in the output array
    			output[row][column] = rowData[column].substring(insetL,rowData[column].length()-insetR);
    		}
    	}
    	return output;
    }
    
    /**
     * Reads the entire CSV file as an array of doubles in order of left to right, top to bottom.
     * Quotes are stripped from the resulting doubles.
     * 
     * @return The data as a 2D array of doubles: [y][x]
     * @throws IOException If there is a problem reading or parsing the CSV file.
     */
    public double[][] readArrayOfDoubles() throws IOException {
    	//Load the data if not cached already
    	loadData();
    	//Construct the final array
    	double[][] output = new double[maxRows][maxColumns];
    	//Parse it quick
    	for(int row = 0; row < maxRows; row++) {
    		String[] rowData = inputBuffer.get(row);
    		// Cells past a short row's length stay 0.0, while unparseable fields in range become
    		// NaN.
    		for(int column = 0; column < rowData.length; column++) {
    			try {
					//Trim off the quotes at each end
	    			int insetL = 0;
	    			int insetR = 0;
	    			if(rowData[column].startsWith("\"")) {
	    				insetL = 1;
	    			}
	    			if(rowData[column].endsWith("\"")) {
	    				insetR = 1;
	    			}
					//Store the field data in the output array
	    			String s = rowData[column].substring(insetL,rowData[column].length()-insetR);
	    			output[row][column] = Double.parseDouble(s);
	    		} catch (NumberFormatException nfe) {
	    			// Empty fields and text both end up as NaN, so the two cannot be told apart in
	    			// the result.
	    			output[row][column] = Double.NaN;
	    		}
    		}
    	}
    	return output;
    }
    
    /**
     * Reads the opened CSV file and parses it. The result is cached in an ArrayList of String[] rows.
     * 
     * @throws IOException IOException
     */
    private void loadData() throws IOException {
    	//Bail out if we already have it loaded
    	if(loaded) {
    		return;
    	}
    	
    	//Clear the work variables and reading buffers
    	inputBuffer.clear();
    	String fullRow;
    	String[] rowData;
    	BufferedReader inputStream = null;
    	try {
    		// InputStreamReader without a charset decodes with the platform default encoding.
    		inputStream = new BufferedReader(new InputStreamReader(source.toInputStream()));
    		while((fullRow = inputStream.readLine()) != null) {
    			//The current row has been read in, now we tokenize it
    			rowData = split(fullRow);
    			//Make sure the row has some data in it
    			if(isRowBlank(rowData)) {
    				// Skipped rows are not counted in maxRows. A line of only commas, such as
    				// ",,", splits into empty fields and is skipped too.
    				continue;
    			}
    			//Send the row to the buffer
    			inputBuffer.add(rowData);
    			maxColumns = Math.max(rowData.length, maxColumns);
    			maxRows++;
    		}
    		
    	} catch (FileNotFoundException fnfe) {
    		// FileNotFoundException is a subclass of IOException, so it must be caught first or
    		// this clause would be unreachable.
    		throw new IOException("Could not open input file: "+source);
    	} catch (IOException ioe) {
    		throw new IOException("Could not process city data.");
    	} finally {
    		try {
    			if(inputStream != null){
    				inputStream.close();
    			}
    		} catch (IOException ioe) {
    			throw new IOException("Could not close input file: "+source);
    		}
    	}
    	// Reached only when the whole source was read and closed without an exception.
    	loaded = true;
    }
    
    /**
     * Returns true for null, an empty array, or all-empty fields. A field holding only spaces
     * counts as data.
     */
    private boolean isRowBlank(String[] rowData) {
    	if(rowData == null || rowData.length == 0) {
    		return true;
    	}
    	for(int i = 0; i < rowData.length; i++) {
    		if(rowData[i] != null && rowData[i].length() > 0) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Splits a line in a csv file into an array of data fields.
     * Commas inside quotes do not split fields.
     */
    private String[] split(String original) {
        ArrayList<String> result = new ArrayList<String>();
        StringBuilder accumulator = new StringBuilder();
        char c;
        boolean insideQuotes = false;
        for (int i = 0; i < original.length(); i++) {
        	c = original.charAt(i);
            // The quote character is kept in the field and only toggles state, so a doubled quote
            // inside a quoted field leaves the state unchanged.
            if (c == '\"') {
                insideQuotes = !insideQuotes;
            }
            if (c == ',' && !insideQuotes) {
                result.add(accumulator.toString());
                accumulator = new StringBuilder();
            } else {
                accumulator.append(c);
            }
        }
        // The last field is always added, so "" yields one empty field and "a,b," yields "a", "b",
        // "".
        result.add(accumulator.toString());
        return result.toArray(new String[result.size()]);
    }

}
