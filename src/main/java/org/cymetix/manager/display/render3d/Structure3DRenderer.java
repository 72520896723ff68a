/*
 * Builds the 3D scene node for a structure object on the view's date. The object's attributes and
 * structure appearance go into an ExternalConditions, which selects a Pattern3D and parameterises
 * the rendering of its elements. The elements are gathered into one group and placed at the
 * object's latitude and longitude. If no pattern or no renderable element is found, a plain white
 * box sized from the resolved height is placed instead. Null is returned when zoomed out past the
 * visibility threshold or when the object has no position.
 */
package org.cymetix.manager.display.render3d;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.transform.Scale;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.render3d.element3d.Model3DRenderer;
import org.cymetix.manager.display.render3d.util.TextureManagedLOD;
import org.cymetix.model.world.structure.relationship.StructureData;
import org.cymetix.model.world.structure.relationship.StructureRenderResolver;
import org.cymetix.model.world.structure.relationship.StructureRenderer;

public class Structure3DRenderer extends Stub3DRenderer {
	private static final double DEFAULT_STRUCTURE_WIDTH_METERS = 5.0;
	private static final double DEFAULT_STRUCTURE_HEIGHT_METERS = 3.0;
	private static final PhongMaterial DEFAULT_STRUCTURE_MATERIAL = new PhongMaterial(Color.WHITE);
	private static final Pattern3DRenderer p3dr = new Pattern3DRenderer();
	
	@Override
	public Group render(RRObject object, boolean isSelected, Location3DRenderer.ViewContext view) {
		// A larger radians-per-pixel value means the view is zoomed further out, so structures are
		// hidden above the threshold.
		if (object == null || view == null || view.radiansPerPixel() > StructureRenderer.zoomThreshold_Visible)
			return null;
		
		// A location, when present, takes precedence and its center is used; otherwise the state's
		// own coordinate is used.
		Location l = (Location) object.stateOn(view.date()).location();
		Coordinate e = l == null ? object.stateOn(view.date()).coordinate() : l.getCenter();
		
		if (e == null || e == Coordinate.NOWHERE)
			return null;
		
		StructureData structure = object.stateOn(view.date()).appearance(StructureData.class);
		ExternalConditions externalConditions = externalConditionsFor(object, structure, view.date(), e);
		StructureRenderResolver.ResolvedStructure resolved = StructureRenderResolver.resolve(structure, externalConditions);
		// Resolved values are written back into the conditions before AssetCatalog and the element
		// renderers read them.
		resolved.applyTo(externalConditions);
		
		Pattern3D pattern = resolved.geometry();
		// The catalog default is consulted only when the subtype declares styles; otherwise a
		// missing geometry leads straight to the box.
		if (pattern == null && object.subtype() != null && object.subtype().hasStyles()) {
			pattern = AssetCatalog.getDefault(externalConditions).orElse(null);
		}
		
		if (pattern == null)
			return createDefaultStructureNode(object, e, resolved.height(), view);
		
		// The seed comes from the object's name randomizer and is passed to every element render,
		// giving per-object variation.
		long objectSeed = object.name().getRandomizer().nextLong();
		Group n = createPatternGroup(pattern, externalConditions, view.preparationService(), objectSeed);
		if (n == null)
			return createDefaultStructureNode(object, e, resolved.height(), view);
		
		markPointLit(n);
		Group g = view.map().placeAtLatLon(n, Math.toDegrees(e.latitude), Math.toDegrees(e.longitude), view.groundY());
		g.setUserData(object);
		return g;
	}
	
	private Group createDefaultStructureNode(RRObject object, Coordinate e, double height,
			Location3DRenderer.ViewContext view) {
		// A NaN, infinite, zero or negative height falls back to 3 m, so such a structure becomes
		// a 5 x 3 x 5 m box.
		double h = Double.isFinite(height) && height > 0.0 ? height : DEFAULT_STRUCTURE_HEIGHT_METERS;
		Box b = new Box(DEFAULT_STRUCTURE_WIDTH_METERS, h, DEFAULT_STRUCTURE_WIDTH_METERS);
		b.setMaterial(DEFAULT_STRUCTURE_MATERIAL);
		markPointLit(b);
		Group g = view.map().placeAtLatLon(b, Math.toDegrees(e.latitude), Math.toDegrees(e.longitude),
				view.groundY() + (h / 2.0));
		g.setUserData(object);
		return g;
	}
	
	/**
	 * Packs date, type, subtype, colour and position into conditions; height is added only when
	 * positive and finite, and condition only when it differs from NORMAL.
	 */
	private ExternalConditions externalConditionsFor(RRObject object, StructureData structure, CalendarDate date,
			Coordinate e) {
		ExternalConditions ec = new ExternalConditions()
				.date(date)
				.type(object.type().shortName())
				.subtype(object.subtype() == null ? null : object.subtype().shortName())
				.color(object.color())
				.property("latitude", (float) e.latitude)
				.property("longitude", (float) e.longitude);
		
		if (structure != null && Double.isFinite(structure.height()) && structure.height() > 0.0)
			ec.property("height", (float) structure.height());
		
		// A missing structure counts as NORMAL, so it adds no condition property.
		Condition condition = structure == null ? Condition.NORMAL : structure.condition();
		if (condition != null && condition != Condition.NORMAL)
			ec.property("condition", condition.toString());
		
		return ec;
	}
	
	private Group createPatternGroup(Pattern3D p, ExternalConditions ec, RenderPreparationService preparationService,
			long objectSeed) {
		Consumer<Pattern3DController> controllerRegistry = null;
		Group n = new Group();
		p.getElements().stream()
				.filter(epb -> shouldRenderPatternElement(p, epb, ec))
				.map(e -> {
			return textureManagedModel(e, p3dr.render(e, ec, controllerRegistry, preparationService, null, objectSeed), ec.type);
		})
				.forEach(n.getChildren()::add);
		
		if (n.getChildren().isEmpty())
			return null;
		
		// Flips the Y and Z axes of the whole pattern group when mapping it into the scene.
		n.getTransforms().add(new Scale(1, -1, -1));
		return n;
	}
	
	/**
	 * A rendered Model that carries a model file is wrapped in a TextureManagedLOD, with the
	 * rendered group as its only level at distance 0.0; other elements are returned unchanged.
	 */
	private Node textureManagedModel(Element3D element, Group renderedElement, String objectType) {
		if (element instanceof Model && renderedElement instanceof Model3DRenderer.ModelGroup mg
				&& mg.modelFile() != null) {
			TextureManagedLOD managed = new TextureManagedLOD(mg.modelFile(), objectType);
			managed.addLevel(renderedElement, 0.0);
			return managed;
		}
		
		return renderedElement;
	}
	
	/**
	 * For a Building whose pattern has exactly two elements, exactly one of them a Model, only the
	 * Model is drawn; for example [Model, Box] renders just the Model, while every element of any
	 * other pattern passes.
	 */
	private boolean shouldRenderPatternElement(Pattern3D p, Element3D element, ExternalConditions ec) {
		boolean hasMultipleLOD = Objects.equals(ec.type, "Building") && p.getElements().size() == 2
				&& ((p.getElements().get(0) instanceof Model && !(p.getElements().get(1) instanceof Model))
						|| (p.getElements().get(1) instanceof Model && !(p.getElements().get(0) instanceof Model)));
		return !hasMultipleLOD || element instanceof Model;
	}
	
}
