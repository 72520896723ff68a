/*
 * Checks that Submission.Status.parse maps the server's status names to constants, including
 * lowercase "rejected", which must give RETURNED.
 */
package org.cymetix.api.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SubmissionTest
{
    @Test
    void statusParsesTheServersNames()
    {
        assertEquals(Submission.Status.PARTIALLY_ACCEPTED, Submission.Status.parse("PARTIALLY_ACCEPTED"));
        assertEquals(Submission.Status.ACCEPTED, Submission.Status.parse("ACCEPTED"));
        assertEquals(Submission.Status.RETURNED, Submission.Status.parse("rejected"));
    }
}
