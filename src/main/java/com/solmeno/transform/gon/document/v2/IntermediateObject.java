package com.solmeno.transform.gon.document.v2;

import com.solmeno.transform.gon.document.v1.Node;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

/**
 * The part of a version 2.0 document that holds its pages; every other key is skipped when read.
 * Each page's scene holds the page's top-level nodes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class IntermediateObject {

    @XmlElement
    private List<Page> pages = new ArrayList<>();

    @XmlAccessorType(XmlAccessType.FIELD)
    @Data
    public static class Page {
        @XmlElement
        private Scene scene = new Scene();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @Data
    public static class Scene {
        @XmlElement
        private List<Node> objects = new ArrayList<>();
    }
}
