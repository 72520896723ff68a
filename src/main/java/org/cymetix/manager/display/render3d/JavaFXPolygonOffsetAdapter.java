package org.cymetix.manager.display.render3d;

import javafx.scene.Node;

public final class JavaFXPolygonOffsetAdapter
{
	static final double ELEVATION_BAND_METERS = 0.03;
	static final int MAX_ELEVATION_BAND = 3;
	private static final int FRONTMOST_GROUND_OFFSET_UNITS = 1;

	private JavaFXPolygonOffsetAdapter()
	{
	}

	/**
	 * Lifts the wrapper by the elevation band derived from the polygon-offset
	 * units, without changing the JavaFX mesh. When disabled, the wrapper is
	 * left where it is.
	 */
	public static <T extends Node> T applyToWrapper(T wrapper, boolean enabled, int factor, int units)
	{
		if(wrapper != null)
			wrapper.setTranslateY(wrapper.getTranslateY() - elevationOffsetMeters(enabled, factor, units));
		return wrapper;
	}

	static double elevationOffsetMeters(boolean enabled, int factor, int units)
	{
		if(!enabled)
			return 0.0;

		// Smaller offset units map to higher elevation bands; the frontmost
		// ground units get the top band.
		int offsetRange = 200 - FRONTMOST_GROUND_OFFSET_UNITS;
		// Units 1 give 199/199 = 1, which is band 3 (0.09 m). Units 100 give about 0.503, which is
		// band 1 (0.03 m). Units of 200 or more give band 0.
		double normalizedOffset = offsetRange <= 0 ? 0.0 : (200 - units) / (double) offsetRange;
		normalizedOffset = Math.max(0.0, Math.min(1.0, normalizedOffset));
		// The epsilon keeps values that land exactly on a band boundary from flooring one band too
		// low through rounding.
		int elevationBand = Math.min(MAX_ELEVATION_BAND, (int) Math.floor((normalizedOffset * MAX_ELEVATION_BAND) + 1.0e-9));
		return elevationBand * ELEVATION_BAND_METERS;
	}
}
