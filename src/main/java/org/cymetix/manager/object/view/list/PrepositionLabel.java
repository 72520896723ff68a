/*
 * Turns a prepositional phrase into a short list of components for a caller to lay out: first a
 * label for the preposition, then one label for its object. The base constructor adds the
 * preposition label and an unresolved label made from the phrase's name. The phrase constructor
 * then tries, in order, to swap in a linked object label, a coordinate phrase, or a role or tool
 * phrase, and each later step that applies replaces the component before it. Failures to resolve
 * leave the previous component in place.
 */
package org.cymetix.manager.object.view.list;

import java.util.ArrayList;

import javax.swing.JComponent;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.UIReference;

public class PrepositionLabel extends ArrayList<JComponent> implements UIReference {

    /**
     * This tracks the current object label so it can be removed when a later step replaces it.
     */
    RRObjectLabel byObject;

    public PrepositionLabel(Proposal.PrepositionalPhrase phrase, SelectionListener listener) {
        // The preposition text is the lower-cased enum name, or "" when the phrase has none.
        this(phrase.preposition() == null ? "" : phrase.preposition().toString().toLowerCase(), phrase.asName(), listener);
        // convert name to object if possible
        try {
            RRObject o = phrase.asObject();
            // Removal relies on the component's identity, since JComponent does not override
            // equals.
            remove(byObject);
            byObject = new RRObjectLabel(o, listener);
            add(byObject);
        } catch (NullPointerException | ProposalException.CascadableProposalException t) {
        }
        // try for coordinate objects
        try {
            if (phrase.preposition() == Proposal.Preposition.AT || phrase.preposition() == Proposal.Preposition.NEAR) {
                // This call only tests whether the phrase reads as a coordinate, and it throws
                // before the removal when it does not.
                phrase.asCoordinate();
                // This removes whichever label is current, including an object label swapped in
                // just above.
                remove(byObject);
                add(new ContentLabel(phrase.asPhrase()));
            }
        } catch (NullPointerException | ProposalException.CascadableProposalException t) {
        }
        // try for generic phrases
        if (phrase.preposition() == Proposal.Preposition.AS) {
            // The AS and USING checks run whether or not the earlier lookups succeeded, and the
            // phrase text replaces any object label.
            remove(byObject);
            add(new ContentLabel(phrase.asPhrase(), "The role"));
        }
        if (phrase.preposition() == Proposal.Preposition.USING) {
            remove(byObject);
            add(new ContentLabel(phrase.asPhrase(), "The tool or technology used"));
        }
    }

    public PrepositionLabel(String preposition, Name n) {
        this(preposition, n, "", null);
    }

    public PrepositionLabel(String preposition, Name n, SelectionListener listener) {
        this(preposition, n, "", listener);
    }

    public PrepositionLabel(String preposition, Name n, String tooltip) {
        this(preposition, n, tooltip, null);
    }

    public PrepositionLabel(String preposition, Name n, String tooltip, SelectionListener listener) {
        super();
        this.preposition = preposition;
        ContentLabel prepositionLabel = new ContentLabel(preposition, tooltip);
        this.add(prepositionLabel);
        byObject = new RRObjectLabel(n, listener);
        this.add(byObject);
    }

    /**
     * The field initialiser runs before the constructor body, so the assigned preposition always
     * wins over "".
     */
    private String preposition = "";
    public Proposal.Preposition preposition() {
        // The stored string is upper-cased and matched to the enum, so "" or an unknown word
        // throws IllegalArgumentException.
        return Proposal.Preposition.valueOf(preposition.toUpperCase());
    }
    public String prepositionAsString() {
        return preposition;
    }
}
