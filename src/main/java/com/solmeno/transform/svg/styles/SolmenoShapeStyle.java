/*
 * A style with no settings; populate ignores every attribute.
 */
package com.solmeno.transform.svg.styles;

import org.xml.sax.Attributes;

public class SolmenoShapeStyle implements SolmenoObjectStyle {
    public void populate(Attributes attrs) {
    }
}
