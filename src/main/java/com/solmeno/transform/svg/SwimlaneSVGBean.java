/*
 * Swimlane data object that adds a copied attribute set and a lazily created pool-text buffer to
 * the base object bean.
 */
package com.solmeno.transform.svg;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class SwimlaneSVGBean extends ObjectSVGBean {

  private Attributes attrs;
  private StringBuffer poolTextSVG;

  public Attributes getAttrs() {
    return attrs;
  }

  public void setAttrs(Attributes attrs) {
    // SAX parsers may reuse the Attributes passed to a callback, so a copy is kept.
    this.attrs = new AttributesImpl(attrs);
  }
  
  public StringBuffer getPoolTextSVG() {
    if(poolTextSVG == null)
      poolTextSVG = new StringBuffer();
    
    return poolTextSVG;
  }
  
  public void setPoolText(StringBuffer poolSVG) {
    this.poolTextSVG = poolSVG;
  }

  @Override
  public double getTextAreaWidth() {
    // Needs a "position" attribute; horizontal lanes report their height because the text runs
    // rotated along it.
    if(this.getAttrs().getValue("position").equals("horizontal")) //text area width is Swimlane's height (rotated 90 degrees)
      return this.getHeight();
    else //text area width is Swimlane's width
      return this.getWidth();
  }
}
