/*
 * Checks ChatDialogCreator.inferDialogGender on names alone, passing null and the current date as
 * its other arguments: a title in the name decides the gender, and the given name decides when
 * there is no title.
 */
package org.cymetix.manager.resource.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.cymetix.api.data.CalendarDate;
import org.junit.jupiter.api.Test;

/**
 * The gender that Dialog Creator sends with an upload, guessed from the person's name.
 */
class ChatDialogGenderTest {

    @Test
    void titleInTheNameDecides() {
        assertEquals("female", ChatDialogCreator.inferDialogGender(null, CalendarDate.NOW, "Queen Victoria"));
        assertEquals("male", ChatDialogCreator.inferDialogGender(null, CalendarDate.NOW, "Sir Francis Drake"));
        // A female title wins over a male given name.
        assertEquals("female", ChatDialogCreator.inferDialogGender(null, CalendarDate.NOW, "John, Lady Smith"));
    }

    @Test
    void givenNameDecidesWithoutTitle() {
        // A name joined with an underscore instead of a space still gives female from its given
        // name.
        assertEquals("female", ChatDialogCreator.inferDialogGender(null, CalendarDate.NOW, "Harriet_Tubman"));
    }
}
