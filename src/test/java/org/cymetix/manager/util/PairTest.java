/*
 * Checks that Pairs with equal key and value are equal, and that hasKey is false for a key that is
 * null or only whitespace.
 */
package org.cymetix.manager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PairTest {

    @Test
    void pairsWithEqualKeyAndValueAreEqual() {
        // PropertyPanel keeps the original pair when the edited one equals it
        assertEquals(new Pair<>("name", "Rome"), new Pair<>("name", "Rome"));
        // A different value alone is enough to make two pairs unequal.
        assertNotEquals(new Pair<>("name", "Rome"), new Pair<>("name", "Roma"));
    }

    @Test
    void aBlankOrMissingKeyIsNoKey() {
        // A null value does not stop a pair from having a key, because hasKey looks only at the
        // key.
        assertTrue(new Pair<>("name", null).hasKey());
        // A key made only of spaces counts as no key.
        assertFalse(new Pair<>("  ", "Rome").hasKey());
        assertFalse(new Pair<>(null, "Rome").hasKey());
    }
}
