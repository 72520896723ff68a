package org.cymetix.manager.util;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.object.action.CopyFactoidAction;
import org.cymetix.manager.object.action.PasteFactoidAction;

/**
 * Concrete implementation of `TransferHandler` that supports
 * `Factoid`s. This class is instantiated with method references
 * so it can support selection changes.
 * 
 */
public class FactoidTransferHandler extends TransferHandler 
{
    private final Supplier<Optional<Factoid>> selectedFactoidSupplier;
    private final Supplier<List<Factoid>> selectedFactoidsSupplier;
    private final Supplier<RRObject> objectSupplier;
    private final Supplier<Boolean> pasteSupplier;
    
    /**
     * Constructor where the host provides a method for returning the
     * selected Factoid and a method for returning the object against which
     * it should be pasted.
     * 
     * @param selectedFactoidSupplier Method that provides the selected 
     * Factoid for which drag and drop and copy transfers should be enabled.
     * @param objectSupplier Method that provides the object against 
     * which Factoids dropped into the host should be added.
     */
    public FactoidTransferHandler
    (
            Supplier<Optional<Factoid>> selectedFactoidSupplier,
            Supplier<RRObject> objectSupplier
    )
    {
        // The list is derived from the single selection, so it holds zero or one Factoid.
        this(selectedFactoidSupplier, () -> selectedFactoidSupplier.get().stream().toList(), objectSupplier, null);
    }
    
    /**
     * Constructor where the host provides a method for returning the
     * selected Factoid and a method for returning the object against which
     * it should be pasted.
     * 
     * @param selectedFactoidSupplier Method that provides the selected 
     * Factoid for which drag and drop and copy transfers should be enabled.
     * @param selectedFactoidsSupplier Method that provides the selected
     * Factoids for which drag and drop and copy transfers should be enabled.
     * @param objectSupplier Method that provides the object against 
     * which Factoids dropped into the host should be added.
     */
    public FactoidTransferHandler
    (
            Supplier<Optional<Factoid>> selectedFactoidSupplier,
            Supplier<List<Factoid>> selectedFactoidsSupplier,
            Supplier<RRObject> objectSupplier
    )
    {
        // A null paste supplier makes importData use the default PasteFactoidAction.
        this(selectedFactoidSupplier, selectedFactoidsSupplier, objectSupplier, null);
    }
    
    /**
     * Constructor where the host provides a method for returning the
     * selected Factoid, a method for returning the object against which
     * it should be pasted, and a method for performing pastes.
     * 
     * @param selectedFactoidSupplier Method that provides the selected 
     * Factoid for which drag and drop and copy transfers should be enabled.
     * @param selectedFactoidsSupplier Method that provides the selected
     * Factoids for which drag and drop and copy transfers should be enabled.
     * @param objectSupplier Method that provides the object against 
     * which Factoids dropped into the host should be added.
     * @param pasteSupplier Method that performs the paste and returns
     * whether it succeeded; `null` to use the default paste action.
     */
    public FactoidTransferHandler
    (
            Supplier<Optional<Factoid>> selectedFactoidSupplier,
            Supplier<List<Factoid>> selectedFactoidsSupplier,
            Supplier<RRObject> objectSupplier,
            Supplier<Boolean> pasteSupplier
    )
    {
        this.selectedFactoidSupplier = selectedFactoidSupplier;
        this.selectedFactoidsSupplier = selectedFactoidsSupplier;
        this.objectSupplier = objectSupplier;
        this.pasteSupplier = pasteSupplier;
    }
    
    /**
     * Returns allowed source actions for a Factoid in the UI.
     * 
     * @param c The JComponent that is being dragged.
     * @return Actions allowed; always `COPY`.
     */
    @Override
    public int getSourceActions(JComponent c)
    {
        // Only COPY is offered, so a drag never removes the Factoid from its source.
        return COPY;
    }
    
    /**
     * Creates the Transferable for a drag of the selected Factoids.
     * 
     * @param c The JComponent that is being dragged.
     * @return The Transferable holding the selected Factoids; `null` if none is selected.
     */
    @Override
    protected java.awt.datatransfer.Transferable createTransferable(JComponent c)
    {
        List<Factoid> factoids = selectedFactoidsSupplier.get();
        if(factoids.isEmpty())
            factoids = selectedFactoidSupplier.get().stream().toList();
        return factoids.isEmpty() ? null : new FactoidTransfer(factoids);
    }
    
    /**
     * Exports the selected Factoids to the clipboard.
     * 
     * @param comp The component holding the data to be transferred; provided to enable sharing of TransferHandlers by multiple components.
     * @param clip The clipboard to transfer the data into.
     * @param action The transfer action; only `COPY` is handled.
     * @throws IllegalStateException if the data transfer fails because of any reason.
     */
    @Override
    public void exportToClipboard
    (
            JComponent comp, 
            java.awt.datatransfer.Clipboard clip, 
            int action
    ) throws IllegalStateException
    {
        
        // Any other action, such as MOVE, exports nothing.
        if(action != COPY) return;
        
        List<Factoid> factoids = selectedFactoidsSupplier.get();
        
        // Several Factoids go straight into the given clipboard as one FactoidTransfer that
        // carries the list flavor.
        if(factoids.size() > 1)
        { 
            clip.setContents(new FactoidTransfer(factoids), null); 
            return;
        }

        // One Factoid, or an empty list with a single selection present, is copied by
        // CopyFactoidAction rather than written to the given clip here.
        if(factoids.size() == 1)
            new CopyFactoidAction(factoids.get(0)).perform();
        else
            selectedFactoidSupplier.get()
                    .ifPresent(f -> new CopyFactoidAction(f).perform());
        
    }
    
    /**
     * Returns whether a Factoid can be imported.
     * 
     * @param support The object containing the details of the transfer, with a TRANSFER_SUPPORT public field. 
     * Never null.
     * @return `true` if the Factoid can be imported; `false` else.
     */
    @Override
    public boolean canImport(TransferHandler.TransferSupport support)
    {
        // The object is checked first, so a null object returns false before the world or the
        // flavors are consulted.
        RRObject object = objectSupplier.get();
        // Either the single or the list flavor is accepted.
        return object != null && Directory.getCurrentWorld().isEditable() &&
                (support.isDataFlavorSupported(FactoidTransfer.FactoidDataFlavor)
                        || support.isDataFlavorSupported(FactoidTransfer.FactoidListDataFlavor)) &&
                new PasteFactoidAction(object).isEnabled();                
    }
    
    /**
     * Imports the Factoid transferred to this host. Does nothing if
     * canImport() returns false.
     * 
     * @param support The object containing the details of the transfer, with a TRANSFER_SUPPORT public field. 
     * Never null. 
     * @return `true` if the Factoid can be imported; `false` else.
     */
    @Override
    public boolean importData(TransferHandler.TransferSupport support)
    {

        // Checked again because importData can be called without a prior canImport.
        if(canImport(support) == false) return false;
        
        // A custom paste supplier's result is returned as is; the transfer data in support is not
        // read here.
        if(pasteSupplier != null) return pasteSupplier.get();
        
        // The object is fetched again, so the supplier should return the same object that
        // canImport saw. The default path always reports true.
        new PasteFactoidAction(objectSupplier.get()).perform();
        
        return true;        
    }
    
}
