/*
 * Shows an image file as a map layer that can be georectified. The layer is built lazily on first
 * use and reused after that. The containment test, thumbnails and size metadata all go through it.
 * Any failure in building it yields false, null or a printed stack trace instead of an exception.
 */
package org.cymetix.manager.resource.type;

import java.io.IOException;
import java.io.Serializable;
import java.util.Optional;

import javax.swing.ImageIcon;

import org.json.JSONException;
import org.openide.util.Exceptions;
import org.cymetix.api.data.Coordinate;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;
import org.cymetix.manager.resource.layer.Layer;

public class BasicImageSource extends BasicSource
implements DataSource.ThatCanCreateALayer, DataSource.ThatHasAnImage, Serializable {
	
	public BasicImageSource(Source s) { super(s); }
	
	/**
	 * Transient, so a deserialized source rebuilds its layer on the next toLayer call.
	 */
	private transient GeorectifiableLayer layer = null;
	
	@Override
	public Layer toLayer() throws IOException, JSONException {
		if (layer == null) layer = new GeorectifiableLayer.LocalFileImage(this);
		// Opacity is copied onto the layer on every call, so a change made after creation still
		// reaches the cached layer.
		layer.opacity(opacity());
		return layer;
	}

	@Override
	public boolean contains(Coordinate c) {
		try {
			// The return value is not needed; the call only fills the layer field used on the next
			// line.
			toLayer(); // make sure the layer exists
			return layer.contains(c);
		} catch (Exception ex) { ex.printStackTrace(); return false; }
	}
	
	@Override
	public ImageIcon thumbnail() {
		try { return toLayer().thumbnail();
		} catch (Exception ex) { return null; }
	}
	
	@Override
	public void thumbnail(WebSite.DownloadedImageListener listener) {
		try { toLayer().thumbnail(listener);
		} catch (Exception ex) { Exceptions.printStackTrace(ex); }
	}
	
	@Override
	public Optional<NativeMetaData> getNativeMetaData() {
		// Metadata is empty until some caller has built the layer and the image reports a positive
		// width and height.
		if (layer == null 
		 || layer.getWidthImagePixels() < 1 
		 || layer.getHeightImagePixels() < 1) return Optional.empty();
		// The doubled percent sign keeps a literal "100%" through formatted(), where a single one
		// would be read as a format specifier.
		return Optional.of((NativeMetaData) () -> """
    <table style="border: 0px none white;" width="100%%">
    <tr><td><b>%s</b></td><td>%d</td></tr>
    <tr><td><b>%s</b></td><td>%d</td></tr>
    </table>
""".formatted(
    "ImageWidth", layer.getWidthImagePixels(),
    "ImageHeight", layer.getHeightImagePixels())
		);
	}	
}
