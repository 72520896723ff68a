/*
 * Pins GenderAssistant.inferGenderFromName: an ambiguous or title-less name, blank text and null
 * all give UNKNOWN. The abbreviated titles "Mrs." and "Mr." are enough to decide female and male.
 */
package org.cymetix.kernal.engine.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.cymetix.model.demography.physique.PhysiqueData;
import org.junit.jupiter.api.Test;

class GenderAssistantTest {

    @Test
    void unsureNamesAreUnknown() {
        // A surname alone, a given name used for both, and no name at all.
        assertEquals(PhysiqueData.Gender.UNKNOWN, GenderAssistant.inferGenderFromName("Washington"));
        assertEquals(PhysiqueData.Gender.UNKNOWN, GenderAssistant.inferGenderFromName("Jean Valjean"));
        assertEquals(PhysiqueData.Gender.UNKNOWN, GenderAssistant.inferGenderFromName(" "));
        assertEquals(PhysiqueData.Gender.UNKNOWN, GenderAssistant.inferGenderFromName(null));
    }

    @Test
    void abbreviatedTitlesCount() {
        // The dot after the title must not stop it from counting, and "Mrs." must not be read as
        // "Mr.".
        assertEquals(PhysiqueData.Gender.FEMALE, GenderAssistant.inferGenderFromName("Mrs. Lincoln"));
        assertEquals(PhysiqueData.Gender.MALE, GenderAssistant.inferGenderFromName("Mr. Lincoln"));
    }
}
