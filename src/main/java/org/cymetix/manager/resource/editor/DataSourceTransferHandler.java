/*
 * Swing transfer handler that accepts dropped or pasted images, and strings starting with "http",
 * when the current world is editable. It turns them into a DataSource and shows it through
 * DataSourceSelector. Images are written as PNG files into the local layers cache and opened from
 * there, while http strings are opened as sources directly. Image sources have their
 * georectification reset against a display position taken from the supplier or from the
 * application display.
 */
package org.cymetix.manager.resource.editor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.LocalCache;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceSelector;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;
import org.cymetix.manager.resource.type.BasicImageSource;

public class DataSourceTransferHandler extends TransferHandler {

    /**
     * May be null or may return null; getDisplayPosition then uses the application display.
     */
    private final Supplier<DisplayPosition> displayPositionSupplier;

    public DataSourceTransferHandler(Supplier<DisplayPosition> displayPositionSupplier) {
        this.displayPositionSupplier = displayPositionSupplier;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // The editability check comes first, so no flavor is tested for read-only worlds.
        if(!Directory.getCurrentWorld().isEditable())
            return false;

        return hasImage(support) || hasURL(support);
    }

    @Override
    public boolean importData(TransferSupport support) {
        // Rechecked here so that drops and pastes follow the same editability and flavor rules.
        if(!canImport(support))
            return false;

        try {
            DataSource ds = toDataSource(support.getTransferable());
            if(ds == null)
                return false;

            if(ds instanceof BasicImageSource bis)
                GeorectifiableLayer.resetGeorectification(bis, getDisplayPosition());

            DataSourceSelector.showDataSource(ds);
            return true;
        } catch (Exception e) {
            // Any failure, whether reading the transfer, writing the PNG or creating the source,
            // shows this dialog and returns false.
            JOptionPane.showMessageDialog(support.getComponent(),
                    "Could not convert the clipboard to an image or url.",
                    "Clipboard Error", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    private boolean hasImage(TransferSupport support) {
        return support.isDataFlavorSupported(DataFlavor.imageFlavor);
    }

    /**
     * The string itself is read to test its prefix; if the data cannot be read at this point, the
     * exception gives false.
     */
    private boolean hasURL(TransferSupport support) {
        try {
            Transferable transferable = support.getTransferable();
            return transferable.isDataFlavorSupported(DataFlavor.stringFlavor)
                    && transferable.getTransferData(DataFlavor.stringFlavor) instanceof String url
                    && isURL(url);
        }catch (Exception ex) {
            return false;
        }
    }

    private DataSource toDataSource(Transferable transferable) throws Exception {
        // Image is checked before text, so a transfer that offers both is treated as an image.
        if(transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            //save image to file and create DataSource.fromSource()
            File f = new File(LocalCache.getLayersDirectory() + File.separator + "ImageFromClipboard_" + ((int)(Math.random() * 10000000)) + ".png");
            Image i = (Image) transferable.getTransferData(DataFlavor.imageFlavor);
            // ImageIO.write needs a RenderedImage, so the clipboard Image is drawn into an ARGB
            // BufferedImage of the same size.
            BufferedImage ib = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics2D ibg = ib.createGraphics();
            ibg.drawImage(i, 0, 0, null);
            ibg.dispose();
            ImageIO.write(ib, "png", f);
            return DataSource.fromSource(new Source(f));

        }else if(transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            String url = (String) transferable.getTransferData(DataFlavor.stringFlavor);
            if(isURL(url))
                return DataSource.fromSource(new Source(url));
        }
        // Null also covers a text transfer that does not start with "http".
        return null;
    }

    private boolean isURL(String url) {
        return url != null && !url.isEmpty() && url.startsWith("http");
    }

    private DisplayPosition getDisplayPosition() {
        DisplayPosition dp = displayPositionSupplier == null
                ? null : displayPositionSupplier.get();

        if(dp != null)
            return dp;

        return ApplicationFrame.getApplicationFrame()
                .getDisplay().getDisplayPosition();
    }
}
