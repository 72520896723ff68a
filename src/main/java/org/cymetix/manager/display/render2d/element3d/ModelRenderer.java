/*
 * Draws a model's footprint from above after moving the graphics origin to the model's metre
 * offset and rotation. The footprint is cached on the model. If none exists and a glTF source is
 * set, a building model is loaded and its footprint computed; load failures and non-building
 * sources store a shared default circle instead. If there is still no footprint, a rectangle from
 * the model size or a 5 m square is used. Wireframe styles draw an outline and the other styles
 * fill.
 */
package org.cymetix.manager.display.render2d.element3d;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;

import javafx.scene.Group;

import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.file.GLTFImporter;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.resource.analysis.CreateLOD0Footprint;

public class ModelRenderer extends Element3DRenderer<Model> {

	/**
	 * Shared 5 m diameter circle centered on the origin; every model that falls back stores this
	 * same instance.
	 */
	public static final Path2D.Double default_lod0_footprint = new Path2D.Double(new Ellipse2D.Double(-2.5, -2.5, 5f, 5f));

	@Override
	public void render(final Point centerPointInPixels,
			final Model model,
			final Renderer.RenderedStyle style,
			final ExternalConditions externalconditions,
			final MapGraphics map,
			double xpixPerM,
			double ypixPerM,
			final Color colorOfWireframe) {

		if(model == null
				|| centerPointInPixels == null) {
			return;
		}

		// Order matters: pixel center first, then scaling, so the model offset, rotation pivot and
		// footprint coordinates are all in metres.
		map.g.translate(centerPointInPixels.x, centerPointInPixels.y);
		map.g.scale(xpixPerM, ypixPerM);
		map.g.translate(model.dx, model.dy);
		if(model.rx != 0d) {
			map.g.rotate(model.rx, 0d, 0d);
		}

		Shape footprint = model.lod0_footprint;

		// After this block lod0_footprint is non-null, so loading is attempted at most once per
		// model.
		if(model.lod0_footprint == null
				&& model.gltfModelSource != null) {

			// only building models are loaded to compute a footprint; others use the default
			if(model.gltfModelSource.contains("buildings")) {

				// find the first-level footprint from the gltf model in the resource cache.
				try {
					File modelfile = new InstalledFile(model.gltfModelSource).toFile();
					// Strips a leading slash so the path can be joined under the user cache
					// folder.
					String cacheRelativeModelSource = model.gltfModelSource.startsWith("/") ? model.gltfModelSource.substring(1) : model.gltfModelSource;

					// Asset paths prefer the installed copy, then the user cache; if neither
					// exists, the thrown exception lands in the catch and the default circle is
					// stored.
					if(model.gltfModelSource.startsWith("/assets/models/")
							|| model.gltfModelSource.startsWith("assets/models/")) {
						File installedModelFile = new InstalledFile(cacheRelativeModelSource).toFile();
						File cacheModelFile = new File(IOUtilities.getUserPath(), "caches/"+cacheRelativeModelSource);
						if(installedModelFile.exists()) {
							modelfile = installedModelFile;
						} else if(cacheModelFile.exists()) {
							modelfile = cacheModelFile;
						} else {
							throw new FileNotFoundException(model.gltfModelSource);
						}
					} else if(model.gltfModelSource.startsWith(IOUtilities.getOSRoot())
							|| model.gltfModelSource.startsWith("file://")
							|| model.gltfModelSource.startsWith("~/")) {
						modelfile = new Source(model.gltfModelSource).toFile();
					}

					Group group = new GLTFImporter().load(modelfile);

					model.lod0_footprint = CreateLOD0Footprint.footprintXZ(group, 2d, 0.1d);

				} catch(final Exception ex) {
					// Storing the default means a failed load is not retried on later frames.
					model.lod0_footprint = default_lod0_footprint;
					ex.printStackTrace();
				}
			} else {
				model.lod0_footprint = default_lod0_footprint;
			}

			footprint = model.lod0_footprint;
		}

		if(footprint == null) {
			if(model.sx != 0f
					&& model.sy != 0f) {
				// Centered on the model origin, e.g. sx 4 and sy 6 give a box from (-2, -3), 4 m
				// wide and 6 m tall.
				footprint = new Rectangle2D.Double(-model.sx / 2f, -model.sy / 2f, model.sx, model.sy);
			} else {
				// default size of 5 m when the model has no size assigned
				footprint = new Rectangle2D.Double(-2.5d, -2.5d, 5d, 5d);
			}
		}

		if(style == Renderer.RenderedStyle.WIREFRAME
				|| style == Renderer.RenderedStyle.DASHED
				|| style == Renderer.RenderedStyle.DOTTED) {
			map.g.draw(footprint);
		} else  {
			map.g.fill(footprint);
		}
	}
}
