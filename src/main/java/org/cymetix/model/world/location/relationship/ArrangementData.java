/*
 * Holds one object's arrangement as a 3D layout pattern and a list of weighted member templates,
 * both null until set. It is bound to its object through an Of link made at construction, and
 * every clone method reuses that same link object. ArrangementHandler fills the fields from
 * proposals and from interpolation, and ArrangementRenderResolver reads the layout and may replace
 * it.
 */
package org.cymetix.model.world.location.relationship;

import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.AggregateGroup;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

public class ArrangementData extends Arrangement implements AggregateRelationship, Appearance.HasArrangementData {

    private List<MemberTemplate> templates = null;
    private Pattern3D arrangement = null;
    
    public ArrangementData(RRObject object) {
        link(new Of().object(object));
    }    
    /**
     * Used by the clone methods so a copy shares the original's link instead of making a new one.
     */
    protected ArrangementData(Of link) {
        link(link);
    }
    
    @Override
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Featured
    @MetaDataAnnotations.WhenToUse("")
    @MetaDataAnnotations.DedicatedEditing
    @Relationship.Pattern3DConstraints(rootClass = AggregateGroup.class)
    public Pattern3D layout() {
        return arrangement;
    }
    @Override
    public ArrangementData layout(Pattern3D arrangement) {
        this.arrangement = arrangement;
        return this;
    }
    @Override
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.AdditiveFactoidCollection
    @MetaDataAnnotations.WhenToUse("")
    @Relationship.Pattern3DConstraints(rootClass = Model.class)
    public List<MemberTemplate> templates() {
        return templates;
    }
    public ArrangementData templates(List<MemberTemplate> templates) {
        this.templates = templates;
        return this;
    }
    @Override
    public ArrangementData clone() {
        return cloneShallow();
    }
    @Override
    public ArrangementData cloneShallow() {
        // The copy shares the same layout and template list objects, so a change to the list
        // through either instance shows in both.
        ArrangementData d = new ArrangementData( (Of) getRelationshipLink1());
        d.arrangement = arrangement;
        d.templates = templates;
        return d;
    }
    @Override
    public ArrangementData cloneDeep() {
        ArrangementData d = new ArrangementData( (Of) getRelationshipLink1());
        d.arrangement = arrangement == null ? null : (Pattern3D) arrangement.clone();
        d.templates = cloneTemplates(templates);
        return d;
    }
    /**
     * Rebuilds the list entry by entry. Null entries stay null so positions match, and every other
     * entry gets a cloned pattern and the same relative weight.
     */
    private static List<MemberTemplate> cloneTemplates(List<MemberTemplate> templates) {
        if (templates == null) return null;
        List<MemberTemplate> clones = new ArrayList<>(templates.size());
        for (MemberTemplate template : templates) {
            if (template == null) {
                clones.add(null);
                continue;
            }
            Pattern3D pattern = template.template;
            clones.add(new MemberTemplate(pattern == null ? null : (Pattern3D) pattern.clone(), template.relativeWeight));
        }
        return clones;
    }
    @Override
    public RRObject getObject() {
        // An unresolved link is printed and turned into a NullPointerException, so callers never
        // have to handle a checked exception.
        try {
            return getObject1();
        } catch (UnresolvedLinkException ex) {
            ex.printStackTrace();
            throw new NullPointerException();
        }   
    }
    @Override
    public boolean isEmpty() {
        // Empty only when both parts are empty, so a layout with elements or a single template
        // makes it non-empty.
        return (arrangement == null || arrangement.isEmpty()) && (templates == null || templates.isEmpty());
    }
    @Override
    public long getCountOfObjects() {
        // Sums instances over top-level AggregateGroup elements only, and other element kinds add
        // nothing. For example, groups of 12 and 30 instances plus one model give 42.
        if (arrangement == null) return 0;
        long count = 0;
        for (Element3D element : arrangement.getElements()) {
            if (element instanceof AggregateGroup) {
                count += ((AggregateGroup) element).instances();
            }
        }
        return count;
    }
    @Override
    public AggregateRelationship clone_2() {
        return clone();
    }
    
}
