/*
 * Runs a SAM2 segmentation model on a georectified layer's image from one clicked pixel and turns
 * the resulting masks into geographic features. The public identify methods turn the click into
 * image pixels and pass it to one synchronized worker. That worker loads or swaps the shared
 * static model and predictor, cuts a tile or takes the full image, predicts, and predicts again
 * while no mask has foreground at the click. Usable masks are vectorized into polygons and
 * narrowed to those covering the click, then mapped through the tile back to source pixels, on to
 * layer coordinates, and simplified. Progress notes go to the Swing monitor throughout, and any
 * exception yields an empty list.
 */
package org.cymetix.manager.resource.analysis;

import ai.djl.Device;
import ai.djl.inference.Predictor;
import ai.djl.modality.Classifications;
import ai.djl.modality.cv.Image;
import ai.djl.modality.cv.output.BoundingBox;
import ai.djl.modality.cv.output.DetectedObjects;
import ai.djl.modality.cv.output.Mask;
import ai.djl.modality.cv.translator.Sam2Translator;
import ai.djl.repository.zoo.Criteria;
import ai.djl.repository.zoo.ZooModel;
import ai.djl.util.Progress;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.AffineTransformation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Region;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.EnumPolicy;
import org.cymetix.kernal.util.MemoryManager;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;

public class SegmentAnything
{
	private static final Logger log = Logger.getLogger(SegmentAnything.class.getSimpleName());
	
	public static final String PATH = "addons/machinelearning/segmentanything/";
	
	/**
	 * Each model's modelfile builds the djl model URL, and its translatorArguments go to the
	 * translator; only LARGE carries an encode_method argument, which also turns on embedding
	 * caching in the worker.
	 */
	public enum Model
	{
		TINY	("tiny", "sam2-hiera-tiny", Map.of()),
		
		LARGE	("large", "sam2-hiera-large", Map.of("encode_method", "encode")),
		
		;
		
		public final String modelname;
		public final String modelfile;
		public final Map<String,?> translatorArguments;
		Model(String modelname, String modelfile, Map<String,?> translatorArguments)
		{
			this.modelname = modelname;
			this.modelfile = modelfile;
			this.translatorArguments = translatorArguments;
		}
		
		@Override
		public String toString()
		{
			return modelname;
		}
	}
	
	private static final Preferences prefs = IOUtilities.getPreferences(SegmentAnything.class);
	
	/**
	 * Persisted model preference, defaulting to TINY; the worker reads it on every call, so a
	 * change applies to the next analysis and triggers a reload.
	 */
	public static final EnumPolicy<Model> PreferredModelVersion = new EnumPolicy<Model>("PreferredModelVersion", Model.class, Model.TINY, prefs);
	
	/**
	 * Tile sizes passed to Sam2ImageTile.at, used only when the display counts as zoomed in.
	 */
	private static final int subsampleSize = 256;
	private static final int resizedSize = 1024;
	
	/**
	 * Regions with this many border coordinates or more are discarded, unless simplification
	 * strength is zero.
	 */
	private static final double threshold_points = 1000;
	private static final int maxCandidatePolygons = 8;
	private static final int progressBeforeClose = 99;
	
	/**
	 * Shared across calls and replaced only inside the synchronized worker; modelurl records which
	 * URL the loaded model came from, so a preference change can be detected.
	 */
	private static ZooModel<Sam2CachingTranslator.Input,DetectedObjects> model = null;
	private static Predictor<Sam2CachingTranslator.Input,DetectedObjects> predictor = null;

	/**
	 * Registered with the memory manager for memory adjustments and cleared whenever the model is
	 * swapped.
	 */
	private static final Sam2EmbeddingCache embeddingCache = new Sam2EmbeddingCache(8, 134217728L);
	static
	{
		MemoryManager.addListener(embeddingCache::memoryAdjustment);
	}
	private static String modelurl = "";
	
	private static GeometryFactory geometryFactory = new GeometryFactory();
	
	private SegmentAnything() {}
	
	/**
	 * Uses the centre pixel of the layer's image as the click.
	 */
	public static final List<Feature> identify(GeorectifiableLayer layer, ProgressMonitor pm)
	{
		return identify(layer, layer.getWidthImagePixels() / 2, layer.getHeightImagePixels() / 2, pm);
	}
	
	public static final List<Feature> identify(GeorectifiableLayer layer, Coordinate c, ProgressMonitor pm)
	{
		Point2D.Double p = layer.getImagePixelForCoordinate(c);
		return identify(layer, (int)p.getX(), (int)p.getY(), pm);
	}
	
	/**
	 * Automatic natural-profile simplification, with its strength taken from the editor's geometry
	 * simplification policy.
	 */
	public static final synchronized List<Feature> identify(GeorectifiableLayer layer, int x, int y, ProgressMonitor pm)
	{
		return identify(layer, x, y, pm, GeographicAssistant.SimplificationOptions.automatic(GeographicAssistant.SimplificationProfile.NATURAL, EditorPolicy.GeometrySimplification.policy()));
	}
	/**
	 * Strength zero keeps the polygon's full detail, and it also stops the point-count filter in
	 * the worker from dropping any region.
	 */
	public static List<Feature> identifyRaw(GeorectifiableLayer layer, Coordinate c, ProgressMonitor pm)
	{
		Point2D.Double p = layer.getImagePixelForCoordinate(c);
		return identify(layer, (int)p.getX(), (int)p.getY(), pm, new GeographicAssistant.SimplificationOptions(GeographicAssistant.SimplificationProfile.NATURAL, 0f));
	}
	
	private static synchronized List<Feature> identify(GeorectifiableLayer layer, int x, int y, ProgressMonitor pm, GeographicAssistant.SimplificationOptions options)
	{
		try
		{
			Model selectedModel = PreferredModelVersion.policy();
			
			log.info("Starting SegmentAnything analysis of " + layer.name() + " at point (" + x + "," + y + ") using model " + selectedModel.modelfile);
			
			setProgress(pm, 10);
			
			// Load the model
			String modelurl_touse = "djl://ai.djl.pytorch/"+selectedModel.modelfile;
			// Reloads when nothing is loaded or the selected URL differs. The predictor is closed
			// before its model, and the cache is cleared so embeddings from the old model are not
			// served to the new one.
			if (model == null || !modelurl_touse.equals(modelurl))
			{
				embeddingCache.clear();
				if (predictor != null)
				{
					predictor.close();
					predictor = null;
				}
				if (model!=null)
				{
					model.close();
					model = null;
				}
				
				SwingUtilities.invokeLater(() -> pm.setNote("Loading AI/ML model..."));
				log.info("Loading AI/ML model " + selectedModel.modelfile);
				Criteria<Sam2CachingTranslator.Input,DetectedObjects> criteria = Criteria.builder()
						.setTypes(Sam2CachingTranslator.Input.class, DetectedObjects.class)
						.optModelUrls(modelurl_touse)
						.optEngine("PyTorch")
						.optDevice(Device.cpu())
						.optTranslator(new Sam2CachingTranslator(selectedModel.translatorArguments, modelurl_touse, embeddingCache))
						.optProgress(toDJLProgress(pm))
						.build();
				model = criteria.loadModel();
				modelurl = modelurl_touse;
			}
			// One predictor is created per loaded model and reused across calls.
			if (predictor == null)
			{
				predictor = model.newPredictor();
			}
			
			setProgress(pm, 30);
			
			SwingUtilities.invokeLater(() -> pm.setNote("Finding candidate polygons..."));
			log.info("Finding candidate polygons...");
			BufferedImage image = layer.getImage();
			double zoom = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().getZoom();
			// Counts as zoomed in when the layer's longitude width divided by the display zoom
			// exceeds half its pixel width; then a subsampled tile around the click is used
			// instead of the whole image.
			boolean zoomedIn = (layer.getWidthLongitude()/zoom > 0.5*layer.getWidthImagePixels());
			
			// Checked only after the model is loaded; the exception is caught below, so the caller
			// gets an empty list and the message as the monitor note.
			if (image == null || x<0 || y<0 || x>=image.getWidth() || y>=image.getHeight())
				throw new IllegalArgumentException("The selected point is outside the source image.");
			
			// The tile revision is passed as the cache key only for models that encode separately;
			// other models get no revision.
			final boolean cacheEmbeddings = selectedModel.translatorArguments.containsKey("encode_method");
			Sam2ImageTile tile = zoomedIn
					? Sam2ImageTile.at(image, x, y, subsampleSize, resizedSize, cacheEmbeddings)
					: Sam2ImageTile.fullImage(image);
			// The click in tile output coordinates, shared by the model prompt, the mask check and
			// the polygon cover test.
			double outputX = tile.outputX(x);
			double outputY = tile.outputY(y);
			Point point_g = geometryFactory.createPoint(new org.locationtech.jts.geom.Coordinate(outputX, outputY));
			
			// Create a model input
			ai.djl.modality.cv.output.Point point_ai = new ai.djl.modality.cv.output.Point(outputX, outputY);
			
			Sam2CachingTranslator.Input input = new Sam2CachingTranslator.Input(
					image,
					tile,
					outputX,
					outputY,
					cacheEmbeddings ? tile.revision(image) : "");
			
			// Apply prediction
			DetectedObjects detections = predictor.predict(input);
			List<DetectedObjects.DetectedObject> usableMasks = selectUsableMasks(detections, tile, point_ai);
			
			// Predict again, up to ten times, while no mask has foreground at the clicked point
			for (int retries=10; usableMasks.isEmpty() && retries>0; retries--)
			{
				final int attempt = 11 - retries;
				log.info("Retrying SAM2: no usable foreground near the clicked point (retry " + attempt + " of 10).");
				SwingUtilities.invokeLater(() -> pm.setNote("Looking again for a feature at the clicked point (" + attempt + "/10)..."));
				detections = predictor.predict(input);
				usableMasks = selectUsableMasks(detections, tile, point_ai);
				final int complete = 70-(retries*5);
				setProgress(pm, complete);
			}
			
			setProgress(pm, 70);
			
			log.info("Found "+usableMasks.size()+" usable candidate polygon sets from "+detections.getNumberOfObjects()+" masks.");
			// Masks are ordered by descending probability before flattening, so polygons from
			// likelier masks come first; rebuilding each one from its exterior ring drops any
			// holes.
			List<Polygon> candidatePolygons = usableMasks.stream()
				.peek(r -> log.info(() -> "SegmentAnything identified a candidate polygon set with p=" + r.getProbability()))
				.sorted(Comparator.comparing(DetectedObjects.DetectedObject::getProbability).reversed())
				.flatMap(detection -> toPolygons(tile.outputWidth(), tile.outputHeight(), detection).stream())
				.map(poly -> geometryFactory.createPolygon(poly.getExteriorRing()))
				.peek(geom -> log.info(() -> "SegmentAnything identified a candidate polygon with " + geom.getNumPoints() + " points."))
				.toList();
			
			// The peek rewrites each polygon's coordinates in place from tile output to source
			// pixels, which are then mapped to layer coordinates. Simplification is anchored on
			// the click's coordinate, and the size filter applies only when strength is nonzero.
			List<Feature> results = selectCandidatePolygons(candidatePolygons, point_g)
				.stream()
				.map(geo -> Arrays.stream(geo.getCoordinates())
					.peek(c -> {
						c.x = tile.sourceX(c.x);
						c.y = tile.sourceY(c.y);
					})
					.map(pt -> layer.getCoordinateForImagePixel(pt.x,pt.y))
					.toList())
				.map(Region.Editable::new)
				.map(c -> GeographicAssistant.normalizePrecision(c, options, layer.getCoordinateForImagePixel(x, y)))
				.filter(r -> options.strength() == 0 || r.getNumberOfBorderCoordinates() < threshold_points)
				.map(c -> new Feature(c))
				.toList();
			
			log.info("SegmentAnything identified "+results.size()+" polygons from the input image.");
			
			setProgress(pm, progressBeforeClose);
			
			SwingUtilities.invokeLater(() -> pm.setNote(results.isEmpty() ? "No candidates." : "Complete."));
			
			return results;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			SwingUtilities.invokeLater(() -> pm.setNote(e.getMessage()));
			return List.of();
		}
	}

	/**
	 * Keeps detections whose bounding box is a Mask and which pass maskRejectionReason; non-mask
	 * boxes are skipped without logging, and each rejection is logged with its reason.
	 */
	static List<DetectedObjects.DetectedObject> selectUsableMasks(DetectedObjects detections,
		Sam2ImageTile tile,
		ai.djl.modality.cv.output.Point click)
	{
		var usable = new ArrayList<DetectedObjects.DetectedObject>();
		for (var item : detections.items())
		{
			var detection = (DetectedObjects.DetectedObject)item;
			if (detection.getBoundingBox() instanceof Mask mask)
			{
				var rejection = maskRejectionReason(mask, tile, click);
				if (rejection == null)
					usable.add(detection);
				else
					log.info("SAM2 mask rejected: " + rejection);
			}
		}
		return usable;
	}
	private static String maskRejectionReason(Mask mask,
		Sam2ImageTile tile,
		ai.djl.modality.cv.output.Point click)
	{
		var pixels = mask.getProbDist();
		if (pixels == null || pixels.length == 0 || pixels[0].length == 0)
			return "no foreground pixels";

		int width = pixels[0].length;
		int height = pixels.length;
		// Scales the click from tile output coordinates to mask cells, e.g. x 512 in a 1024-wide
		// output with a 256-wide mask gives cell 128. The radius is two source pixels in cells, so
		// a 256-pixel tile with a 256-cell mask gives 2 cells.
		double clickX = click.getX() * width / tile.outputWidth();
		double clickY = click.getY() * height / tile.outputHeight();
		double radiusX = 2.0 * width / tile.width();
		double radiusY = 2.0 * height / tile.height();

		boolean foreground = false;
		boolean background = false;
		boolean foregroundNearClick = false;
		for (int y=0; y<height; y++)
		{
			for (int x=0; x<width; x++)
			{
				// A cell counts as foreground above the vectorizer's threshold, the same cutoff
				// used when masks become polygons.
				if (pixels[y][x] > VectorizeQuick.threshold)
				{
					foreground = true;
					if (Math.abs(x - clickX) <= radiusX && Math.abs(y - clickY) <= radiusY)
						foregroundNearClick = true;
				}
				else
					background = true;
				// Accepts as soon as both a background cell and a foreground cell near the click
				// have been seen, without scanning the rest.
				if (background && foregroundNearClick)
					return null;
			}
		}
		// On failure, the most basic reason is reported first: no foreground, then no background,
		// then no foreground near the click.
		if (!foreground)
			return "no foreground pixels";
		if (!background)
			return "only foreground pixels";
		return "no foreground within two source-image pixels of the clicked point";
	}

	/**
	 * covers also accepts a click on the boundary; the largest areas come first, and at most eight
	 * are kept.
	 */
	private static List<Polygon> selectCandidatePolygons(List<Polygon> polygons, Point point)
	{
		var candidates = polygons.stream()
				.filter(polygon -> polygon.covers(point))
				.sorted(Comparator.comparingDouble(Polygon::getArea).reversed())
				.limit(maxCandidatePolygons)
				.toList();
		log.info("SegmentAnything selected " + candidates.size() + " of " + polygons.size() + " candidate polygons that cover the clicked point.");
		return candidates;
	}
	
	private static void showMask(Sam2Translator.Sam2Input input, DetectedObjects detection, ai.djl.modality.cv.output.Point click) throws IOException
	{
		Path outputDir = Paths.get("/Users/exampleuser/Downloads");
		Files.createDirectories(outputDir);
		
		// Draw and save input
		Image img = input.getImage();
		img.drawBoundingBoxes(detection, 0.8f);
		img.drawMarks(VectorizeQuick.edgepoints_all.stream().map(c -> new ai.djl.modality.cv.output.Point(c.x,c.y)).toList(), 1);
		img.drawMarks(input.getPoints(), 3);
		img.drawMarks(List.of(click), 8);
		Path imagePath = outputDir.resolve("sam_output.png");
		img.save(Files.newOutputStream(imagePath), "png");
	}

	/**
	 * The polygons are in tile output coordinates. A non-mask box gives an empty list.
	 */
	private static List<Polygon> toPolygons(int imageWidth, int imageHeight, DetectedObjects.DetectedObject result)
	{
		String className = result.getClassName();
		BoundingBox box = result.getBoundingBox();
		
		if (box instanceof Mask mask)
		{
			int x = 0;
			int y = 0;
			int w = imageWidth;
			int h = imageHeight;
			
			// A full-image mask spans the whole output; otherwise its fractional box is scaled,
			// e.g. x 0.25 of a 1024 output gives 256. Negative offsets are clamped to zero without
			// shrinking the width or height.
			if (!mask.isFullImageMask())
			{
				x = (int) (mask.getX() * imageWidth);
				y = (int) (mask.getY() * imageHeight);
				w = (int) (mask.getWidth() * imageWidth);
				h = (int) (mask.getHeight() * imageHeight);

				if (x < 0) x = 0;
				if (y < 0) y = 0;
			}
			float[][] probDist = mask.getProbDist();
			// Scale from mask cells to tile output coordinates.
			AffineTransformation toOutput = new AffineTransformation(
					(double) w / probDist[0].length, 0, x,
					0, (double) h / probDist.length, y);
			return VectorizeQuick.toPolygons(probDist).stream()
				.map(poly -> (Polygon) toOutput.transform(poly))
				.toList();
		}
		return List.of();
	}
	
	/**
	 * Capped at progressBeforeClose and posted on the Swing event thread, because the worker does
	 * not run on that thread.
	 */
	private static void setProgress(ProgressMonitor pm, int progress)
	{
		SwingUtilities.invokeLater(() -> pm.setProgress(Math.min(progress, progressBeforeClose)));
	}
	
	/**
	 * Adapts djl's model download and loading progress to the monitor.
	 */
	private static Progress toDJLProgress(ProgressMonitor pm)
	{
		return new ModelLoadingProgress(pm);
	}
}
