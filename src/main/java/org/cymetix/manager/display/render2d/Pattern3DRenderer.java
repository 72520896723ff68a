/*
 * Draws a Pattern3D's elements onto the map's Graphics2D. Each element is dispatched by its
 * runtime type to one of the shared per-type renderers, with pixels-per-meter factors read from
 * map.dp. Each public entry point (centre given as a coordinate or a pixel point, with or without
 * member templates, shadow, or right-angle markers) funnels into renderElement or a per-type
 * renderer. renderElement sets paint, composite or stroke from the RenderedStyle and the resolved
 * material, draws the element, recurses into ElementGroup children passing that material down,
 * and, when selected, redraws in WIREFRAME with SELECTEDCOLOR. renderElement, renderShadow and
 * both renderRightAngles methods save map.g's transform before drawing and restore it afterwards.
 */
package org.cymetix.manager.display.render2d;

import static org.cymetix.manager.display.render2d.Renderer.DASHEDSTROKE;
import static org.cymetix.manager.display.render2d.Renderer.DOTTEDSTROKE;
import static org.cymetix.manager.display.render2d.Renderer.SELECTEDCOLOR;
import static org.cymetix.manager.display.render2d.Renderer.WIREFRAMESTROKE;
import static org.cymetix.manager.display.render2d.Renderer.alpha10;
import static org.cymetix.manager.display.render2d.Renderer.alpha100;
import static org.cymetix.manager.display.render2d.Renderer.alpha30;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Objects;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.AggregateGroup;
import org.cymetix.api.data.element3d.Block;
import org.cymetix.api.data.element3d.BlockGroup;
import org.cymetix.api.data.element3d.Deployment;
import org.cymetix.api.data.element3d.EdgeGroup;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ElementGroup;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.Primitive;
import org.cymetix.api.data.element3d.RandomGroup;
import org.cymetix.api.data.element3d.Volume;
import org.cymetix.api.data.material.Material;
import org.cymetix.manager.display.render2d.Renderer.RenderedStyle;
import org.cymetix.manager.display.render2d.element3d.AggregateGroupRenderer;
import org.cymetix.manager.display.render2d.element3d.DeploymentRenderer;
import org.cymetix.manager.display.render2d.element3d.FootprintRenderer;
import org.cymetix.manager.display.render2d.element3d.ModelRenderer;
import org.cymetix.manager.display.render2d.element3d.PrimitiveRenderer;

public class Pattern3DRenderer
{
	/**
	 * Converts the map coordinate to a pixel point through map and delegates to the Point
	 * overload, so all pattern drawing works from a pixel centre.
	 */
	public static void render(Coordinate center, Pattern3D pattern, boolean isSelected, RenderedStyle style,
			ExternalConditions externalconditions, MapGraphics map)
	{
		// Convert coordinate to a point on screen
		render(map.getPointForCoordinate(center), pattern, isSelected, style, externalconditions, map);
	}
	
	/**
	 * When the pattern has exactly two elements and one is a Model and the other a Footprint, in
	 * either order, only the Footprint is drawn. Any other pair or any other count draws every
	 * element. No wireframe colour or inherited material is supplied. externalcondittions must be
	 * non-null for two-element patterns because its type is read.
	 */
	public static void render(Point centerPointInPixels, Pattern3D pattern, boolean isSelected, RenderedStyle style,
			ExternalConditions externalcondittions,
			MapGraphics map)
	{
		// A null pattern or null element list draws nothing; an empty list reaches the loop and
		// also draws nothing.
		if (pattern == null || pattern.getElements() == null)
			return;
		
		if (pattern.getElements() != null && pattern.getElements().size() == 2)
		{
			// Special case - a Model rendered on a Footprint(Block)
			boolean hasMultipleLOD = 
					Objects.equals(externalcondittions.type, "Building") &&
					pattern.getElements().size() == 2 &&
					((pattern.getElements().get(0) instanceof Model && 
						!(pattern.getElements().get(1) instanceof Model)) ||
					(pattern.getElements().get(1) instanceof Model && 
							!(pattern.getElements().get(0) instanceof Model)));
			
			Element3D first = pattern.getElements().get(0);
			Element3D second = pattern.getElements().get(1);
			
			// Example: elements [Model, Footprint] pass List.of(second), so only the footprint is
			// drawn; a pair matching neither order draws both.
			if (first instanceof Model && second instanceof Footprint)
				// Render only the footprint, not the model
				renderElements(centerPointInPixels, List.of(second), isSelected, style, externalcondittions, map, null);
			else if (first instanceof Footprint && second instanceof Model)
				// Render only the footprint, not the model
				renderElements(centerPointInPixels, List.of(first), isSelected, style, externalcondittions, map, null);
			else
				// Otherwise render both elements
				renderElements(centerPointInPixels, pattern.getElements(), isSelected, style, externalcondittions, map, null);
			
		}
		else
		{
			renderElements(centerPointInPixels, pattern.getElements(), isSelected, style, externalcondittions, map, null);
		}
	}
	
	/**
	 * Does not filter Model/Footprint pairs. An AggregateGroup goes straight to groupRenderer with
	 * the templates and objectSeed when templates is non-null and non-empty. Every other element,
	 * and a group without templates, goes through renderElement with no wireframe colour or
	 * inherited material. The groupRenderer call here is not wrapped in a transform save and
	 * restore.
	 */
	public static void render(Point centerPointInPixels, Pattern3D pattern, boolean isSelected, RenderedStyle style,
			ExternalConditions externalconditions, MapGraphics map, List<? extends MemberTemplate> templates,
			long objectSeed)
	{
		if (pattern == null || pattern.getElements() == null)
			return;
		
		// The scale factors are read once per call and reused for every group handed to
		// groupRenderer.
		double xpixPerM = map.dp.getXDirectionPixelsPerMeter();
		double ypixPerM = map.dp.getYDirectionPixelsPerMeter();
		
		for (Element3D element : pattern.getElements())
		{
			if (element instanceof AggregateGroup group && templates != null && !templates.isEmpty() == true)
				groupRenderer.render(centerPointInPixels, group, style, externalconditions, map, xpixPerM,
						ypixPerM, null, templates, objectSeed);
			else
				renderElement(centerPointInPixels, element, isSelected, style, externalconditions, map, null, null);
		}
		
	}
	
	/**
	 * Fills the pattern's shadow for the static sun angle in black at alpha10, in meter space
	 * around the centre point. Example: at 2 pixels per meter, a shadow point at (3, -1) lands at
	 * centre plus (6, -2) pixels. The composite is reset to alpha100 and the transform restored;
	 * the paint stays black. pattern is not null-checked here.
	 */
	public static void renderShadow(Point centerPointInPixels, Pattern3D pattern,
			MapGraphics map)
	{
		double xpixPerM = map.dp.getXDirectionPixelsPerMeter();
		double ypixPerM = map.dp.getYDirectionPixelsPerMeter();
		
		AffineTransform saveAT = map.g.getTransform();
		map.g.setPaint(Color.BLACK);
		map.g.setComposite(alpha10);
					
		// Translate must come before scale, so the centre offset stays in pixels while the shape
		// is scaled from meters; swapping them would multiply the centre by the scale.
		map.g.translate(centerPointInPixels.x, centerPointInPixels.y);
		map.g.scale(xpixPerM, ypixPerM);
		map.g.fill(pattern.getShadow(ExternalConditions.sunangle));
		
		map.g.setComposite(alpha100);
		map.g.setTransform(saveAT);
	}
	
	/**
	 * Same as the full overload, with no inherited material.
	 */
	private static void renderElements(Point centerPointInPixels, List<Element3D> elements,
			boolean isSelected, RenderedStyle style, ExternalConditions externalconditions, MapGraphics map,
			Color colorOfWireframe)
	{
		renderElements(centerPointInPixels, elements, isSelected, style, externalconditions, map, colorOfWireframe, null);
	}
	
	/**
	 * Elements are drawn in list order, so later ones paint over earlier ones. inheritedMaterial
	 * applies only to elements that are not Volumes.
	 */
	private static void renderElements(Point centerPointInPixels, List<Element3D> elements,
			boolean isSelected, RenderedStyle style, ExternalConditions externalconditions, MapGraphics map,
			Color colorOfWireframe, Material inheritedMaterial)
	{
		assert centerPointInPixels != null;
		assert elements != null;
		
		for (Element3D element : elements)
			renderElement(centerPointInPixels, element, isSelected, style, externalconditions, map, colorOfWireframe, inheritedMaterial);
	}
	
	/**
	 * Single-element entry point: never drawn as selected, with no inherited material.
	 */
	public static void renderElement(Point centerPointInPixels, Element3D element, RenderedStyle style,
			ExternalConditions externalconditions, MapGraphics map, Color colorOfWireframe)
	{
		assert centerPointInPixels != null;
		assert element != null;
		
		renderElement(centerPointInPixels, element, false, style, externalconditions, map, colorOfWireframe, null);
	}
	
	/**
	 * Draws right-angle markers only for Footprints and for Blocks (through the block's
	 * footprint), passing both marker colours to footprintRenderer. Every other element type draws
	 * nothing. The transform is restored after each element, so each one starts from the caller's
	 * transform.
	 */
	public static void renderRightAngles(Point centerPointInPixels, Pattern3D pattern, RenderedStyle style,
			ExternalConditions externalconditions, MapGraphics map, Color colorExact, Color colorApproximate)
	{
		if (pattern == null || pattern.getElements() == null)
			return;
		
		// Forces full opacity so markers are not faded by a composite left over from an earlier
		// translucent draw.
		map.g.setComposite(alpha100);
		
		double xpixPerM = map.dp.getXDirectionPixelsPerMeter();
		double ypixPerM = map.dp.getYDirectionPixelsPerMeter();
		
		AffineTransform transform2Save = map.g.getTransform();
			
		for (Element3D element : pattern.getElements())
		{
			// Render raw element
			switch (element)
			{
				case Model model -> { /* Right angles never apply to a Model */ }
				case Footprint footprint -> footprintRenderer
						.renderRightAngles(centerPointInPixels, footprint, map, xpixPerM, ypixPerM, colorExact, colorApproximate);
				case Block block -> footprintRenderer
						.renderRightAngles(centerPointInPixels, block.footprint(), map, xpixPerM, ypixPerM, colorExact, colorApproximate);
				case Primitive primitive -> {} // TODO Do primitives have right angles?
				case Deployment deployment -> {} // TODO
				case ElementGroup group -> {} // TODO
				default -> { /* Invalid or unsupported element type*/ }
			}
			
			// Restore saved transform
			map.g.setTransform(transform2Save);
		}
	}
	
	/**
	 * Single-element version of the pattern method above. element is not null-checked; a null
	 * selector in this pattern switch throws NullPointerException.
	 */
	public static void renderRightAngles(Point centerPointInPixels, Element3D element, RenderedStyle style,
			ExternalConditions externalconditions, MapGraphics map, Color colorExact, Color colorApproximate)
	{
		map.g.setComposite(alpha100);
		
		double xpixPerM = map.dp.getXDirectionPixelsPerMeter();
		double ypixPerM = map.dp.getYDirectionPixelsPerMeter();
		
		AffineTransform transform2Save = map.g.getTransform();
			
		// Render raw element
		switch (element)
		{
			case Model model -> {} // TODO Handle right angles of model?
			case Footprint footprint -> footprintRenderer
					.renderRightAngles(centerPointInPixels, footprint, map, xpixPerM, ypixPerM, colorExact, colorApproximate);
			case Block block -> footprintRenderer
					.renderRightAngles(centerPointInPixels, block.footprint(), map, xpixPerM, ypixPerM, colorExact, colorApproximate);
			case Primitive primitive -> {} // TODO Do primitives have right angles?
			case Deployment deployment -> {} // TODO
			case ElementGroup group -> {} // TODO
			default -> { /* Invalid or unsupported element type*/ }
		}
			
		// Restore saved transform
		map.g.setTransform(transform2Save);
	}

	// Renderers for each type of 3D element
	private final static FootprintRenderer			 footprintRenderer  = new FootprintRenderer();
	private final static PrimitiveRenderer			 primitiveRenderer  = new PrimitiveRenderer();
	private final static DeploymentRenderer			 deploymentRenderer = new DeploymentRenderer();
	/**
	 * One groupRenderer serves BlockGroup, EdgeGroup and RandomGroup, as well as AggregateGroup
	 * with templates. All five renderer instances are static, so every call shares them.
	 */
	private final static AggregateGroupRenderer groupRenderer 	        = new AggregateGroupRenderer();
	private final static ModelRenderer               modelRenderer       = new ModelRenderer();
	
	/**
	 * Resolves the material in order: a Volume's own material, then inheritedMaterial, then
	 * Material.Unspecified. A non-Volume child therefore draws with whatever material its
	 * enclosing group resolved. The transform is saved once and restored after the normal draw and
	 * again after the selection overlay.
	 */
	private static void renderElement(Point centerPointInPixels, Element3D element,
			boolean isSelected, RenderedStyle style, ExternalConditions externalconditions, MapGraphics map,
			Color colorOfWireframe, Material inheritedMaterial)
	{
		assert centerPointInPixels != null;
		assert element != null;
		
		// Get the base material
		Material effectiveMaterial = element instanceof Volume volume ? volume.material() : inheritedMaterial;
		
		// In case no material should be inherited or was specified, set the default material
		if (effectiveMaterial == null)
			effectiveMaterial = Material.Unspecified;
		
		double xpixPerM = map.dp.getXDirectionPixelsPerMeter();
		double ypixPerM = map.dp.getYDirectionPixelsPerMeter();
		
		AffineTransform transform2Save = map.g.getTransform();
		
		// Set the fill & border of the block - based on style
		switch (style)
		{
			// TRANSLUCENT fills with the material texture at alpha30; the composite stays at
			// alpha30 after this method returns.
			case TRANSLUCENT:
			{
				map.g.setPaint(effectiveMaterial.getTexture(0.0));
				map.g.setComposite(alpha30);
				break;
			}
			// The WIREFRAME, DASHED and DOTTED styles set only colour and stroke. The composite is
			// left unchanged, so whatever alpha was last set carries over into the outline.
			case WIREFRAME:
			{
				map.g.setColor(colorOfWireframe);
				map.g.setStroke(WIREFRAMESTROKE);
				break;
			}
			case DASHED:
				map.g.setColor(colorOfWireframe);
				map.g.setStroke(DASHEDSTROKE);
				break;
			case DOTTED:
				map.g.setColor(colorOfWireframe);
				map.g.setStroke(DOTTEDSTROKE);
				break;
			// Any other style fills with the material texture fully opaque.
			default:
			{
				map.g.setPaint(effectiveMaterial.getTexture(0.0));
				map.g.setComposite(alpha100);
				break;
			}
		}
		
		// Render raw element
		switch (element)
		{
			// Blocks are drawn through their footprint, and all three group kinds share
			// groupRenderer. Types not listed here draw nothing, but ElementGroup children are
			// still recursed below.
			case Model model 	  -> modelRenderer.render(centerPointInPixels, model, style, externalconditions, map, xpixPerM, ypixPerM, colorOfWireframe);
			case Footprint footprint -> footprintRenderer.render(centerPointInPixels, footprint, style, externalconditions, map, xpixPerM, ypixPerM, colorOfWireframe);
			case Block block 	  -> footprintRenderer.render(centerPointInPixels, block.footprint(), style, externalconditions, map, xpixPerM, ypixPerM, colorOfWireframe);
			case Primitive primitive -> primitiveRenderer.render(centerPointInPixels, primitive, style, externalconditions, map, xpixPerM, ypixPerM, colorOfWireframe);
			case Deployment deployment -> deploymentRenderer.render(centerPointInPixels, deployment, style, externalconditions, map, xpixPerM, ypixPerM, colorOfWireframe);
			case BlockGroup elementGroup -> groupRenderer.render(centerPointInPixels, elementGroup, style, externalconditions, map, xpixPerM, ypixPerM, colorOfWireframe);
			case EdgeGroup elementGroup -> groupRenderer.render(centerPointInPixels, elementGroup, style, externalconditions, map, xpixPerM, ypixPerM, colorOfWireframe);
			case RandomGroup elementGroup -> groupRenderer.render(centerPointInPixels, elementGroup, style, externalconditions, map, xpixPerM, ypixPerM, colorOfWireframe);
			default -> { /* Invalid or unsupported element type*/ }
		}
		
		// Recursively render the group's sub-elements with the inherited material
		if (element instanceof ElementGroup group && group.elements != null)
			renderElements(centerPointInPixels, group.elements, isSelected, style, externalconditions, map, colorOfWireframe, effectiveMaterial);

		// Restore saved transform
		map.g.setTransform(transform2Save);
		
		// If selected, render the selection border on top of everything else
		if (isSelected)
		{
			// The overlay runs after the transform restore, so it starts from the caller's
			// transform. The composite chosen by the style switch is still in effect. Each
			// renderer also receives WIREFRAME and SELECTEDCOLOR explicitly, since they may set
			// their own colour and stroke.
			map.g.setColor(SELECTEDCOLOR);
			map.g.setStroke(WIREFRAMESTROKE);

			// Render raw element
			switch (element)
			{
				// Redraws the same element as an outline after the fill, so the selection border
				// sits on top of it.
				case Model model -> modelRenderer.render(centerPointInPixels, model, RenderedStyle.WIREFRAME, externalconditions, map, xpixPerM, ypixPerM, SELECTEDCOLOR);
				case Footprint footprint -> footprintRenderer.render(centerPointInPixels, footprint, RenderedStyle.WIREFRAME, externalconditions, map, xpixPerM, ypixPerM, SELECTEDCOLOR);
				case Block block -> footprintRenderer.render(centerPointInPixels, block.footprint(), RenderedStyle.WIREFRAME, externalconditions, map, xpixPerM, ypixPerM, SELECTEDCOLOR);
				case Primitive primitive -> primitiveRenderer.render(centerPointInPixels, primitive, RenderedStyle.WIREFRAME, externalconditions, map, xpixPerM, ypixPerM, SELECTEDCOLOR);
				case Deployment deployment -> deploymentRenderer.render(centerPointInPixels, deployment, RenderedStyle.WIREFRAME, externalconditions, map, xpixPerM, ypixPerM, SELECTEDCOLOR);
				case BlockGroup elementGroup -> groupRenderer.render(centerPointInPixels, elementGroup, RenderedStyle.WIREFRAME, externalconditions, map, xpixPerM, ypixPerM, SELECTEDCOLOR);
				case EdgeGroup elementGroup -> groupRenderer.render(centerPointInPixels, elementGroup, RenderedStyle.WIREFRAME, externalconditions, map, xpixPerM, ypixPerM, SELECTEDCOLOR);
				case RandomGroup elementGroup -> groupRenderer.render(centerPointInPixels, elementGroup, RenderedStyle.WIREFRAME, externalconditions, map, xpixPerM, ypixPerM, SELECTEDCOLOR);
				default -> { /* Invalid or unsupported element type*/ }
			}
			
			// Children are passed isSelected unchanged. Each child therefore draws its own
			// WIREFRAME outline plus its own selection overlay, both here and in the earlier child
			// pass. Nested groups repeat this at every level.
			if (element instanceof ElementGroup elementGroup && elementGroup.elements != null)
				renderElements(centerPointInPixels, elementGroup.elements, isSelected, RenderedStyle.WIREFRAME, externalconditions, map, SELECTEDCOLOR, effectiveMaterial);
		}
		
		// Restore saved transform
		map.g.setTransform(transform2Save);
	}
}
