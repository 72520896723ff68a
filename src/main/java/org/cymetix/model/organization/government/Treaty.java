/*
 * Defines the single Treaty object type, built once by a private constructor and shared through
 * the TYPE constant. The constructor gives the type a description, icon, date-based duration
 * estimator and location renderer. It links the type to the Treaties, Location and Signatories
 * relationship classes and registers the signing, negotiation, entry into effect, breaking,
 * termination, maturing and supersession events on Signatories.
 */
package org.cymetix.model.organization.government;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.government.event.Broken;
import org.cymetix.model.organization.government.event.EnteredIntoEffect;
import org.cymetix.model.organization.government.event.Matured;
import org.cymetix.model.organization.government.event.Negotiated;
import org.cymetix.model.organization.government.event.Signed;
import org.cymetix.model.organization.government.event.Superceded;
import org.cymetix.model.organization.government.event.Terminated;
import org.cymetix.model.organization.government.relationship.Signatories;
import org.cymetix.model.organization.government.relationship.Treaties;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;

public class Treaty extends RRObjectType {

  /**
   * The only instance; the private constructor keeps other code from creating more.
   */
  public static final Treaty TYPE = new Treaty();

  private Treaty() {
    description("A type of object that represents a treaty.");
    icon(Source.getIcon("/org/cymetix/model/organization/government/Treaty.png"));
    setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(1, 2));
    renderer(new LocationRenderer(2.617993877991494e-05));
    associateWith(Treaties.class);
    associateWith(Location.class);
    // The add calls chain on the value associateWith returns, so the listed event classes are
    // attached to the Signatories association alone, not to Treaties or Location.
    associateWith(Signatories.class).add(Signed.class).add(Negotiated.class).add(EnteredIntoEffect.class).add(
        Broken.class).add(Terminated.class).add(Matured.class).add(Superceded.class);
    setAllowedLocationRelationshipClass(Location.class);
  }
}
