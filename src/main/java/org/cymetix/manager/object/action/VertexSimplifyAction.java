/*
 * Reduces the vertex count of a path, region or 3D polygon as a toolbar action. actionPerformed
 * runs the subclass's simplify(), which records vertex counts in the shared before and after
 * fields and stores its result. When the two counts are equal, the user is told nothing more can
 * be dropped. Otherwise a confirm dialog shows both counts, and OK passes the stored result to the
 * onSuccess consumer. Each subclass gets its input and its consumer from suppliers set through
 * fluent setters.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import javax.swing.JOptionPane;

import org.cymetix.api.data.Path;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.Polygon;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;

public abstract class VertexSimplifyAction extends ToolButtonAction {
	
	/**
	 * Vertex count of the input, read by actionPerformed after simplify(); a value equal to after
	 * means nothing changed.
	 */
	protected int before = 0;
	
	protected int after = 0;
	
	protected abstract Object simplify();
	
	protected abstract void onSuccess();
	
	public VertexSimplifyAction() {
		super("Simplify",
				new ToolIcon("239.png", 24),
				"Simplify the geometry by eliminating vertex details that can't be seen on the map.");
	}
	
	/**
	 * Tries normalizePrecision with the values 1, 2, 4 and 8 in order, each time on the original
	 * input rather than the previous result, and stops at the first value that lowers the count.
	 * Example: for 120 vertices, value 1 gives 120 and value 2 gives 97, so 97 is returned. If no
	 * value lowers the count, the value-8 result is returned with after equal to before.
	 */
	protected final <T> T simplifyPolygon(T current, GeographicAssistant.SimplificationProfile profile,
			BiFunction<T, GeographicAssistant.SimplificationOptions, T> simplify, ToIntFunction<T> count) {
		
		before = count.applyAsInt(current);
		
		T result = current;
		for (float i : new float[] {1f, 2f, 4f, 8f})
		{
			result = simplify.apply(current, GeographicAssistant.SimplificationOptions.manual(profile, i));
			after = count.applyAsInt(result);
			if (after<before)
				break;
		}
		
		return result;
	}
	
	public static class PathAction extends VertexSimplifyAction {
		private Supplier<Path> path = null;
		private Consumer<Path> onSuccess = null;
		Path simplifiedData = null;
		@Override
		protected Object simplify() {
			
			// The path uses its own chain of values 1, 2 and 4 and moves on only while the count
			// is unchanged; the supplier is queried again for each attempt.
			before = path.get().getNumberOfCoordinates();
			
			simplifiedData = GeographicAssistant.normalizePrecision(path.get(), 1f);
			
			after = simplifiedData.getNumberOfCoordinates();
			
			if (before==after) {
				simplifiedData = GeographicAssistant.normalizePrecision(path.get(), 2f);
				after = simplifiedData.getNumberOfCoordinates();
				if (before==after) {
					simplifiedData = GeographicAssistant.normalizePrecision(path.get(), 4f);
					after = simplifiedData.getNumberOfCoordinates();
				}
			}

			return simplifiedData;
			
		}
		public VertexSimplifyAction.PathAction path(Supplier<Path> path) {
			this.path = path;
			return this;
		}
		public VertexSimplifyAction.PathAction onSuccess(Consumer<Path> onSuccess) {
			this.onSuccess = onSuccess;
			return this;
		}
		@Override
		protected void onSuccess() {
			if (onSuccess!=null) onSuccess.accept(simplifiedData);
		}
	}
	
	public static class RegionAction extends VertexSimplifyAction {
		private Supplier<Region> region = null;
		private Consumer<Region> onSuccess = null;
		/**
		 * Regions default to the NATURAL profile unless profile() sets another supplier.
		 */
		private Supplier<GeographicAssistant.SimplificationProfile> profile = () -> GeographicAssistant.SimplificationProfile.NATURAL;
		Region simplifiedData = null;
		@Override
		protected Object simplify() {
			
			simplifiedData = simplifyPolygon(region.get(), profile.get(),
					GeographicAssistant::normalizePrecision, Region::getNumberOfBorderCoordinates);
			
			return simplifiedData;
			
		}
		public VertexSimplifyAction.RegionAction region(Supplier<Region> region) {
			this.region = region;
			return this;
		}
		public RegionAction profile(Supplier<GeographicAssistant.SimplificationProfile> profile) {
			this.profile = profile;
			return this;
		}
		public VertexSimplifyAction.RegionAction onSuccess(Consumer<Region> onSuccess) {
			this.onSuccess = onSuccess;
			return this;
		}
		@Override
		protected void onSuccess() {
			if (onSuccess!=null) onSuccess.accept(simplifiedData);
		}
	}
	
	public static class Element3DAction extends VertexSimplifyAction {
		private Supplier<Element3D> element3d = null;
		private Consumer<Element3D> onSuccess = null;
		/**
		 * 3D elements default to the BUILDING profile unless profile() replaces it.
		 */
		private Supplier<GeographicAssistant.SimplificationProfile> profile = () -> GeographicAssistant.SimplificationProfile.BUILDING;
		Element3D simplifiedData = null;
		@Override
		protected Object simplify() {
			
			Element3D current = element3d.get();
			final Element3D result;
			
			if (current instanceof Polygon p) {
				result = simplifyPolygon(p, profile.get(),
						GeographicAssistant::normalizePrecision, (polygon) -> polygon.points().length);
			} else {
				// Only Polygon elements are simplified; any other element is returned as is with
				// both counts zeroed, so actionPerformed reports no simplification.
				after = 0; before = 0;
				result = current;
			}
			
			simplifiedData = result;
			
			return simplifiedData;
		}
		public VertexSimplifyAction.Element3DAction element3d(Supplier<Element3D> element3d) {
			this.element3d = element3d;
			return this;
		}
		public Element3DAction profile(Supplier<GeographicAssistant.SimplificationProfile> profile) {
			this.profile = profile;
			return this;
		}
		public VertexSimplifyAction.Element3DAction onSuccess(Consumer<Element3D> onSuccess) {
			this.onSuccess = onSuccess;
			return this;
		}
		@Override
		protected void onSuccess() {
			if (onSuccess!=null) onSuccess.accept(simplifiedData);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		simplify();
		
		if (before==after) {
			JOptionPane.showMessageDialog(null,
					"No further simplification can be\n" +
							"automatically made to the geometry.");
			return;
		}
		int cmd = JOptionPane.showConfirmDialog(null,
				"The geometry can be simplified\n" +
				"from "+before+" verticies to "+after+" verticies.\n" +
				"Do you wish to drop these "+(before-after)+" verticies?",
				"Simplify",
				JOptionPane.OK_CANCEL_OPTION);
		
		// Cancel or closing the dialog leaves the geometry untouched, since onSuccess is never
		// called.
		if (cmd==JOptionPane.OK_OPTION) {
			onSuccess();
		}
	}
}
