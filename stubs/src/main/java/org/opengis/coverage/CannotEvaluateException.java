/*
 * Only a message constructor exists; GeoAPI's also accepts a cause.
 */
package org.opengis.coverage;

/**
 * Stand-in for the GeoAPI exception of the unserved GeoTools library: thrown when a coverage
 * has no value at the asked position, for example outside its grid.
 */
public class CannotEvaluateException extends RuntimeException {

    public CannotEvaluateException(String message) {
        super(message);
    }
}
