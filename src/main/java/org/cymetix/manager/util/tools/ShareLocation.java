/*
 * Passes a map position out of the application, either to WebSite calls (alone, or with a preview
 * image rendered from the application frame's display) or onto the system clipboard as a URL
 * string or a rendered image. Both clipboard paths wrap their payload in a Transferable and hand
 * it to one private helper that does the clipboard access.
 */
package org.cymetix.manager.util.tools;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;

public class ShareLocation {
    
    public static void share(DisplayPosition dp) throws IOException {
        WebSite.openLocation(dp);
    }
    
    /**
     * The 510 by 250 preview is rendered from whatever the display currently shows, while dp
     * supplies only the URL query.
     */
    public static void suggestAsHighlight(DisplayPosition dp) throws IOException {
        //sends the map location along with a rendered preview image
        WebSite.shareLocation(dp.toURLQuery(), 
                ApplicationFrame.getApplicationFrame().getDisplay().renderIntoImage(510, 250, true));
    }
    
    /**
     * Passes the same query and the same 510 by 250 preview to WebSite.shareLocation as
     * suggestAsHighlight does.
     */
    public static void suggestAsEdit(DisplayPosition dp) throws IOException {
        //sends the map location along with a rendered preview image
        WebSite.shareLocation(dp.toURLQuery(), 
                ApplicationFrame.getApplicationFrame().getDisplay().renderIntoImage(510, 250, true));
    }

    public static void copyAsURLToClipboard(DisplayPosition dp) {
        try {
            copyToClipBoard(new StringSelection(dp.toURL().toString()));
        } catch (MalformedURLException ex) {
            Logger.getLogger(ShareLocation.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void copyAsImageToClipboard(DisplayPosition dp) {
        copyToClipBoard(new ImageSelection(ApplicationFrame.getApplicationFrame().getDisplay().renderIntoImage()));
    }
    
    private static void copyToClipBoard(Transferable t) {
        try {  
            Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
            // A null owner means no callback is made when another application later replaces the
            // clipboard contents.
            c.setContents(t, null);  
        } catch(Exception e) {  
            // Any failure, such as a SecurityException or an unavailable clipboard, reaches
            // callers as an unchecked IllegalArgumentException with a fixed message.
            throw new IllegalArgumentException("Can not access your clipboard due to your Java permissions settings."); 
        }
    }
    
    /**
     * Offers one image as clipboard data in imageFlavor only, and refuses requests for any other
     * flavor with UnsupportedFlavorException.
     */
    private static class ImageSelection implements Transferable {

        private BufferedImage image;

        public ImageSelection(BufferedImage image) {
            this.image = image;
        }

        public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException {
            if (!flavor.equals(DataFlavor.imageFlavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(DataFlavor.imageFlavor);
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }
    }
}
