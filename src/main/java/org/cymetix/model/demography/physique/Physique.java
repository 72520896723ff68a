/*
 * Declares the physique relationship as an aggregate whose data is held in PhysiqueData and shown
 * with a 3D pattern view, with proposals and interpolation both routed to PhysiqueHandler; the
 * class body is empty, and everything it carries comes from the annotations.
 */
package org.cymetix.model.demography.physique;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.view.Pattern3DView;
import org.cymetix.api.relationship.Relationship;

@MetaDataAnnotations.Featured
@Relationship.Aggregate(data = PhysiqueData.class,
        view = Pattern3DView.class,
        handler = PhysiqueHandler.class,
        interpolator = PhysiqueHandler.class)
@MetaDataAnnotations.HistoricalMeaning(value = "A person's physique, including gender, race/ethnicity, appearance, and clothing.")
@Relationship.Individual
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
public class Physique extends Relationship implements Appearance {}
