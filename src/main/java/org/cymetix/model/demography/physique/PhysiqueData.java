/*
 * Holds per-object physique values, a gender and a 3D body pattern, as an aggregate relationship
 * tied to one object through a Structure.Of link. The handler writes these values from proposals
 * and copies them between states during interpolation. The clone methods carry the same first link
 * into each copy. The deprecated physique accessors forward to body, and pattern3D exposes the
 * body for 3D display.
 */
package org.cymetix.model.demography.physique;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.model.demography.Person;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.world.structure.relationship.Structure;

public class PhysiqueData extends Physique implements AggregateRelationship, Appearance.HasPattern3DData {
    public enum Gender { UNKNOWN, MALE, FEMALE, OTHER }

    private Gender gender = Gender.UNKNOWN;
    /**
     * Null means no body is set; the setter accepts null without any check.
     */
    private Pattern3D physique = null;

    public PhysiqueData (RRObject object) {
        link(new Structure.Of().object(object));
    }

    protected PhysiqueData (Structure.Of link) {
        link(link);
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.WhenToUse(value = "")
    public Gender gender () {
        return gender;
    }

    public PhysiqueData gender (Gender g) {
        gender = g;

        return this;
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Featured
    @MetaDataAnnotations.WhenToUse(value = "")
    @MetaDataAnnotations.DedicatedEditing
    @Relationship.Pattern3DConstraints(rootClass = Model.class, modelFilter = { Person.class, Infantry.class })
    @MetaDataAnnotations.EditFirst
    public Pattern3D body () {
        return physique;
    }

    public PhysiqueData body (Pattern3D body) {
        // A non-null pattern must contain a Model element, matching the constraint declared on the
        // getter; passing null clears the body.
        if (body != null && ! body.hasOneElement3DOfClass(Model.class))
            throw new IllegalArgumentException("Invalid model value: " + body);

        physique = body;

        return this;
    }

    @MetaDataAnnotations.ModelData
    @Deprecated
    public Pattern3D physique () {
        return body();
    }

    @Deprecated
    public PhysiqueData physique (Pattern3D physique) {
        return body(physique);
    }

    @Override
    public Pattern3D pattern3D() {
        return body();
    }

    @Override
    public PhysiqueData clone () {
        return cloneShallow();
    }

    @Override
    public PhysiqueData cloneShallow () {
        // The copy is built from this relationship's first link, cast to Structure.Of, and it
        // shares the same body pattern object with the original.
        PhysiqueData d = new PhysiqueData((Structure.Of)getRelationshipLink1());

        d.gender = gender;
        d.physique = physique;

        return d;
    }

    @Override
    public PhysiqueData cloneDeep () {
        PhysiqueData d = new PhysiqueData((Structure.Of)getRelationshipLink1());

        d.gender = gender;
        // Only the deep copy clones the body pattern, so later edits to the copy's pattern do not
        // reach the original.
        d.physique = physique == null ? null : (Pattern3D)physique.clone();

        return d;
    }

    @Override
    public RRObject getObject() {
        try {
            return getObject1();
        } catch (UnresolvedLinkException ex) {
            ex.printStackTrace();
            throw new NullPointerException();
        }
    }

    @Override
    public long getCountOfObjects() {
        return 0;
    }

    @Override
    public AggregateRelationship clone_2 () {
        return clone();
    }
}
