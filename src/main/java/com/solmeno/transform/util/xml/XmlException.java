/*
 * Unchecked wrapper that DOMUtil throws for parsing, serialization, XPath and parser setup
 * failures, keeping the cause.
 */
package com.solmeno.transform.util.xml;

public class XmlException extends RuntimeException {

    public XmlException(String s) {
        super(s);
    }

    public XmlException(Throwable throwable) {
        super(throwable);
    }

    public XmlException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
