/*
 * Derives a territory's 3D styling by reading a TerritoryRenderer's private fields through
 * reflection, falling back to defaults when a field is missing, inaccessible or of the wrong type.
 * It then answers zoom, fill, border, opacity and colour queries for selected and unselected
 * states. A null renderer yields a style that is filled, never hidden by zoom, and has no border.
 */
package org.cymetix.manager.display.render3d;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.lang.reflect.Field;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;

final class Territory3DRenderStyle {
	/**
	 * Each field is looked up once at class load; a null entry makes read return its fallback.
	 */
	private static final Field BORDER_ALPHA_FIELD = field("border_alpha");
	private static final Field OPACITY_OVERRIDE_FIELD = field("opacityOverride");
	private static final Field COLOR_OVERRIDE_FIELD = field("colorOverride");
	private static final Field FILL_INTERIOR_FIELD = field("fillInterior");
	private static final Field BORDER_TYPE_FIELD = field("borderType");
	private static final double DEFAULT_BORDER_OPACITY = Renderer.alpha80.getAlpha();

	private final double zoomThreshold;
	private final double borderOpacity;
	private final Double opacityOverride;
	private final Color colorOverride;
	private final Renderer3D.BorderType borderType;
	private final boolean fillInterior;

	private Territory3DRenderStyle(double zoomThreshold, double borderOpacity, Double opacityOverride,
			Color colorOverride, Renderer3D.BorderType borderType, boolean fillInterior) {
		this.zoomThreshold = zoomThreshold;
		this.borderOpacity = borderOpacity;
		this.opacityOverride = opacityOverride;
		this.colorOverride = colorOverride;
		this.borderType = borderType;
		this.fillInterior = fillInterior;
	}

	static Territory3DRenderStyle from(TerritoryRenderer renderer) {
		// The infinite threshold means a territory without a renderer is never hidden by zooming
		// out.
		if (renderer == null)
			return new Territory3DRenderStyle(Double.POSITIVE_INFINITY, DEFAULT_BORDER_OPACITY, null, null, null, true);

		AlphaComposite borderAlpha = read(renderer, BORDER_ALPHA_FIELD, AlphaComposite.class, Renderer.alpha80);
		AlphaComposite opacityOverride = read(renderer, OPACITY_OVERRIDE_FIELD, AlphaComposite.class, null);
		Color colorOverride = read(renderer, COLOR_OVERRIDE_FIELD, Color.class, null);
		Renderer3D.BorderType borderType = read(renderer, BORDER_TYPE_FIELD, Renderer3D.BorderType.class, null);
		Boolean fillInterior = read(renderer, FILL_INTERIOR_FIELD, Boolean.class, Boolean.TRUE);

		return new Territory3DRenderStyle(renderer.getZoomThreshold(),
				borderAlpha == null ? DEFAULT_BORDER_OPACITY : borderAlpha.getAlpha(),
				opacityOverride == null ? null : Double.valueOf(opacityOverride.getAlpha()), colorOverride, borderType,
				fillInterior);
	}

	double zoomThreshold() {
		return zoomThreshold;
	}

	boolean renderFill() {
		return fillInterior;
	}

	/**
	 * A border is drawn only when a type is set and it is not NONE.
	 */
	boolean renderBorder(boolean isSelected) {
		return borderType != null && borderType != Renderer3D.BorderType.NONE;
	}

	Renderer3D.BorderType borderType() {
		return borderType;
	}

	double fillOpacity(boolean isSelected, double defaultOpacity) {
		if (isSelected)
			return Renderer.alpha80.getAlpha();
		if (!fillInterior)
			return 0.0;
		// The override is divided by 15 here but used undivided for borders; an override alpha of
		// 0.6 gives a fill of 0.04.
		if (opacityOverride != null)
			return clamp(opacityOverride / 15.0);
		// Without an override the fill takes the lower of the border opacity and the caller's
		// default; 0.8 and 0.5 give 0.5.
		return clamp(Math.min(borderOpacity, defaultOpacity));
	}

	double borderOpacity(boolean isSelected) {
		if (isSelected)
			return Renderer.alpha80.getAlpha();
		return clamp(opacityOverride == null ? borderOpacity : opacityOverride);
	}

	Color colorFor(RRObject object) {
		// A colour override replaces the object's own colour for every territory drawn with this
		// style.
		return colorOverride == null ? object.color() : colorOverride;
	}

	/**
	 * Makes the declared field accessible, or returns null if it does not exist or access is
	 * refused.
	 */
	private static Field field(String name) {
		try {
			Field f = TerritoryRenderer.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException | SecurityException ex) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T read(TerritoryRenderer renderer, Field field, Class<T> type, T fallback) {
		if (field == null)
			return fallback;
		try {
			Object value = field.get(renderer);
			return type.isInstance(value) ? (T) value : fallback;
		} catch (IllegalAccessException | SecurityException ex) {
			return fallback;
		}
	}

	/**
	 * Limits opacity to [0, 1]; 1.3 becomes 1.0 and -0.2 becomes 0.0.
	 */
	private static double clamp(double opacity) {
		return Math.max(0.0, Math.min(1.0, opacity));
	}
}
