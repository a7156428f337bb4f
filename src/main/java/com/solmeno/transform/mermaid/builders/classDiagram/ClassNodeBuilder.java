/*
 * Builds class-diagram nodes whose graphic node holds three section children in order: title,
 * members and methods. buildNode lets the parent builder create the node and styles it with drop
 * shadows on the section shapes. It then lays the sections out vertically before filling each
 * section's first child text node, because those text nodes copy their section's bounding box.
 * Section heights come from member line counts and fixed constants, and the methods section takes
 * the remaining node height. Member and method labels have '~' markers turned into angle brackets
 * and are split into one paragraph per line.
 */
package com.solmeno.transform.mermaid.builders.classDiagram;

import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.HorizontalAlignment;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.TextBlockStyle;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.graphic.TextParagraph;
import com.solmeno.transform.diagram.graphic.TextParagraphStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.NodeList;
import com.solmeno.transform.mermaid.builders.DynamicNodeBuilder;
import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.graphLib.ClassMethodDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MemberDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidNodeDTO;
import com.solmeno.transform.mermaid.mapping.shapes.Mapping;
import com.solmeno.transform.mermaid.utils.LogUtils;
import com.solmeno.transform.mermaid.utils.TextNodeUtil;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class Diagram nodes have 3 section identified
 * Title, Members, Methods.
 * These sections are identifiable in json as a group of 3 children graphic nodes.
 * Each of these nodes will get their own text etc.
 */
public class ClassNodeBuilder extends DynamicNodeBuilder {

    private static final Logger log = LoggerFactory.getLogger(ClassNodeBuilder.class);
    /**
     * Mermaid's generic-type marker in class labels; replaceTildes turns these into '<' and '>'.
     */
    final char TILD = '~';
    /**
     * Pixel height per text line. One line plus TEXT_PADDING gives the 27-pixel title section and
     * the 27-pixel empty members section.
     */
    final double CLASS_FONT_LINE_HEIGHT = 11;
    final double CLASS_FONT_SIZE = 10;
    /**
     * Annotation text size; it is also added to the title section height when the class has
     * annotations.
     */
    final double ANNOTATION_FONT_SIZE = 9;
    final double TEXT_PADDING = 16;
    /**
     * Floor for the whole class node height when sizing the methods section;
     * METHODS_NODE_MINIMUM_HEIGHT separately floors the methods section itself.
     */
    final double NODE_MINIMUM_HEIGHT = 81;
    final double METHODS_NODE_MINIMUM_HEIGHT = 29;

    @Override
    public Node buildNode(BaseShapeDTO baseShapeDTO, String diagramType, Mapping mapping) throws IOException {
        GraphicNode graphicNode = (GraphicNode) super.buildNode(baseShapeDTO, diagramType, mapping);

        enableAutoOrder(graphicNode);

        // applies the mapped style and adds drop shadows to the section shapes
        setNodeStyle(graphicNode, baseShapeDTO, mapping, diagramType);

        // Must run before the three text updates, since each copies its section's bounding box
        // into its text node.
        updateChildBoundingBox(baseShapeDTO, graphicNode);
        // updating class title text
        updateClassNodeTitle(baseShapeDTO, graphicNode);

        // updating class attributes text
        updateClassNodeMembers(baseShapeDTO, graphicNode);

        // updating class methods text
        updateClassNodeMethods(baseShapeDTO, graphicNode);

        // Runs after every section has been sized and filled with text.
        adjustBoundingBox(graphicNode);

        return graphicNode;
    }

    @Override
    protected void setNodeStyle(GraphicNode graphicNode, BaseShapeDTO baseShapeDTO, Mapping mapping, String diagramType) {
        super.setNodeStyle(graphicNode, baseShapeDTO, mapping, diagramType);
        // Only direct children with a ShapeGraphic get the shadow, offset (4, 4) pixels; text
        // children are left without one.
        for (Node child : graphicNode.getChildren()) {
            if (child instanceof GraphicNode) {
                Graphic childGraphic = ((GraphicNode) child).getGraphic();
                if (childGraphic instanceof ShapeGraphic) {
                    ((ShapeGraphic) childGraphic).getStyle().setDropShadow(true);
                    ((ShapeGraphic) childGraphic).getStyle().setDropShadowOffset(
                            new Point(4, 4, Unit.pixel));
                }
            }
        }
    }

    /**
     * Counts display lines rather than members, because a member label can split into several
     * lines. Two members, one splitting into two lines, give 3 lines, so 16 + 11 * 3 = 49 pixels.
     * Null or empty members give 27.
     */
    private double calculateAttributesHeight(List<MemberDTO> members) {
        if (members != null && !members.isEmpty()) {
            double height = 0;
            for (MemberDTO member : members) {
                String label = prepareAttributeLabel(member);
                String[] splitLabels = TextNodeUtil.splitText(label);
                height = height + splitLabels.length;
            }
            // If every label splits into zero pieces, one line is still reserved so the section
            // never collapses to bare padding.
            height = (height == 0) ? 1 : height;
            return (TEXT_PADDING + (CLASS_FONT_LINE_HEIGHT * height));
        }
        return (TEXT_PADDING + CLASS_FONT_LINE_HEIGHT);
    }

    /**
     * This process updates height and y position of 3 rectangular fields
     */
    @SuppressWarnings("Duplicates")
    private void updateChildBoundingBox(BaseShapeDTO baseShapeDTO, GraphicNode graphicNode) {
        log.debug(LogUtils.createLog("adjusting node bounding boxes for child nodes", graphicNode));
        // The layout assumes children 0, 1 and 2 are the title, members and methods rectangles;
        // with fewer, nothing is moved.
        if (graphicNode.getChildren().size() < 3) {
            return;
        }
        MermaidNodeDTO mermaidNodeDTO = (MermaidNodeDTO) baseShapeDTO;
        double parentWidth = ((MermaidNodeDTO) baseShapeDTO).getWidth();
        double parentheight = ((MermaidNodeDTO) baseShapeDTO).getHeight();
        Point parentNodeOffset = graphicNode.getBoundingBox().getMin();
        GraphicNode nameRectNode = (GraphicNode) graphicNode.getChildren().get(0);
        List<String> annotations = ((MermaidNodeDTO) baseShapeDTO).getValue().getAnnotations();
        // The title is 27 pixels, or 36 when there is at least one annotation to show above the
        // class name.
        double titleRectHeight = CLASS_FONT_LINE_HEIGHT + TEXT_PADDING;
        if (annotations != null && !annotations.isEmpty()) {
            titleRectHeight = titleRectHeight + ANNOTATION_FONT_SIZE;
        }

        // Positions are section centers, offset by the node's minimum Y. With min Y 0, a 27-pixel
        // title sits at 13.5.
        double titleReactYPos = parentNodeOffset.getY().getValue() + (titleRectHeight / 2);
        nameRectNode.getTransform().setPosition(new Point(0, titleReactYPos, Unit.pixel));
        nameRectNode.getGraphic().getProperties().setBoundingBox(new Point(parentWidth, titleRectHeight, Unit.pixel));

        GraphicNode attrRectNode = (GraphicNode) graphicNode.getChildren().get(1);
        double attrRectHeight = calculateAttributesHeight(mermaidNodeDTO.getValue().getMembers());
        double attrRectYPos = titleRectHeight + parentNodeOffset.getY().getValue() + (attrRectHeight / 2);
        attrRectNode.getTransform().setPosition(new Point(0, attrRectYPos, Unit.pixel));
        attrRectNode.getGraphic().getProperties().setBoundingBox(new Point(parentWidth, attrRectHeight, Unit.pixel));

        GraphicNode methodRect = (GraphicNode) graphicNode.getChildren().get(2);
        double classNodeHeight = Math.max(parentheight, NODE_MINIMUM_HEIGHT);
        // The methods section takes whatever height is left. With node height 100, a 27 title and
        // a 38 members section, it is 100 - 65 = 35 and centered at 65 + 17.5 = 82.5. A result
        // below 29 is raised to 29, so the sections may exceed the node height.
        double methodRectHeight = classNodeHeight - (titleRectHeight + attrRectHeight);
        methodRectHeight = (methodRectHeight < METHODS_NODE_MINIMUM_HEIGHT) ? METHODS_NODE_MINIMUM_HEIGHT : methodRectHeight;
        double methodRectYPos = titleRectHeight + attrRectHeight + parentNodeOffset.getY().getValue() + (methodRectHeight / 2);
        methodRect.getTransform().setPosition(new Point(0, methodRectYPos, Unit.pixel));
        methodRect.getGraphic().getProperties().setBoundingBox(new Point(parentWidth, methodRectHeight, Unit.pixel));
        log.debug(LogUtils.createLog("node bounding boxes updated", graphicNode));
    }

    @SuppressWarnings("Duplicates")
    private void updateClassNodeTitle(BaseShapeDTO baseShapeDTO, GraphicNode graphicNode) {
        log.debug(LogUtils.createLog("processing class title", graphicNode));
        NodeList<Node> childNodes = graphicNode.getChildren();
        String label = baseShapeDTO.getLabel();
        // Only the first annotation is shown, wrapped as <<name>>.
        String annotation = (((MermaidNodeDTO) baseShapeDTO).getValue().getAnnotations().isEmpty()) ?
                null :
                StringUtils.join("<<", ((MermaidNodeDTO) baseShapeDTO).getValue().getAnnotations().get(0), ">>");
        if (childNodes.isEmpty()) {
            return;
        }
        // The title text node is expected as the first child of the title rectangle; without it
        // the title is left untouched.
        if (childNodes.get(0).getChildren().isEmpty()) {
            return; // defensive code
        }
        GraphicNode classLabelRectNode = (GraphicNode) childNodes.get(0); // for rectangular graphic node title section
        GraphicNode classLabelNode = (GraphicNode) childNodes.get(0).getChildren().get(0); // for 1st graphic node for title text
        enableAutoOrder(classLabelRectNode);
        enableAutoOrder(classLabelNode);
        // The text node sits at the section's origin and gets its own copy of the section box as
        // resized by updateChildBoundingBox.
        classLabelNode.getTransform().setPosition(new Point(0, 0, Unit.pixel));
        classLabelNode.getGraphic().getProperties().setBoundingBox(new BoundingBox(classLabelRectNode.getGraphic().getProperties().getBoundingBox()));
        TextParagraphStyle paragraphStyle = new TextParagraphStyle();
        TextBlockStyle textStyle = new TextBlockStyle();
        setTextStyle(baseShapeDTO, paragraphStyle, textStyle);
        paragraphStyle.setAlignment(HorizontalAlignment.center);
        List<TextParagraph> textParagraphs = ((TextGraphic) classLabelNode.getGraphic()).getParagraphs();
        // Existing paragraphs are discarded so the section holds only the optional annotation
        // followed by the class name.
        textParagraphs.clear();
        if (annotation != null) {
            TextBlockStyle annotationStyle = new TextBlockStyle();
            // The throwaway paragraph style is passed only to satisfy setTextStyle. The annotation
            // takes its color and then has its size overridden to 9 pixels, while its paragraph
            // shares the title's centered alignment.
            setTextStyle(baseShapeDTO, new TextParagraphStyle(), annotationStyle);
            annotationStyle.setSize(new UnitValue(ANNOTATION_FONT_SIZE, Unit.pixel));
            TextParagraph annotationTextPara = new TextParagraph(annotation, annotationStyle, paragraphStyle);
            textParagraphs.add(annotationTextPara);
        }
        // Bold applies to the class name only; the annotation paragraph already holds its own
        // style object.
        textStyle.setBold(true);
        textParagraphs.add(new TextParagraph(label, textStyle, paragraphStyle));
        log.debug(LogUtils.createLog("processed class title successfully", graphicNode));
    }

    @SuppressWarnings("Duplicates")
    private void updateClassNodeMembers(BaseShapeDTO baseShapeDTO, GraphicNode graphicNode) {
        log.debug(LogUtils.createLog("processing class members", graphicNode));
        NodeList<Node> childNodes = graphicNode.getChildren();
        if (childNodes.size() < 2) {
            return;
        }
        if (childNodes.get(1).getChildren().isEmpty()) {
            return; // defensive code
        }
        GraphicNode membersLabelRectNode = (GraphicNode) childNodes.get(1); // for rectangular graphic node members section
        GraphicNode membersLabelNode = (GraphicNode) childNodes.get(1).getChildren().get(0); // for 1st graphic node for members text
        enableAutoOrder(membersLabelRectNode);
        enableAutoOrder(membersLabelNode);
        membersLabelNode.getTransform().setPosition(new Point(0, 0, Unit.pixel));
        membersLabelNode.getGraphic().getProperties().setBoundingBox(new BoundingBox(membersLabelRectNode.getGraphic().getProperties().getBoundingBox()));
        TextParagraphStyle paragraphStyle = new TextParagraphStyle();
        TextBlockStyle textStyle = new TextBlockStyle();
        setTextStyle(baseShapeDTO, paragraphStyle, textStyle);
        List<TextParagraph> textParagraphs = ((TextGraphic) membersLabelNode.getGraphic()).getParagraphs();
        textParagraphs.clear();
        List<MemberDTO> members = ((MermaidNodeDTO) baseShapeDTO).getValue().getMembers();
        // An empty class still gets one empty paragraph, so the text graphic is never left with no
        // paragraphs.
        if (members.isEmpty()) {
            textParagraphs.add(new TextParagraph("", textStyle, paragraphStyle));
        }
        for (MemberDTO member : members) {
            String label = prepareAttributeLabel(member);
            // Splitting matches calculateAttributesHeight, so the member section height has one
            // line per paragraph added here.
            String[] splitLabels = TextNodeUtil.splitText(label);
            for (int i = 0; i < splitLabels.length; i++) {
                String strToDisplay = splitLabels[i];
                textParagraphs.add(new TextParagraph(strToDisplay, textStyle, paragraphStyle));
            }
        }
        log.debug(LogUtils.createLog("processed class members successfully", graphicNode));
    }

    private String prepareAttributeLabel(MemberDTO member) {
        // Visibility is prefixed as-is; only the member id has its tildes converted.
        return member.getVisibility() + replaceTildes(member.getId());
    }

    private void enableAutoOrder(Node node) {
        node.setAutoOrder(true);
    }

    @SuppressWarnings("Duplicates")
    private void updateClassNodeMethods(BaseShapeDTO baseShapeDTO, GraphicNode graphicNode) {
        log.debug(LogUtils.createLog("processing class methods", graphicNode));
        NodeList<Node> childNodes = graphicNode.getChildren();
        if (childNodes.size() < 3) {
            return;
        }
        // the 3rd child node holds the methods section
        if (childNodes.get(2).getChildren().isEmpty()) {
            return; // defensive code
        }
        GraphicNode methodLabelRectNode = (GraphicNode) childNodes.get(2);// for rectangular graphic node methods section
        GraphicNode methodLabelNode = (GraphicNode) childNodes.get(2).getChildren().get(0);// for 1st graphic node for methods text
        enableAutoOrder(methodLabelRectNode);
        enableAutoOrder(methodLabelNode);
        methodLabelNode.getTransform().setPosition(new Point(0, 0, Unit.pixel));
        methodLabelNode.getGraphic().getProperties().setBoundingBox(new BoundingBox(methodLabelRectNode.getGraphic().getProperties().getBoundingBox()));
        TextParagraphStyle paragraphStyle = new TextParagraphStyle();
        TextBlockStyle textStyle = new TextBlockStyle();
        setTextStyle(baseShapeDTO, paragraphStyle, textStyle);
        List<TextParagraph> textParagraphs = ((TextGraphic) methodLabelNode.getGraphic()).getParagraphs();
        textParagraphs.clear();
        List<ClassMethodDTO> methods = ((MermaidNodeDTO) baseShapeDTO).getValue().getMethods();
        // An empty method list leaves one empty paragraph, as in the members section.
        if (methods.isEmpty()) {
            textParagraphs.add(new TextParagraph("", textStyle, paragraphStyle));
        }
        for (ClassMethodDTO method : methods) {
            String label = prepareMethodLabel(method);
            String[] splittedLabels = TextNodeUtil.splitText(label);
            for (int i = 0; i < splittedLabels.length; i++) {
                String strToDisplay = splittedLabels[i];
                textParagraphs.add(new TextParagraph(strToDisplay, textStyle, paragraphStyle));
            }
        }
    }

    /**
     * Builds "visibility id(parameters): returnType". Visibility "+", id "get", parameters "
     * List~int~ " and return type "int" give "+get(List<int>): int". A blank return type drops the
     * ": " suffix, and the id is not tilde-converted.
     */
    private String prepareMethodLabel(ClassMethodDTO method) {
        String parameters = method.getParameters();
        parameters = (parameters == null) ? "" : parameters.trim();
        parameters = replaceTildes(parameters);
        String returnType = method.getReturnType();
        returnType = (returnType == null) ? "" : returnType.trim();
        // The colon separator is added only for a non-blank return type, so a method with no
        // return type renders as just "id(params)".
        returnType = (returnType.trim()).equals("") ? "" : ": " + returnType;
        returnType = replaceTildes(returnType);
        return method.getVisibility() + method.getId() + "(" + parameters + ")" + returnType;
    }

    private String replaceTildes(String input) {
        // Count the number of '~' characters
        long tildCharacherCount = input.chars().filter(ch -> ch == TILD).count();

        // If there are no '~' characters, return the input as is
        if (tildCharacherCount == 0) {
            return input;
        }

        // Handling the case where there are exactly two '~' characters
        int firstHalfCount = (tildCharacherCount == 2) ? 1 : (int) Math.floor(tildCharacherCount / 2);
        int lastHalfCount = (tildCharacherCount == 2) ? 1 : (int) Math.ceil(tildCharacherCount / 2);

        return replaceTildesWithBrackets(input, firstHalfCount, lastHalfCount);
    }


    /**
     * The first N tildes from the left become '<' and the last M from the right become '>'.
     * "Map~K~V~~" with 2 and 2 becomes "Map<K<V>>". Tildes beyond both counts stay as '~'.
     */
    private String replaceTildesWithBrackets(String input, int firstNOccurrences, int lastNOccurrences) {
        StringBuilder result = new StringBuilder(input);
        int count = 0;

        // Replace first half tildes with '<'
        for (int i = 0; i < result.length(); i++) {
            char ch = result.charAt(i);
            // Once count reaches firstNOccurrences, later tildes are skipped, leaving them for the
            // closing pass.
            if (ch == TILD && count < firstNOccurrences) {
                result.setCharAt(i, '<');
                count++;
            }
        }

        // Reversing lets the same left-to-right scan reach the last tildes first. Tildes already
        // turned into '<' are no longer '~', so the two passes never overlap.
        String reversed = result.reverse().toString();
        StringBuilder finalResult = new StringBuilder(reversed);
        count = 0;

        //Replace last half tildes with '>'
        for (int i = 0; i < finalResult.length(); i++) {
            char ch = finalResult.charAt(i);
            if (ch == TILD && count < lastNOccurrences) {
                finalResult.setCharAt(i, '>');
                count++;
            }
        }

        // Reversing again restores the original character order.
        return finalResult.reverse().toString();
    }


    /**
     * class paragraph style
     */
    private void setTextStyle(BaseShapeDTO baseShapeDTO, TextParagraphStyle paragraphStyle, TextBlockStyle textStyle) {
        // Shared by all three sections: left alignment, 10-pixel text, and the DTO's CSS text
        // color when styles exist. Callers can override alignment afterwards, as the title does.
        try {
            paragraphStyle.setAlignment(HorizontalAlignment.left);
            textStyle.setSize(new UnitValue(CLASS_FONT_SIZE, Unit.pixel));
            if (baseShapeDTO.getCssStyles() != null) {
                textStyle.setColor(TransformUtils.stringToColor(baseShapeDTO.getCssStyles().getTextColor()));
            }
        } catch (Exception e) {
            // Failures are only logged, so the styles keep whatever was set before the exception
            // and the node is still built.
            log.error(e.getMessage() + "-> error while setting style to class node text");
        }

    }
}
