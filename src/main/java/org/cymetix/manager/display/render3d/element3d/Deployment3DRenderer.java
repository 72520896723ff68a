/*
 * Renders a deployment as a grid of unit figures whose count comes from the "strength" property,
 * capped by max_rendered_units and by 200. By default the grid is one instanced placeholder mesh.
 * Only when force_using_full_models is true is each cell rendered separately, from a resolved
 * member template or a thin box, and re-spaced whenever any child's bounds change. Both paths end
 * by moving the group and turning it by the deployment's rx plus pathAngle.
 */
package org.cymetix.manager.display.render3d.element3d;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.Deployment;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.manager.display.render3d.InstancedMesh;
import org.cymetix.manager.display.render3d.Pattern3DController;
import org.cymetix.manager.display.render3d.RRJFXMaterial;
import org.cymetix.manager.display.render3d.RenderPreparationService;
import org.cymetix.model.world.location.relationship.ArrangementRenderResolver;

public class Deployment3DRenderer extends Element3DRenderer<Deployment> {
	/**
	 * Because this is true, placeholder meshes are used unless the force property is set.
	 */
	public static final boolean DEFAULT_TO_USING_PLACEHOLDER_MODELS = true;

	public static final String MAX_RENDERED_UNITS_PROPERTY = "max_rendered_units";
	public static final String FORCE_USING_FULL_MODELS_PROPERTY = "force_using_full_models";
	private static final int MAX_RENDERED_UNITS = 200;

	private static final PhongMaterial PLACEHOLDER_MATERIAL = new RRJFXMaterial(Color.SILVER);

	@Override
	public Group render(Deployment deployment, ExternalConditions externalconditions) {
		return render(deployment, externalconditions, null);
	}

	public Group render(Deployment deployment, ExternalConditions externalconditions, RenderPreparationService preparationService) {
		return render(deployment, externalconditions, null, preparationService, null, 0L);
	}

	public Group render(Deployment deployment, ExternalConditions externalconditions, Consumer<Pattern3DController> controllers, RenderPreparationService preparationService, List<? extends MemberTemplate> templates, long objectSeed) {
		Group g = new Group();

		// Based on Y rendering (height doesn't matter) -- so orient the X,Z to match the expected path angle (Z should be parallel) -- actually we can just rotate the deployment -- add the path angle onto rx

		float strength = externalconditions.properties_number.getOrDefault("strength", 1000f).floatValue();
		float pathAngle = externalconditions.properties_number.getOrDefault("pathAngle", 0f).floatValue();
		// The property can only lower the cap. Values above 200 clamp to 200, negatives clamp to
		// 0, and intValue truncates fractions.
		int maxRenderedUnits = Math.max(0, Math.min(MAX_RENDERED_UNITS, externalconditions.properties_number.getOrDefault(MAX_RENDERED_UNITS_PROPERTY, (float) MAX_RENDERED_UNITS).intValue()));
		strength = Math.min(strength, maxRenderedUnits);
		if(strength <= 0 || maxRenderedUnits == 0) return g;
		long unitsAcross = ((int) Math.sqrt(strength / 4)) * 4;
		long unitsDeep = unitsAcross / 4;
		// The deployment chooses the grid shape from the capped strength, truncated to a whole
		// number.
		unitsAcross = deployment.unitsAcross((long) strength);
		unitsDeep = deployment.unitsDeep((long) strength);
		if (unitsAcross * (double) unitsDeep > maxRenderedUnits) {
			// Scale down larger formations.
			final double scale = Math.sqrt(maxRenderedUnits / ((double) unitsAcross * unitsDeep));
			unitsAcross = Math.max(1, Math.min(maxRenderedUnits, (long) (unitsAcross * scale)));
			unitsDeep = Math.max(1, Math.min(maxRenderedUnits / unitsAcross, (long) (unitsDeep * scale)));
		}

		if(shouldUsePlaceholderModels(externalconditions)) {
			addMergedPlaceholders(g, unitsAcross, unitsDeep);
			applyDeploymentTransform(g, deployment, pathAngle);
			return g;
		}
		
		// Render each unit
		final var unitRenderer = new UnitTemplate3DRenderer();
		double metersPerUnit = 2;
		for(int x = 0; x < unitsAcross; x++) {
			final double px = (x - unitsAcross/2) * metersPerUnit;
			for(int z = 0; z < unitsDeep; z++) {
				final double pz = (z - unitsDeep/2) * metersPerUnit;
				// Each pass adds exactly one child, so the child count here equals x * unitsDeep +
				// z and templates follow the placement order used below.
				MemberTemplate template = ArrangementRenderResolver.templateFor(templates, g.getChildren().size(), objectSeed);
				if(template == null) {
					Box e = new Box(.2, 2, .2);
					e.setMaterial(PLACEHOLDER_MATERIAL);
					e.setCullFace(CullFace.FRONT);
					e.setTranslateX(px);
					// Raised by half its height of 2, so one end rests at y = 0.
					e.setTranslateY(1);
					e.setTranslateZ(pz);
					g.getChildren().add(e);
				} else {
					Group e = unitRenderer.render(template, externalconditions, controllers, preparationService);
					e.setTranslateX(px);
					e.setTranslateY(0);
					e.setTranslateZ(pz);
					g.getChildren().add(e);
				}
			}
		}

		// Re-space the units on a grid sized by the largest unit bounds, whenever any bounds change
		final long rows = unitsDeep;
		final long columns = unitsAcross;
		// The cell size is the largest child width and depth plus 0.6, never below 2, and it
		// overwrites the positions set above. Children fill columns of `rows` entries, centred.
		// With 3 columns, 2 rows and a 2 by 2 cell, child 4 lands in column 2, row 0, at x = 2 and
		// z = -1.
		final Runnable place = () -> {
			double width = 2.0;
			double depth = 2.0;
			for (Node child : g.getChildren()) {
				width = Math.max(width, child.getBoundsInLocal().getWidth() + 0.6);
				depth = Math.max(depth, child.getBoundsInLocal().getDepth() + 0.6);
			}
			for (int i = 0; i < g.getChildren().size(); i++) {
				Node child = g.getChildren().get(i);
				child.setTranslateX((i / rows - (columns - 1) / 2.0) * width);
				child.setTranslateZ((i % rows - (rows - 1) / 2.0) * depth);
			}
		};
		// Setting translateX and translateZ changes a child's bounds in its parent, not
		// boundsInLocal, so running the placement does not fire these listeners again.
		g.getChildren().forEach(child -> child.boundsInLocalProperty().addListener((InvalidationListener) observable -> place.run()));
		place.run();

		applyDeploymentTransform(g, deployment, pathAngle);
		
		return g;
	}

	private void addMergedPlaceholders(Group container, long unitsAcross, long unitsDeep) {
		final int count = Math.toIntExact(unitsAcross * unitsDeep);
		final InstancedMesh placeholders = InstancedMesh.humanMesh();
		// Uses the same column-major, centred order as the full-model grid, with fixed 2 m
		// spacing. The count stays within the cap, so toIntExact holds.
		placeholders.addInstances(count, (instance, index) -> {
			final long x = index / unitsDeep;
			final long z = index % unitsDeep;
			instance.setPosition((x - (unitsAcross - 1) / 2.0) * 2.0, 0.0, (z - (unitsDeep - 1) / 2.0) * 2.0);
		});
		container.getChildren().add(placeholders);
	}

	private void applyDeploymentTransform(Group container, Deployment deployment, float pathAngle) {
		container.getTransforms().add(new Translate(deployment.dx, deployment.dz, deployment.dy));
		// rx and pathAngle are both taken as radians and added before negation.
		container.getTransforms().add(new Rotate(Math.toDegrees(-deployment.rx - pathAngle), Rotate.Y_AXIS));
	}

	private boolean shouldUsePlaceholderModels(ExternalConditions externalconditions) {
		return DEFAULT_TO_USING_PLACEHOLDER_MODELS && !isForceUsingFullModels(externalconditions);
	}

	private boolean isForceUsingFullModels(ExternalConditions externalconditions) {
		Object value = externalconditions.properties.get(FORCE_USING_FULL_MODELS_PROPERTY);
		// Accepts Boolean.TRUE or any value that prints as "true" in any letter case. A null value
		// prints as "null" and so gives false.
		return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value));
	}

}
