/*
 * Defines the single object type for crowds of people: description, icon, plural name, a name-data
 * duration estimator, and a territory-style renderer. Territory carries the crowd's gathering,
 * celebration, watching and dispersal events and is also the allowed location relationship.
 * Arrangement is associated without events.
 */
package org.cymetix.model.demography;

import java.awt.Color;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.model.demography.culture.event.Dispersed;
import org.cymetix.model.demography.culture.event.Gathered;
import org.cymetix.model.demography.culture.event.Watched;
import org.cymetix.model.technology.knowledge.event.Celebrated;
import org.cymetix.model.world.location.relationship.Arrangement;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;

/**
 * A crowd of people.
 */
public class Crowd extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

	public static final Crowd TYPE = new Crowd();

	private Crowd() {
		description("A crowd of people.");

		icon(Source.getIcon("/org/cymetix/model/demography/Crowd.png"));

		// A crowd is drawn as a territory whose interior is filled by a pattern renderer, with its
		// colour forced to black.
		renderer(new TerritoryRenderer(null).fillInterior(new Pattern3DRenderer()).colorOverride(Color.BLACK));

		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 1));

		pluralName("Crowds");

		// Celebrated comes from the technology knowledge events, while the other three come from
		// the culture events.
		associateWith(Territory.class)
				.add(Gathered.class)
				.add(Celebrated.class)
				.add(Watched.class)
				.add(Dispersed.class);

		associateWith(Arrangement.class);

		setAllowedLocationRelationshipClass(Territory.class);
	}
}
