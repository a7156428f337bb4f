/*
 * Contract for object styles that fill themselves from SAX attributes.
 */
package com.solmeno.transform.svg.styles;

import org.xml.sax.Attributes;

public interface SolmenoObjectStyle {

    void populate(Attributes attrs);
}
