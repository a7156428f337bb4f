/*
 * Unchecked exception built either from a message or around a wrapped cause.
 */
package com.solmeno.transform.svg;

public class SVGException extends RuntimeException {

    public SVGException(final String s) {
        super(s);
    }

    public SVGException(final Throwable throwable) {
        super(throwable);
    }

}
