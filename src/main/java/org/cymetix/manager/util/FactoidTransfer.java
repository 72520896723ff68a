package org.cymetix.manager.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.data.Factoid;

/**
 * General-purpose class for Factoid transfer capabilities. This enables
 * Factoid movement into the clipboard, during drag-and-drop operations,
 * or through any other use cases involving Transferable implementations.
 * 
 */
public class FactoidTransfer implements Transferable
{
    /**
     * Custom MIME types with Factoid as the representation class; DataFlavor equality compares the
     * MIME type and the representation class.
     */
    public static final DataFlavor FactoidDataFlavor 
            = new DataFlavor(Factoid.class, "x-Factoid/factoid");
    public static final DataFlavor FactoidTextDataFlavor 
            = new DataFlavor(Factoid.class, "x-Factoid/txt");
    public static final DataFlavor FactoidXMLDataFlavor 
            = new DataFlavor(Factoid.class, "x-Factoid/xml");
    public static final DataFlavor FactoidListDataFlavor
            = new DataFlavor(java.util.List.class, "x-Factoid-List/factoid");
    
    private final List<Factoid> factoids;
    
    /**
     * Constructor.
     * 
     * @param factoid Factoid to be transferred.
     */
    public FactoidTransfer(Factoid factoid)
    {
        // List.of rejects a null factoid, so this constructor throws on null.
        this.factoids = List.of(factoid);
    }
    
    /**
     * Constructor.
     * 
     * @param factoids Factoids to be transferred.
     */
    public FactoidTransfer(List<Factoid> factoids)
    {
        // Copied, so later changes to the caller's list do not alter what is transferred.
        this.factoids = new ArrayList<>(factoids);
    }
    
    /**
     * Returns an array of the data flavors in which this Information container can provide the transfer data.
     * 
     * @return An array of DataFlavor objects indicating the flavors the data can be provided in.
     */
    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        // A fresh array is built on each call, so callers cannot change the supported set.
        return new DataFlavor[]
        {
            DataFlavor.stringFlavor,
            FactoidDataFlavor,
            FactoidTextDataFlavor,
            FactoidXMLDataFlavor,
            FactoidListDataFlavor
        };
    }
    
    /**
     * Returns whether or not the specified data flavor is supported for this obj.
     * 
     * @param flavor A DataFlavor value indicating the requested flavor.
     * @return True if this Transferable supports the specified DataFlavor; otherwise false.
     */
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        for(DataFlavor df : getTransferDataFlavors())
        {
            if(df.equals(flavor))
                return true;
        }
        return false;
    }
    
    /**
     * Returns an object which represents the data to be transferred. The class of the object returned is defined by the representation class of the flavor.
     * 
     * @param flavor A DataFlavor value specifying the data format requested.
     * @return A value representing the data to be transferred.
     * @throws UnsupportedFlavorException Indicates data is not in a supported DataFlavor.
     * @throws IOException Indicates data is no longer available in the requested flavor.
     */
    @Override
    public Object getTransferData(DataFlavor flavor) 
            throws UnsupportedFlavorException, IOException
    {
        if(flavor.equals(FactoidDataFlavor))
        {
            // The single flavor returns only the first Factoid; an empty list gives null.
            return factoids.isEmpty() ? null : factoids.get(0);
        }
        else if(flavor.equals(FactoidListDataFlavor))
        {
            // Each request gets its own copy of the list.
            return new ArrayList<>(factoids);
        }
        else
        {
            // Every other flavor gets the text form, one Factoid element per line joined by
            // newlines; an empty list gives an empty string.
            return factoids.stream()
                    .map(f -> "<Factoid name=\"" + f.object + "\" date=\"" + f.date + "\" cite=\"" + f.citation.cite + "\"> " + f.content + " </Factoid>")
                    .reduce((a,b) -> a + "\n" + b)
                    .orElse("");
        }
    }
    
}
