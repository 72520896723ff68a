/*
 * Shows a data source's thumbnail centred in the panel, with its native metadata rendered as HTML
 * below it when there is any.
 */
package org.cymetix.manager.resource.viewer;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.cymetix.manager.resource.DataSource;

/**
 * Viewer for images, including their native metadata.
 *
 */
public class ImageViewer extends DataSourceViewerComponent<DataSource.ThatHasAnImage>{
    
    public ImageViewer(DataSource.ThatHasAnImage datasource)
    {
        super();
        
        setDataSource(datasource);
                
        setLayout(new BorderLayout());
                
        JLabel jImage = new JLabel();
        jImage.setHorizontalAlignment(JLabel.CENTER);
        
        // The label starts without an icon and gets one when the callback delivers the thumbnail,
        // scaled to exactly 300×200 without keeping the aspect ratio.
        datasource.thumbnail((id,thumb) -> {            
            jImage.setIcon(new ImageIcon(thumb.getScaledInstance(300,200,java.awt.Image.SCALE_FAST)));            
        });     
        add(jImage, BorderLayout.CENTER);
        
        // The trailing line breaks leave blank space below the metadata in the south region.
        datasource.getNativeMetaData().ifPresent(nativemetadata ->
            add(new JLabel("<html><body>"+nativemetadata.toHTML()+"<br><br><br>"), BorderLayout.SOUTH));
    }
        
}
