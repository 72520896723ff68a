package org.cymetix.manager.resource.parse.util;

import java.util.stream.StreamSupport;

import org.cymetix.api.object.RRObject;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.planet.Storm;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.Road;

/**
 * Uses the raw Comparable, so comparing with any other type returns 0.
 */
public class CandidateMatch implements Comparable
{
	public final RRObject o;
	public final double score;

	/*
	 * TODO scoring / ranking algorithm
	 * + how deep into the story, more impactful objects - REQUIRES STATE
	 * - abbreviation length (or bigram comparison)
	 * - proximity to event(s), nation(s), person(s)
	 */
	public CandidateMatch(RRObject o, String criteria)
	{
		this.o = o;
		// Sum of bonuses. A reference-spelling match on a City of equal length gives
		// 150+15+2+1=168, plus any alt-spelling or tolerance bonus. The most any type can gain is
		// 273, so Person, Road and Storm always end up negative.
		score =
			+ (o.name().getReferenceSpelling().equals(criteria) ? 150 : 0)
			+ (StreamSupport.stream(o.name().getOtherSpellings().spliterator(), false).anyMatch(altname -> altname.equals(criteria)) ? 75 : 0)
			+ (o.name().equalsWithinTolerance(criteria, true, 3) ? 30 : 0)
			+ (o.type() == City.TYPE  ? 15 : 0)
			+ (o.type() == River.TYPE ? 10 : 0)
			+ (o.type() == Nation.TYPE ? 5 : 0)
			+ (o.type() == Province.TYPE ? 5 : 0)
			+ (o.type() == Person.TYPE ? -1000 : 0)
			+ (o.type() == Road.TYPE ? -1000 : 0)
			+ (o.type() == Storm.TYPE ? -1000 : 0)
			+ (o.name().getReferenceSpelling().length() == criteria.length() ? 2 : 0) // tie-break favoring names of the same length, TODO requested type
			+ 1;
	}

	@Override
	public String toString() { return o.name().getReferenceSpelling() + " :: " + score; }

	@Override
	public int compareTo(Object o)
	{
		// TODO more precise tie-break/ sort key
		if(o instanceof CandidateMatch other)
		{
			// Arguments are swapped so sorting puts the highest score first. Ties return 0 and
			// keep whatever order the sort leaves them.
			return Double.compare(other.score, this.score); // Auto-sort descending
		}

		return 0;
	}
}
