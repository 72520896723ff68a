package org.cymetix.manager.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.world.World;

/**
 * Utility service for interacting with the system clipboard.
 * Tracks system clipboard to determine whether the clipboard
 * contains a Factoid, image or URL.
 * 
 */
public class Clipboard implements FlavorListener
{
    /**
     * Single shared service; the constructor is private, so every caller sees the same flags and
     * listener list.
     */
    private static final Clipboard INSTANCE = new Clipboard();
    
    /**
     * Returns the clipboard service.
     * 
     * @return Service for interacting with the clipboard.
     */
    public static Clipboard getClipboard()
    {
        return INSTANCE;
    }
    
    /**
     * Guarded by this object's monitor; notification always works from a copy.
     */
    private final List<Runnable> listeners = new ArrayList<>();
    private final Timer macClipboardTimer;
    private boolean isListening = false;
    
    /**
     * Volatile so readers on other threads see the latest refresh; all four are written together
     * under the monitor in updateState.
     */
    private volatile boolean hasFactoid = false;
    private volatile boolean hasImage = false;
    private volatile boolean hasURL = false;
    private volatile boolean hasText = false;
    
    private Clipboard()
    {
        // A Swing timer, so while started it runs refresh on the Event Dispatch Thread every 4000
        // ms.
        macClipboardTimer = new Timer(4000, e -> refresh());
    }
    
    /**
     * Registers clipboard listeners. This should be called at
     * startup to ensure Clipboard always knows the contents of
     * the clipboard and registers all listeners.
     * Listeners will be fired as soon as this method is called
     * if current clipboard contents are detected and even if
     * the clipboard does not change.
     */
    public synchronized void startListening()
    {
        // Repeated calls return early, so the flavor listener is never registered twice.
        if(isListening) return;
        
        Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(this);
        // On macOS the clipboard is also polled by the timer, in addition to the flavor listener.
        if(System.getProperty("os.name").contains("Mac"))
            macClipboardTimer.start();
        
        // The refresh below notifies listeners only if the detected contents differ from the
        // current flags, which start all false, so an empty clipboard fires nothing.
        isListening = true;
        
        // Populate and notify
        refresh();
        
    }
    
    /**
     * Stops clipboard listeners. This should be called at
     * shutdown.
     */
    public synchronized void stopListening()
    {
        
        // Returns early when not listening, so repeated calls do nothing.
        if(isListening == false) return;
                
        Toolkit.getDefaultToolkit().getSystemClipboard().removeFlavorListener(this);
        macClipboardTimer.stop();
        
        isListening = false;
        
    }
    
    /**
     * Adds listener for clipboard changes.
     * 
     * @param listener Listener for clipboard changes.
     */
    public synchronized void addClipboardListener(Runnable listener)
    {
        // Must not be null, because notification snapshots the list with List.copyOf, which
        // rejects null elements. Adding the same listener twice makes it run twice.
        listeners.add(listener);
    }
    
    /**
     * Removes listener for clipboard changes.
     * 
     * @param listener Listener for clipboard changes.
     */
    public synchronized void removeClipboardListener(Runnable listener)
    {
        // Removes one occurrence only.
        listeners.remove(listener);
    }

    /**
     * Handles OS clipboard change event. 
     * This method should not be called directly.
     * 
     * @param e OS clipboard change event.
     */
    @Override
    public void flavorsChanged(FlavorEvent e) 
    {
        // Listeners are dispatched on the Event Dispatch Thread whatever thread delivers this
        // event.
        refresh();
    }
    
    /**
     * Returns whether a Factoid is available via the clipboard.
     * 
     * @return Whether a Factoid is available via the clipboard.
     */
    public boolean hasFactoid()
    {
        // Every query rereads the system clipboard, so the answer is current, and a change found
        // here also notifies listeners.
        refresh();
        return hasFactoid;
    }
    
    /**
     * Returns whether an image is available via the clipboard.
     * 
     * @return Whether an image is available via the clipboard.
     */
    public boolean hasImage()
    {
        refresh();
        return hasImage;
    }
    
    /**
     * Returns whether a URL is avaialble via the clipboard.
     * 
     * @return Whether a URL is available via the clipboard.
     */
    public boolean hasURL()
    {
        refresh();
        return hasURL;
    }
    
    /**
     * Returns whether text (which may also be image URL/data) is
     * available via the clipboard.
     * 
     * @return Whether text is available via the clipboard.
     */
    public boolean hasText()
    {
        refresh();
        return hasText;
    }
    
    /**
     * Returns the contents of the system clipboard if text, or empty if
     * clipboard has no contents or its contents can not be interpreted as text.
     * In some cases other content may be interpreted as text.
     * 
     * @return Contents of the system clipboard if text, or empty if
     * clipboard has no contents or its contents can not be interpreted as text.
     */
    public Optional<String> getText()
    {
        try
        {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            // A non-String result gives empty, as does any exception, such as an unsupported
            // flavor or a busy clipboard.
            return data instanceof String t ? Optional.of(t) : Optional.empty();
        }
        catch(Exception ex)
        {
            return Optional.empty();
        }
    }
    
    /**
     * Returns the contents of the system clipboard if an image, or empty if
     * clipboard has no contents or its contents can not be interpreted as an image.
     * In some cases other content may be interpreted as an image.
     * 
     * @return Contents of the system clipboard if an image, or empty if
     * clipboard has no contents or its contents can not be interpreted as an image.
     */
    public Optional<Image> getImage()
    {
        try
        {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
            return data instanceof Image img ? Optional.of(img) : Optional.empty();
        }
        catch(Exception ex)
        {
            return Optional.empty();
        }
    }
    
    /**
     * Sets the contents of the system clipboard to the given text.
     * 
     * @param text Text to copy to the clipboard.
     */
    public void setText(String text)
    {
        if(text == null) throw new IllegalArgumentException("Can not copy null text.");
        
        // A null owner means no lost-ownership callback is made.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        // Refreshing at once updates the flags and listeners without waiting for a flavor event.
        refresh();
    }
    
    /**
     * Returns whether the clipboard contains image data or an image URL.
     * 
     * @return Whether the clipboard contains image data or an image URL.
     */
    public boolean hasImageOrURL()
    {
        refresh();
        return hasImage || hasURL;
    }
    
    /**
     * Returns whether the clipboard contents can be interpreted as Factoid 
     * or image, or image URL.
     * 
     * @return Whether the clipboard contents can be interpreted as Factoid 
     * or image, or image URL.
     */
    public boolean hasKnownContent()
    {
        refresh();
        // Plain text alone does not count as known content, so a text-only clipboard is not
        // pasteable.
        return hasFactoid || hasImage || hasURL;
        
    }
    
    /**
     * Returns whether system clipboard contents can be 
     * pasted into the given world.
     * 
     * @param world World into which to paste content.
     * @return Whether system clipboard contents can be 
     * pasted into the given world.
     */
    public boolean canPasteInto(World world)
    {
        // A null or read-only world short-circuits before the clipboard is read.
        return world != null && world.isEditable() && hasKnownContent();
    }
    
    /**
     * Returns the clopboard content as a Factoid, if available;
     * empty else.
     * 
     * @return Current clipboard content as a Factoid; or empty if
     * not available.
     */
    public Optional<Factoid> getFactoid()
    {
        try
        {
            if(hasFactoid() == false) return Optional.empty();
            
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(FactoidTransfer.FactoidDataFlavor);
            
            // A non-Factoid result throws ClassCastException, which the catch below turns into
            // empty; a null result also gives empty.
            return Optional.ofNullable(((Factoid)data));
            
        }
        catch(Exception ex)
        {
            return Optional.empty();
        }
    }
    
    /**
     * Stores the given factoid in the clipboard so that it can subsequently
     * be pasted and recreated.
     * 
     * @param factoid Factoid to copy to clipboard.
     */
    public void setFactoid(Factoid factoid)
    {
        if(factoid == null) throw new IllegalArgumentException("Can not copy a null factoid.");
                
        FactoidTransfer ft = new FactoidTransfer(factoid);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ft, null);
        refresh();
    }
    
    /**
     * Returns the list of Factoids in the system clipboard if available.
     * If only a single Factoid is available, returns list with that single
     * Factoid as its only member.
     * Returns an empty list if the clipboard does not contain any Factoids.
     * 
     * @return List of Factoids in the system clipboard if available, 
     * or list with a single Factoid if only one is available; or empty
     * list if the clipboard does not contain any Factoids.
     */
    public List<Factoid> getFactoids()
    {
        try
        {
            if(hasFactoid() == false) return List.of();
            
            java.awt.datatransfer.Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // A multi-Factoid transfer carries the list flavor; anything else falls back to the
            // single Factoid.
            if(clipboard.isDataFlavorAvailable(FactoidTransfer.FactoidListDataFlavor))
            {
                Object data = clipboard.getData(FactoidTransfer.FactoidListDataFlavor);
                // Elements that are not Factoids are dropped rather than failing the whole read.
                if(data instanceof List<?> list)
                    return list.stream().filter(Factoid.class::isInstance).map(Factoid.class::cast).toList();
            }
            
            return getFactoid().stream().toList();
            
        }
        catch(Exception ex)
        {
            return List.of();
        }
    }

    private void refresh()
    {
        try
        {
            Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            // All four flags come from one snapshot of the contents, so they describe the same
            // clipboard state.
            boolean refreshedHasFactoid = transferable != null && transferable.isDataFlavorSupported(FactoidTransfer.FactoidDataFlavor);
            boolean refreshedHasImage = transferable != null && transferable.isDataFlavorSupported(DataFlavor.imageFlavor);
            // A URL is any string content starting with "http", which also matches "https".
            boolean refreshedHasURL = transferable != null && isURL(transferable);
            boolean refreshedHasText = transferable != null && transferable.isDataFlavorSupported(DataFlavor.stringFlavor);

            updateState(refreshedHasFactoid, refreshedHasImage, refreshedHasURL, refreshedHasText);
        }
        catch(Exception ex)
        {
            // Any failure reading the clipboard clears every flag, and notifies listeners if any
            // flag was set.
            updateState(false, false, false, false);
        }
    }
    
    private boolean isURL(Transferable transferable)
    {
        try
        {
            return transferable.isDataFlavorSupported(DataFlavor.stringFlavor)
                && transferable.getTransferData(DataFlavor.stringFlavor) instanceof String url
                && url != null 
                && !url.isEmpty()
                && url.startsWith("http");
        }
        catch(Exception ex)
        {
            return false;
        }
    }
    
    private void updateState
    (
            boolean refreshedHasFactoid, 
            boolean refreshedHasImage, 
            boolean refreshedHasURL, 
            boolean refreshedHasText
    )
    {
        
        boolean changed;
        
        // Comparing and assigning in one block keeps two threads refreshing at once from both
        // reporting the same change.
        synchronized(this)
        {
            
            changed = this.hasFactoid != refreshedHasFactoid ||
                    this.hasImage != refreshedHasImage ||
                    this.hasURL != refreshedHasURL ||
                    this.hasText != refreshedHasText;
        
            this.hasFactoid = refreshedHasFactoid;
            this.hasImage = refreshedHasImage;
            this.hasURL = refreshedHasURL;
            this.hasText = refreshedHasText;
        }
        
        // Notification happens outside the lock; the listeners themselves run later on the Event
        // Dispatch Thread.
        if(changed)
            notifyClipboardListeners();
       
    }
    
    private void notifyClipboardListeners()
    {
        List<Runnable> listenersSnapshot;
        // The copy is taken under the lock, so listeners may add or remove listeners while the
        // snapshot runs.
        synchronized(this) {listenersSnapshot = List.copyOf(listeners);}
        
        // Ensure clipboard notifications run on the Swing Event Dispatch Thread
        SwingUtilities.invokeLater(() -> listenersSnapshot.forEach(Runnable::run));
    }
    
}
