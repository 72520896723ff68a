package org.cymetix.api.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CoordinateAnnotationTest {

    @Test
    void anAnnotationWithoutDataIsUnequalToAnAnnotatedOneAtTheSamePlace() {
        // MovementAssistant makes one from a coordinate alone before it sets its type and data
        Coordinate at = new Coordinate(0.5, 0.2);
        CoordinateAnnotation bare = new CoordinateAnnotation(at);
        assertFalse(bare.equals(new CoordinateAnnotation(at, "insert=[Tower]")));
        assertNull(bare.getAnnotationDataAsObject());
    }
}
