/*
 * Builds a small form in which config() chooses a georectifiable layer and proposes an output
 * path, and perform() checks both and then runs segmentation on a virtual thread. The worker runs
 * SegmentAnything.identify, writes every feature into one GeoJSON file, and then registers that
 * file with the application frame on the event thread. The form is built once in the constructor.
 * After that, all status text goes through setStatus, so the worker never touches the Swing
 * widgets directly.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.type.GeoJSON;

/**
 * Outlines the features of a georectified image with the Segment Anything model and saves them
 * as a new GeoJSON data source. The model is prompted with the centre of the image. config() must
 * run before perform(), since it finds the layer.
 */
@AbstractAnalysis.Name("Identify Features")
@AbstractAnalysis.Usage("Find the outlines of features in a georectified image and save them as a new GeoJSON data source.")
@DataSource.Icon("/org/cymetix/manager/palette/iconfinder/findlocationsinsource.png")
public class IdentifyFeatures extends AbstractAnalysis {

	private static final Logger log = Logger.getLogger(IdentifyFeatures.class.getSimpleName());

	private final JLabel sourceLabel = new JLabel(" ");
	private final JTextField outputField = new JTextField();
	final JLabel statusLabel = new JLabel(" ");

	/**
	 * Set only by config(). A null value makes perform() stop with a message instead of starting a
	 * worker.
	 */
	private GeorectifiableLayer layer = null;
	/** The running identification, or null; kept so a caller can wait for it. */
	Thread activeWorker = null;

	public IdentifyFeatures(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor) {
		super(dataSource, editor);
		setPreferredSize(new Dimension(600, 220));
		setLayout(new BorderLayout(8, 8));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		JLabel usage = new JLabel("<html><body>Outlines the features of this image with the Segment Anything AI model."
				+ " The first time that you use this feature, it will download the model, which may take a few minutes.");
		JPanel outputRow = new JPanel(new BorderLayout(6, 0));
		outputRow.add(new JLabel("GeoJSON output:"), BorderLayout.WEST);
		outputRow.add(outputField, BorderLayout.CENTER);
		JPanel center = new JPanel(new BorderLayout(6, 6));
		center.add(sourceLabel, BorderLayout.NORTH);
		center.add(outputRow, BorderLayout.SOUTH);
		add(usage, BorderLayout.NORTH);
		add(center, BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);
	}

	/**
	 * The editor's layer is used when it is georectifiable, otherwise the layer of the data
	 * source. The output defaults to a "-features.geojson" file beside the image.
	 */
	@Override
	protected void config() {
		// Cleared first so that a layer found for an earlier source is not reused when the current
		// one has none.
		layer = null;
		try {
			// The editor supplier may yield null, which leaves the data source as the only
			// candidate.
			Layer editorLayer = editor.get() == null ? null : editor.get().layer();
			if (editorLayer instanceof GeorectifiableLayer georectifiable) {
				layer = georectifiable;
			} else if (dataSource.get() instanceof DataSource.ThatCanCreateALayer source
					&& source.toLayer() instanceof GeorectifiableLayer georectifiable) {
				layer = georectifiable;
			}
		} catch (Exception ex) {
			// Any failure is only logged; the user sees the same message as for an image that
			// cannot be georectified.
			log.log(Level.WARNING, "Could not open the image layer.", ex);
		}
		if (layer == null) {
			sourceLabel.setText("Features can only be identified in a georectifiable image.");
			return;
		}
		sourceLabel.setText("Image: " + layer.name());
		// A path the user has already typed is kept when config() runs again.
		if (outputField.getText().isBlank()) {
			try {
				File image = dataSource.get().source().toFile();
				// Removes only the last extension: "map.tif" becomes "map", "a.b.tif" becomes
				// "a.b", and a name without a dot is unchanged; the output is then
				// "map-features.geojson" in the image's folder.
				String name = image.getName().replaceFirst("\\.[^.]*$", "");
				outputField.setText(new File(image.getParentFile(), name + "-features.geojson").getPath());
			} catch (Exception ex) {
				// The user has to name the output.
			}
		}
	}

	@Override
	protected void perform() {
		if (layer == null) {
			setStatus("Features can only be identified in a georectifiable image.");
			return;
		}
		if (outputField.getText().isBlank()) {
			setStatus("Name a GeoJSON file for the identified features.");
			return;
		}
		// The local copy keeps the worker on this layer even if config() later replaces the field.
		GeorectifiableLayer source = layer;
		File output = new File(outputField.getText().trim());
		// The 0..100 range is the scale that SegmentAnything.identify reports its progress on
		// through pm.
		ProgressMonitor pm = new ProgressMonitor(this, "Identifying features", "Preparing Segment Anything...", 0, 100);
		setStatus("Identifying features...");
		// Runs on a virtual thread so the model download and inference do not block the event
		// thread.
		activeWorker = Thread.ofVirtual().name("Identify Features").start(() -> {
			try {
				BufferedImage image = source.getImage();
				if (image == null) {
					setStatus("The image has not been loaded yet.");
					return;
				}
				// The model is prompted with the centre of the image.
				List<Feature> features = SegmentAnything.identify(source, image.getWidth() / 2, image.getHeight() / 2, pm);
				if (features.isEmpty()) {
					setStatus("No features were identified.");
					return;
				}
				GeoJSON geojson = new GeoJSON(new Source(output));
				// Every feature is added to the GeoJSON object before a single write to disk.
				features.forEach(geojson::update);
				geojson.write();
				setStatus("Saved " + features.size() + " features to " + output.getName() + ".");
				// The frame is touched only on the event thread and is skipped when no frame
				// exists.
				SwingUtilities.invokeLater(() -> {
					if (ApplicationFrame.getApplicationFrame() != null) {
						ApplicationFrame.getApplicationFrame().addDataSource(geojson);
					}
				});
			} catch (Exception ex) {
				log.log(Level.WARNING, "Could not save the identified features.", ex);
				setStatus("Could not save the identified features: " + ex.getMessage());
			} finally {
				// In a finally block so the monitor closes on every path, including the early
				// returns.
				SwingUtilities.invokeLater(pm::close);
			}
		});
	}

	private void setStatus(String status) {
		// Posts to the event thread, so it may be called from the worker.
		SwingUtilities.invokeLater(() -> statusLabel.setText(status));
	}
}
