/*
 * Swing action that turns an image embedded in the current document into a new map layer. Each run
 * reads the data source supplier, gets images from toImages(0), then shows a picker dialog on the
 * event thread. The chosen image is written as a PNG into the local layers directory, wrapped in a
 * new DataSource that keeps the source's date and citation, and handed to DataSourceSelector. Any
 * failing step shows a dialog and stops.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.openide.util.Exceptions;
import org.cymetix.kernal.io.LocalCache;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSource.ThatCanCreateACitation;
import org.cymetix.manager.resource.DataSource.ThatHasImagesEmbedded;
import org.cymetix.manager.resource.DataSource.ThatRequiresUserCitation;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.DataSourceSelector;
import org.cymetix.manager.util.selector.ImageSelector;

public class CreateImageFromDocument extends AbstractAction
{	
	/**
	 * Read anew on each action, so the action uses whatever data source is current when it fires.
	 */
	private final Supplier<DataSource> dataSource;
	private final Supplier<DataSourceEditor> editor;
	private final ImageIcon icon = new ImageIcon( getClass().getResource( "/org/cymetix/manager/palette/iconset3/110.png" ) );
	
	public CreateImageFromDocument( Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor )
	{		
		putValue( Action.NAME, "CREATE LAYER FROM IMAGE" );
		putValue( Action.SMALL_ICON, icon );
		this.dataSource = dataSource;
		this.editor = editor;
	}

	@Override
	public void actionPerformed( ActionEvent ae )
	{
		if( !( this.dataSource.get() instanceof ThatHasImagesEmbedded ) )
		{
			JOptionPane.showMessageDialog( null, "Can not extract images from this data source.", "No Images", JOptionPane.ERROR_MESSAGE );
			return;
		}
		
		
		// The supplier is called again here, so the cast holds only if it returns the same kind of
		// source as at the check above.
		final ThatHasImagesEmbedded ds = ( ThatHasImagesEmbedded ) this.dataSource.get();
		final List<Image> images;
		
		try
		{
			images = ds.toImages( 0 );
		}
		catch( IOException e )
		{
			Exceptions.printStackTrace( e );
			JOptionPane.showMessageDialog( null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
			return;
		}
		
		if( images.isEmpty() )
		{
			JOptionPane.showMessageDialog( null, "There are no images on this page.\nTry scrolling to a page above or below.", "No images", JOptionPane.WARNING_MESSAGE );
			return;
		}
		
		// The picker is queued on the event dispatch thread; the images were already read
		// synchronously, so a read error or empty page is reported before any dialog opens.
		SwingUtilities.invokeLater( () ->
		{		
			final ImageSelector imageSelector = new ImageSelector( images, "<html><body>Select an image to use as a new map layer. Images from the original document larger than 75 pixels in PNG and JPG format can be extracted." );		
			imageSelector.setPreferredSize( new Dimension( 500, 300 ) );
			int result = JOptionPane.showOptionDialog(	null, imageSelector, "Create map layer from document image", JOptionPane.OK_CANCEL_OPTION,	JOptionPane.PLAIN_MESSAGE, null, new String[] { "Create", "Cancel" }, null );
			
			// YES_OPTION is 0, the index of "Create" in the options array; "Cancel" returns 1 and
			// closing the window returns CLOSED_OPTION, so both skip creation.
			if( result == JOptionPane.YES_OPTION )
			{
				try
				{
					final Image i = imageSelector.getSelectedImage();
					
					if( i == null )
					{
						return;
					}
					
					final File f = new File( LocalCache.getLayersDirectory() + File.separator + "ExtractedImage_" + ( int ) ( Math.random() * 10000000 ) + ".png" );
					
					// Redraws the Image into an ARGB buffer that ImageIO can encode; getWidth and
					// getHeight return -1 while the size is unknown, which makes the constructor
					// throw into the catch below.
					final BufferedImage ib = new BufferedImage( i.getWidth( null ), i.getHeight( null ), BufferedImage.TYPE_INT_ARGB );
					final Graphics2D ibg = ib.createGraphics();
			        ibg.drawImage( i, 0, 0, null );
			        ibg.dispose();
			        
					ImageIO.write( ib, "png", f );
					
					final DataSource ids = DataSource.fromSource( new Source( f ) );
					ds.date().ifPresent( d -> ids.date( d ) );					//-- Copy date from the source document if it has one
					
					//-- Check if source requires user to add a citation, and if so copy one from the current data source if one exists.
					//-- If not copy the citation source from the datasource if available.
					if( ids instanceof ThatRequiresUserCitation ids_cite )
					{
						if( ds.cite() != null )
						{
							ids_cite.cite( ds.cite() );
						}
						else if( ds instanceof ThatCanCreateACitation dss )
						{
							ids_cite.cite( dss.toCitationSource().flatMap( dss_cs -> dss_cs.toCitation() ).orElse( null ) );
						}
					}

					DataSourceSelector.showDataSource( ids );
				}
				catch( Exception ex )
				{
					JOptionPane.showMessageDialog( null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
					Exceptions.printStackTrace( ex );
				}			
			}
			
		} );		
	}
}
