/*
 * Shrinks a region's border polygon toward its center as a toolbar action. actionPerformed calls
 * contract() and calls onSuccess() only when contract() returns non-null. RegionAction gets its
 * input from a region supplier and its output goes to a consumer, both set through fluent setters.
 * The shrunken copy passes from contract() to onSuccess() in contractedData.
 */
package org.cymetix.manager.object.action;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Region;
import org.cymetix.manager.util.ToolButtonAction;

public abstract class VertexContractAction extends ToolButtonAction {
	public VertexContractAction() {
		super("CONTRACT",
				new FlatSVGIcon("org/cymetix/manager/palette/iconset1/wm_contract_polygon.svg",24,24),
				"Contract the polygon of the selected region");
	}
	protected abstract Object contract();
	protected abstract void onSuccess();
	public static class RegionAction extends VertexContractAction {
		/**
		 * 250/255, about 0.9804: each vertex keeps that share of its offset from the center, so a
		 * vertex 10 degrees north of it ends about 9.804 degrees north.
		 */
		private final static double contractionFactor = (double)(255-5) / (double)255;
		private Supplier<Region> region = null;
		private Consumer<Region> onSuccess = null;
		Region contractedData = null;
		@Override protected Object contract() {
			final Region sourceRegion = (region==null?null:region.get());
			// An absent supplier, a null region or fewer than 3 border points yields null, so
			// onSuccess is skipped and contractedData keeps its previous value.
			if (sourceRegion==null || sourceRegion.getNumberOfBorderCoordinates()<3) return null;
			else {
				contractedData = contract(sourceRegion);
				return contractedData;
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
			if (onSuccess!=null) onSuccess.accept(contractedData);
		}
		/**
		 * Builds a new editable region with the source colour, scaling each vertex about
		 * getCenter() and copying its uncertainty unchanged.
		 */
		public static Region.Editable contract(Region region) {
			final Coordinate center = region.getCenter();
			final Region.Editable contracted = new Region.Editable();
			contracted.setColor(region.getColor());
			for (Coordinate c : region.getBorderAsCoordinates())
				contracted.addBorderCoordinate(
						new Coordinate(
								center.latitude+(c.latitude-center.latitude)*contractionFactor,
								center.longitude+(c.longitude-center.longitude)*contractionFactor,
								c.uncertainty));
			return contracted;
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		if (contract()!=null)
			onSuccess();
	}
}
