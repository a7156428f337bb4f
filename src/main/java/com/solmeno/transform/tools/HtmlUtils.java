package com.solmeno.transform.tools;

import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class HtmlUtils {

    //html attributes we read
    public enum Attribute {
        style,
        src,
        target,
        href
    }

    //html nodes we pay attention to
    public enum NodeType {
        p,
        span,
        a,
        TEXT, //not really a node
        br,
        div,
        body,
        UNKNOWN
    }

    /**
     * jsoup returns "" for an absent attribute, never null.
     */
    public static String getAttr(Node node, Attribute attribute) {
        return node.attr(attribute.toString());
    }

    /**
     * TextNode is checked first because its node name has no enum constant. Other names must match
     * a constant exactly, so comments or img come back as UNKNOWN.
     */
    public static NodeType getNodeType(Node node) {
        if(node instanceof TextNode) {
            return NodeType.TEXT;
        }
        try {
            return NodeType.valueOf(node.nodeName());
        }
        catch(Exception e) {
            //node types we don't know are reported as UNKNOWN
            return NodeType.UNKNOWN;
        }
    }

    public static CssStyle parseCss(Node node) {
        return CssStyle.parse(getAttr(node, Attribute.style));
    }
}
