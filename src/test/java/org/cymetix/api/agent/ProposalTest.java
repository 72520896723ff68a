/*
 * Checks that Proposal splits a movement factoid's data into two tokens, the second a date
 * difference that holds the trailing day count.
 */
package org.cymetix.api.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.junit.jupiter.api.Test;

class ProposalTest
{
    @Test
    void aMovementEndingInADateDifferenceKeepsItsLastDays() throws Exception
    {
        Factoid f = new Factoid(new Name("Legio I"), CalendarDate.fromString2("100"), "[Location] has movement = (41.9,12.5) +30days", null);
        List<Proposal.DataToken> tokens = new Proposal(new RRObject(), f, null).dataAsTokens();
        assertEquals(2, tokens.size());
        // The "+30days" at the end of the content gives a dayDiff of 30.0.
        assertEquals(30.0, ((Proposal.DateDifferenceToken) tokens.get(1)).dayDiff());
    }
}
