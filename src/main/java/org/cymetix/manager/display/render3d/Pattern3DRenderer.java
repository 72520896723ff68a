/*
 * Turns a Pattern3D into JavaFX Groups, one per element, by dispatching each Element3D on its
 * runtime type to a dedicated sub-renderer. The public render overloads only fill in defaults
 * (null controller registry, preparation service and templates, seed 0) before reaching the full
 * versions. A two-element building made of one Model and one other element keeps only the Model.
 * The static renderElement3D helpers route through one shared instance.
 */
package org.cymetix.manager.display.render3d;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.scene.Group;

import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.AggregateGroup;
import org.cymetix.api.data.element3d.Block;
import org.cymetix.api.data.element3d.Deployment;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ElementGroup;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.PrimitiveGroup;
import org.cymetix.manager.display.render3d.element3d.AggregateGroup3DRenderer;
import org.cymetix.manager.display.render3d.element3d.Block3DRenderer;
import org.cymetix.manager.display.render3d.element3d.Deployment3DRenderer;
import org.cymetix.manager.display.render3d.element3d.Footprint3DRenderer;
import org.cymetix.manager.display.render3d.element3d.Model3DRenderer;
import org.cymetix.manager.display.render3d.element3d.PrimitiveGroup3DRenderer;

/**
 * This is the class which does the 3D renderings for project elements.
 * <p>
 * This takes {@link Pattern3D} and creates <code>javafx.scene.Group</code>s
 * out of its {@link Element3D} instances.
 */
public class Pattern3DRenderer {
	/**
	 * Each instance owns one sub-renderer per element kind and reuses it for every call.
	 */
	private Deployment3DRenderer d3dr = new Deployment3DRenderer();
	private Model3DRenderer m3dr = new Model3DRenderer();
	private Footprint3DRenderer f3dr = new Footprint3DRenderer();
	private Block3DRenderer b3dr = new Block3DRenderer();
	private AggregateGroup3DRenderer g3dr = new AggregateGroup3DRenderer();
	private PrimitiveGroup3DRenderer p3dr = new PrimitiveGroup3DRenderer();

	public List<Group> render(Pattern3D p3d,ExternalConditions externalconditions) {
		return render(p3d, externalconditions, null);
	}

	public List<Group> render(Pattern3D p3d, ExternalConditions externalconditions,
			Consumer<Pattern3DController> controllerRegistry) {
		return render(p3d, externalconditions, controllerRegistry, null);
	}

	public List<Group> render(Pattern3D p3d, ExternalConditions externalconditions,
			Consumer<Pattern3DController> controllerRegistry, List<? extends MemberTemplate> templates, long objectSeed) {
		return render(p3d, externalconditions, controllerRegistry, null, templates, objectSeed);
	}

	public List<Group> render(Pattern3D p3d, ExternalConditions externalconditions,
			Consumer<Pattern3DController> controllerRegistry, RenderPreparationService preparationService) {
		return render(p3d, externalconditions, controllerRegistry, preparationService, null, 0L);
	}

	private List<Group> render(Pattern3D p3d, ExternalConditions externalconditions,
			Consumer<Pattern3DController> controllerRegistry, RenderPreparationService preparationService,
			List<? extends MemberTemplate> templates, long objectSeed) {
		// List.copyOf takes a snapshot, so the index checks below and the stream see the same
		// elements. It throws NullPointerException if the pattern holds a null element.
		List<Element3D> elements = List.copyOf(p3d.getElements());
		
		//A building with exactly one Model and one other element is rendered as the Model only
		boolean hasMultipleLOD = Objects.equals(externalconditions.type, "Building") && elements.size() == 2 && 
				( (elements.get(0) instanceof Model && !(elements.get(1) instanceof Model)) ||
				  (elements.get(1) instanceof Model && !(elements.get(0) instanceof Model)) ); 
		
		// For a Building with [Footprint, Model] the filter keeps only the Model, and the result
		// has one Group. With two Models, or with three elements, every element is rendered in its
		// original order. The list from toList() is unmodifiable.
		List<Group> list = elements.stream()
				.filter(e3d -> !hasMultipleLOD || e3d instanceof Model)
				.map(e3d -> render(e3d, externalconditions, controllerRegistry, preparationService, templates, objectSeed))
				.toList();
		
		
		return list;
	}

	public Group render(Element3D e, ExternalConditions externalconditions,
			Consumer<Pattern3DController> controllerRegistry) {
		return render(e, externalconditions, controllerRegistry, null);
	}

	public Group render(Element3D e, ExternalConditions externalconditions,
			Consumer<Pattern3DController> controllerRegistry, RenderPreparationService preparationService) {
		return render(e, externalconditions, controllerRegistry, preparationService, null, 0L);
	}

	/**
	 * Dispatch picks the first case matching the runtime type, and each sub-renderer receives only
	 * the arguments it takes; Block and PrimitiveGroup get just the conditions. Any other element
	 * kind yields an empty Group, and a null element throws NullPointerException from the switch.
	 */
	public Group render(Element3D e, ExternalConditions externalconditions,
			Consumer<Pattern3DController> controllerRegistry, RenderPreparationService preparationService,
			List<? extends MemberTemplate> templates, long objectSeed) {
		Group group = switch (e) {
		case Deployment d 		-> d3dr.render(d, externalconditions, controllerRegistry, preparationService, templates, objectSeed);
		case Model m 			-> m3dr.render(m, externalconditions, controllerRegistry, preparationService);
		case Footprint f 		-> f3dr.render(f, externalconditions, preparationService, objectSeed);
		case Block b 			-> b3dr.render(b, externalconditions);
		case PrimitiveGroup p  	-> p3dr.render(p, externalconditions);
		case AggregateGroup g 	-> g3dr.render(g, externalconditions, preparationService, templates, objectSeed);
		default -> new Group(); 
		};	
		// Any ElementGroup has its children rendered after the main dispatch, through the shared
		// singleton with no controller registry, templates or seed.
		if (e instanceof ElementGroup eg) {
			eg.elements.forEach(e1 -> renderElement3D(e1, externalconditions, preparationService));
		}
		
		return group;	
	}
	
	/**
	 * Created when the class loads and shared by both static helpers, so all their callers share
	 * the same sub-renderer instances.
	 */
	private static Pattern3DRenderer singleton = new Pattern3DRenderer();
	public static Group renderElement3D(final Element3D e, ExternalConditions externalconditions) {
		return singleton.render(e, externalconditions, null);
	}
	/**
	 * Like the two-argument form but passes a preparation service; the controller registry is
	 * still null.
	 */
	public static Group renderElement3D(final Element3D e, ExternalConditions externalconditions,
			RenderPreparationService preparationService) {
		return singleton.render(e, externalconditions, null, preparationService);
	}
}
