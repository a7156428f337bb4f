/*
 * Builds a drawio swimlane from the root node that MappedShapeNodeBuilder produces. It discards
 * that node's children and puts in a single header node that carries the label. The root's fill
 * colours are cleared so that only the header is coloured. The header is 20 px thick and spans the
 * swimlane's width, or its height when the "horizontal" style is off, in which case it is rotated
 * onto the left edge. The call also marks the parameters so that the swimlane's children are
 * wrapped in a group.
 */
package com.solmeno.transform.drawio.builders.shapes;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.VerticalAlignment;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.ShapeStyle;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.graphic.TextStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.constraint.ConstraintInfo;
import com.solmeno.transform.diagram.scene.constraint.HeightConstraint;
import com.solmeno.transform.drawio.builders.NodeBuilder;
import com.solmeno.transform.drawio.builders.TextNodeBuilder;
import com.solmeno.transform.drawio.styles.StyleUtils;
import com.solmeno.transform.tools.IdUtils;
import com.google.common.collect.Lists;
import com.mxgraph.util.mxRectangle;

import java.awt.Color;
import java.util.Map;

/**
 * Builds a swimlane as a group node with a header node that carries the label.
 */
public class SwimlaneNodeBuilder  extends MappedShapeNodeBuilder {

    public SwimlaneNodeBuilder(TextNodeBuilder textNodeBuilder) {
        super(textNodeBuilder);
    }

    @Override
    public GraphicNode buildNode(Parameters parameters) {
        GraphicNode rootNode = super.buildNode(parameters);

        // the swimlane's children are wrapped in a group
        parameters.setShouldWrapGroupNode(true);

        // The header is vertical when the "horizontal" style entry resolves to false; the entry
        // defaults to true.
        boolean isVerticalHeader = !StyleUtils.styleStringToBoolean(parameters.styleMap.get("horizontal"), true);

        Map<String, String> styleMap = parameters.styleMap;

        // put the children in a resizeable group with a border and put a header on it

        rootNode.getChildren().clear();   // remove the children built by super.buildNode


        // A collapsed swimlane is sized from its alternate (expanded) bounds, and a missing
        // rectangle gives zero width and height.
        mxRectangle parentGeometry = (parameters.cell.isCollapsed())
                ? parameters.cell.getGeometry().getAlternateBounds() : parameters.cell.getGeometry();
        double totalWidth = parentGeometry == null ? 0. : parentGeometry.getWidth();
        double totalHeight = parentGeometry == null ? 0. : parentGeometry.getHeight();

        GraphicNode headerNode = createHeaderNode(parameters, totalWidth, totalHeight, isVerticalHeader);

        rootNode.getChildren().add(headerNode);

        // The cast relies on the parent builder producing a ShapeGraphic. Clearing both colours
        // leaves the swimlane body unfilled, so colour shows only in the header, whose style is
        // replaced after it is built.
        ShapeGraphic rootGraphic = (ShapeGraphic)rootNode.getGraphic();
        ShapeStyle rootShapeStyle = rootGraphic.getStyle();
        rootShapeStyle.setBackgroundColor(null);
        rootShapeStyle.setForegroundColor(null);

        // header color is taken from fillColor
        ShapeStyle headerShapeStyle = buildHeaderStyle(styleMap);
        ((ShapeGraphic)headerNode.getGraphic()).setStyle(headerShapeStyle);
        return rootNode;
    }

    private GraphicNode createHeaderNode(Parameters parameters, double totalWidth, double totalHeight, boolean isVerticalHeader) {
        Map<String, String> styleMap = parameters.styleMap;
        GraphicNode headerNode = new GraphicNode();
        // The "_HEADER" suffix sets the header's id apart from the plain UUIDs of other generated
        // nodes.
        headerNode.setId(IdUtils.getNewUUID()+"_HEADER");

        ShapeGraphic headerGraphic = new ShapeGraphic();
        headerNode.setGraphic(headerGraphic);
        // The header has no type and uses the basic rectangle stencil id as both its shape and its
        // library.
        headerGraphic.getProperties().setType(null);
        headerGraphic.getProperties().setShape("com.solmeno.stencil.rectangle.basic_v1");
        headerGraphic.getProperties().setLibrary("com.solmeno.stencil.rectangle.basic_v1");

        Point headerMin = new Point(0,0, Unit.pixel);
        // The header's length is the swimlane's width, or its height when it will be rotated, e.g.
        // a vertical 200x120 swimlane gives a 120x20 box.
        Point headerMax = isVerticalHeader ?
                new Point(totalHeight, 20, Unit.pixel) : new Point(totalWidth, 20, Unit.pixel);
        headerNode.getBoundingBox().setMinMax(headerMin, headerMax);

        double xPos = 0.0;
        double yPos = 0.0;

        // a vertical header is rotated and moved to the left edge of the swimlane
        if (isVerticalHeader) {
            headerNode.getTransform().setRotation(new UnitValue(-90, Unit.degree));

            /* now we need to align it to the relevant corner of the parent */
            Point relevantParentBottomLeft = new Point(0,totalHeight, Unit.pixel);
            // For height 120 this gives x = 0 - 60 + 10 = -50 and y = 60 - 10 = 50, which puts the
            // centre of the unrotated 120x20 box at (10, 60), midway down a 20 px strip at the
            // left edge.
            xPos = (relevantParentBottomLeft).getX().getValue() -
                    (totalHeight / 2.) + 10.;
            yPos = (relevantParentBottomLeft).getY().getValue() / 2 - 10.;
        }

        headerNode.getTransform().setPosition(new Point(xPos, yPos, Unit.pixel));

        // The label is built as a non-text cell. A null result leaves the header without text and
        // without a height constraint.
        GraphicNode textNode = textBuilder.buildNode(parameters, false);

        if(textNode != null) {
            TextStyle tg = ((TextGraphic)textNode.getGraphic()).getStyle();
            tg.setTopMargin(UnitValue.pixels(2.));
            tg.setBottomMargin(UnitValue.pixels(3.));
            tg.setLeftMargin(UnitValue.pixels(2.));
            tg.setRightMargin(UnitValue.pixels(2.));
            tg.setOuterTopMargin(UnitValue.pixels(6.));
            tg.setOuterBottomMargin(UnitValue.pixels(2.));
            tg.setOuterLeftMargin(UnitValue.pixels(5.));
            tg.setOuterRightMargin(UnitValue.pixels(6.));

            tg.setVerticalAlignment(VerticalAlignment.top);
            // The text box spans the header's full length and the same 20 px thickness.
            textNode.getBoundingBox().setMinMax(new Point(0,0, Unit.pixel), new Point(headerNode.getBoundingBox().getMax().getX().getValue(), 20, Unit.pixel));
            headerNode.getChildren().add(textNode);

            if (!isVerticalHeader) {
                // Only horizontal headers get this constraint, which lists the text node with
                // factor 1, has no minimum, does not grow the parent and uses zero padding.
                HeightConstraint headerHeightConstraint = new HeightConstraint();
                headerHeightConstraint.setMin(false);
                headerHeightConstraint.setGrowParent(false);
                headerHeightConstraint.setPadding(0.);
                headerHeightConstraint.setHeightInfo(
                        Lists.newArrayList(new ConstraintInfo(textNode, 1))
                );
                headerNode.getConstraints().addConstraintsDiagram(headerHeightConstraint);
            }
        }
        return headerNode;
    }

    /**
     * Stroke colour and width, defaulting to 1 px, come from the same keys as buildShapeStyle.
     * fillColor is read with null instead of white as the fallback, and there is no gradient.
     */
    private ShapeStyle buildHeaderStyle(Map<String, String> styleMap) {
        ShapeStyle headerShapeStyle = new ShapeStyle();
        headerShapeStyle.getLineStyle().setColor(
                StyleUtils.styleStringToColor(styleMap.get("strokeColor"), headerShapeStyle.getForegroundColor(), java.awt.Color.BLACK));
        headerShapeStyle.getLineStyle().setWidth(
                new UnitValue(StyleUtils.styleStringToDouble(styleMap.get("strokeWidth"), 1.0), Unit.pixel));
        headerShapeStyle.setGradient(false);
        java.awt.Color fillColor = StyleUtils.styleStringToColor(styleMap.get("fillColor"), null, null);
        headerShapeStyle.setForegroundColor(fillColor);
        return headerShapeStyle;
    }

}
