/*
 * Extends Shape with mind-map data: root, parent and child node ids, a color scheme, a tree depth
 * and a color palette. Both lists start empty rather than null. Equality and hash code cover only
 * these fields, not inherited Shape state, so two mind maps that differ only in Shape fields
 * compare equal.
 */
package com.solmeno.transform.gon.document.v1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@XmlType(name="Mindmap")
@EqualsAndHashCode(callSuper = false)
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class Mindmap extends Shape {
    @XmlAttribute
    private String rootNodeId;

    @XmlAttribute
    private String parentNodeId;

    @XmlAttribute
    private List<String> childNodeIds = new ArrayList<>();

    @XmlAttribute
    private String colorScheme;

    @XmlAttribute
    private Integer treeDepth;

    @XmlAttribute
    private List<String> colorPalette = new ArrayList<>();
}
