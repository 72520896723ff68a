/*
 * Renders an aggregate group as one JavaFX group with at most one child per instance index. Each
 * instance either copies a resolved member template's elements to that instance's position, or
 * renders the group's own element at that index. The whole group is then moved by the aggregate's
 * dx and dy and turned about the vertical axis.
 */
package org.cymetix.manager.display.render3d.element3d;

import java.util.List;

import javafx.scene.Group;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.AggregateGroup;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.manager.display.render3d.Pattern3DRenderer;
import org.cymetix.manager.display.render3d.RenderPreparationService;
import org.cymetix.model.world.location.relationship.ArrangementRenderResolver;

public class AggregateGroup3DRenderer extends Element3DRenderer<AggregateGroup> {

	@Override
	public Group render(AggregateGroup ag, ExternalConditions externalconditions) {
		// Supplies no preparation service, and the next overload then supplies no templates and
		// seed 0.
		return render(ag, externalconditions, null);
	}

	public Group render(AggregateGroup ag, ExternalConditions externalconditions, RenderPreparationService preparationService) {
		return render(ag, externalconditions, preparationService, null, 0L);
	}

	public Group render(AggregateGroup ag, ExternalConditions externalconditions, RenderPreparationService preparationService, List<? extends MemberTemplate> templates, long objectSeed) {
		Group g = new Group();
		if(ag == null) return g;
		
		for(int i = 0; i < ag.instances(); i++) {
			final int _i = i;
			// The index and the seed are both passed on, so the chosen template can differ per
			// instance. A null or empty template falls back to the group's own element.
			final MemberTemplate template = ArrangementRenderResolver.templateFor(templates, i, objectSeed);
			if(template != null && template.template != null && !template.template.isEmpty()) {
				// Retrieve position
				final CoordinateRelativePosition position = ag.element(i).<CoordinateRelativePosition>map((CoordinateRelativePosition e) -> {
					return e;
				}).orElseGet(() -> {
					return ag.location(_i);
				});
				
				// Render template
				final Group member = new Group();
				for(Element3D element : template.template.getElements()) {
					member.getChildren().add(Pattern3DRenderer.renderElement3D(element, externalconditions, preparationService));
				}
				
				// Translate member
				member.getTransforms().add(new Translate(position.dx, position.dz, position.dy));
				if(position instanceof Element3D _e && _e.rx != 0.0F) {
					member.getTransforms().add(new Rotate(Math.toDegrees(-_e.rx), Rotate.Y_AXIS));
				}
				
				g.getChildren().add(member);
			} else {
				// Render element
				ag.element(i).ifPresent((e3d) -> {
					g.getChildren().add(Pattern3DRenderer.renderElement3D(e3d, externalconditions, preparationService));
				});
			}
		}
		
		// Apply transform
		g.getTransforms().add(new Translate(ag.dx, 0, ag.dy));
		if(ag.rx != 0.0) {
			g.getTransforms().add(new Rotate(Math.toDegrees(-ag.rx), Rotate.Y_AXIS));
		}
		
		return g;
	}

}
