/*
 * Enlarges a region's border polygon away from its center as a toolbar action, mirroring
 * VertexContractAction. actionPerformed calls expand() and triggers onSuccess() only for a
 * non-null result. RegionAction hands the enlarged copy from one call to the other through
 * expandedData.
 */
package org.cymetix.manager.object.action;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Region;
import org.cymetix.manager.util.ToolButtonAction;

public abstract class VertexExpandAction extends ToolButtonAction {
	public VertexExpandAction() {
		super("EXPAND",
				new FlatSVGIcon("org/cymetix/manager/palette/iconset1/wm_expand_polygon.svg",24,24),
				"Expand the polygon of the selected region");
	}
	protected abstract Object expand();
	protected abstract void onSuccess();
	public static class RegionAction extends VertexExpandAction {
		/**
		 * 255/250 = 1.02, the reciprocal of the contraction factor: a vertex 10 degrees from the
		 * center moves to 10.2.
		 */
		static final double EXPANSION_FACTOR = (double)255 / (double)250;
		private Supplier<Region> region = null;
		private Consumer<Region> onSuccess = null;
		Region expandedData = null;
		@Override protected Object expand() {
			final Region sourceRegion = (region==null?null:region.get());
			// A null supplier, a null region or fewer than 3 border points yields null, so no
			// onSuccess follows.
			if (sourceRegion==null || sourceRegion.getNumberOfBorderCoordinates()<3) return null;
			else {
				expandedData = expand(sourceRegion);
				return expandedData;
			}
		}
		public RegionAction region(Supplier<Region> region) {
			this.region = region;
			return this;
		}
		public RegionAction onSuccess(Consumer<Region> onSuccess) {
			this.onSuccess = onSuccess;
			return this;
		}
		@Override protected void onSuccess() {
			if (onSuccess!=null) onSuccess.accept(expandedData);
		}
		/**
		 * Returns a new editable region with the source colour, each vertex scaled about
		 * getCenter() and its uncertainty kept.
		 */
		private static Region.Editable expand(Region region) {
			final Coordinate center = region.getCenter();
			final Region.Editable expanded = new Region.Editable();
			expanded.setColor(region.getColor());
			for (Coordinate c : region.getBorderAsCoordinates())
				expanded.addBorderCoordinate(
						new Coordinate(
								center.latitude+(c.latitude-center.latitude)*EXPANSION_FACTOR,
								center.longitude+(c.longitude-center.longitude)*EXPANSION_FACTOR,
								c.uncertainty));
			return expanded;
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		if (expand()!=null)
			onSuccess();
	}
}
