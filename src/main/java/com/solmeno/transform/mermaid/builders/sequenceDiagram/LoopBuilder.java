/*
 * Lays out a combined-fragment node such as loop, alt, par or critical after the superclass has
 * built its child tree. Child 0 is always a fixed-size type tag in the top-left corner. Below it
 * there is either one area filling the rest of the height or one area per section. For sections,
 * new area nodes are created and spliced into the child list. The parent's height constraints and
 * the siblings' position constraints are kept consistent, so each area stays chained to its
 * neighbour. Child indexes shift as nodes are removed or inserted, so the order of the calls
 * matters.
 */
package com.solmeno.transform.mermaid.builders.sequenceDiagram;

import com.solmeno.transform.diagram.HorizontalAlignment;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.graphic.GraphicProperties;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.constraint.ConstraintInfo;
import com.solmeno.transform.diagram.scene.constraint.ConstraintType;
import com.solmeno.transform.diagram.scene.constraint.Constraints;
import com.solmeno.transform.diagram.scene.constraint.HeightConstraint;
import com.solmeno.transform.diagram.scene.constraint.PositionConstraint;
import com.solmeno.transform.mermaid.builders.DynamicNodeBuilder;
import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.LoopDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.SectionDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.SectionTitleDTO;
import com.solmeno.transform.mermaid.mapping.shapes.Mapping;
import com.solmeno.transform.mermaid.utils.LogUtils;
import com.solmeno.transform.mermaid.utils.MermaidConstants;
import com.solmeno.transform.mermaid.utils.TextNodeUtil;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoopBuilder extends DynamicNodeBuilder {

    private static final Logger log = LoggerFactory.getLogger(LoopBuilder.class);

    /**
     * Size of the fragment-type tag; its height is also the top offset at which the first area
     * begins.
     */
    private static final Double FRAGMENT_TYPE_HEIGHT = 20.0;
    private static final Double FRAGMENT_TYPE_WIDTH = 50.0;

    public LoopBuilder() {
    }

    @Override
    public Node buildNode(BaseShapeDTO baseShapeDTO, String diagramType, Mapping mapping) throws IOException {
        if (!(baseShapeDTO instanceof LoopDTO)) {
            log.error(LogUtils.createLog("Invalid instance of BaseShapeDTO. Expected an instance of LoopDTO", null));
            throw new IllegalArgumentException("Invalid instance of BaseShapeDTO. Expected an instance of LoopDTO");
        }
        // As in the type check, the cast assumes the superclass built a GraphicNode with the
        // expected children.
        GraphicNode graphicNode = (GraphicNode) super.buildNode(baseShapeDTO, diagramType, mapping);

        return updateLoopNodeData(graphicNode, baseShapeDTO);
    }


    private GraphicNode updateLoopNodeData(GraphicNode graphicNode, BaseShapeDTO baseShapeDTO) {
        log.debug(LogUtils.createLog("processing loop data", graphicNode));
        LoopDTO loopDTO = (LoopDTO) baseShapeDTO;
        double height = loopDTO.getHeight();
        double width = loopDTO.getWidth();

        Point parentOffset = graphicNode.getBoundingBox().getMin();

        updateFragmentTypeNode(graphicNode, parentOffset);

        // The single-area layout is used only when both the sections list and the titles list are
        // empty.
        if (loopDTO.getSections().isEmpty() && loopDTO.getSectionTitles().isEmpty()) {
            updateFragmentAreaNodeWithoutSections(graphicNode, loopDTO, parentOffset, height, width);
        } else {
            updateFragmentAreaNodeWithSections(graphicNode, loopDTO, parentOffset, height, width);
        }

        log.debug(LogUtils.createLog("processed loop data successfully", graphicNode));
        return graphicNode;
    }

    private void updateFragmentTypeNode(GraphicNode graphicNode, Point parentOffset) {

        GraphicNode fragmentTypeNode = getChildNode(graphicNode, 0);
        updateBoundingBox(fragmentTypeNode, FRAGMENT_TYPE_WIDTH, FRAGMENT_TYPE_HEIGHT);
        setPosition(fragmentTypeNode,
                FRAGMENT_TYPE_WIDTH / 2 + parentOffset.getX().getValue(),
                FRAGMENT_TYPE_HEIGHT / 2 + parentOffset.getY().getValue());
    }

    private void updateFragmentAreaNodeWithoutSections(GraphicNode graphicNode, LoopDTO loopDTO, Point parentOffset,
                                                       double height, double width) {

        // Example: a 120-high fragment leaves a 100-high area, centred at 20 + 50 = 70 below the
        // parent's top.
        double remainingHeight = height - FRAGMENT_TYPE_HEIGHT;
        double positionHeight = FRAGMENT_TYPE_HEIGHT + remainingHeight / 2 + parentOffset.getY().getValue();

        // Fragments that support sections carry an extra area node that is not needed without sections
        if (loopDTO.getShape().equals(MermaidConstants.FragmentType.ALT.getShapeName())
                || loopDTO.getShape().equals(MermaidConstants.FragmentType.PAR.getShapeName())
                || loopDTO.getShape().equals(MermaidConstants.FragmentType.CRITICAL_REGION.getShapeName())) {
            // For these shapes, child 1 is an extra area. Its id is first removed from the
            // parent's height info and from child 2's height info and position links, so no
            // constraint refers to a detached node. After the removal, the former child 2 becomes
            // child 1.
            GraphicNode nodeToRemove = getChildNode(graphicNode, 1);

            // The magnitude argument is ignored when removing entries.
            updateHeightInfo(graphicNode, nodeToRemove, true, 0);
            updateHeightInfo(getChildNode(graphicNode, 2), nodeToRemove, true, 0);
            updatePositionConstraints(getChildNode(graphicNode, 2), nodeToRemove, true);

            graphicNode.getChildren().remove(1);
        }
        GraphicNode fragmentAreaNode = getChildNode(graphicNode, 1);
        setPosition(fragmentAreaNode, width / 2 + parentOffset.getX().getValue(), positionHeight);
        updateBoundingBox(fragmentAreaNode, width, remainingHeight);


        GraphicNode fragmentAreaTextNode = getChildNode(fragmentAreaNode, 0);
        updateTextNodeFromParent(fragmentAreaTextNode, fragmentAreaNode, loopDTO.getTitle(), HorizontalAlignment.left);
    }

    private void updateFragmentAreaNodeWithSections(GraphicNode graphicNode, LoopDTO loopDTO, Point parentOffset,
                                                    double height, double width) {
        List<SectionDTO> sectionsDTOs = loopDTO.getSections();
        List<SectionTitleDTO> sectionTitleDTOs = loopDTO.getSectionTitles();
        // The first area spans from the loop's start y to the first section's y.
        double sectionHeight = sectionsDTOs.get(0).getY() - loopDTO.getStarty();

        double positionHeight = FRAGMENT_TYPE_HEIGHT + sectionHeight / 2 + parentOffset.getY().getValue();

        GraphicNode fragmentAreaNode = getChildNode(graphicNode, 1);
        setPosition(fragmentAreaNode, width / 2 + parentOffset.getX().getValue(), positionHeight);
        updateBoundingBox(fragmentAreaNode, width, sectionHeight);

        GraphicNode fragmentAreaTextNode = getChildNode(fragmentAreaNode, 0);
        updateTextNodeFromParent(fragmentAreaTextNode, fragmentAreaNode, loopDTO.getTitle(), HorizontalAlignment.left);

        // Drops any of the first area's height constraints that list its title text node, so the
        // text no longer takes part in that area's height.
        updateHeightConstraints(fragmentAreaNode, fragmentAreaTextNode, true);

        int fragmentAreaCount = 1;
        double totalPreviousSectionHeight = sectionHeight;

        // Extra areas are inserted only when both lists hold at least two entries. Example: a
        // start y of 60 and section ys 100, 150, 220 give areas 40, 50 and 70 high, with the
        // middle two inserted at child indexes 2 and 3, and totalPreviousSectionHeight ends at
        // 160.
        if (!(sectionsDTOs.size() <= 1 || sectionTitleDTOs.size() <= 1)) {
            for (int count = 1; count < sectionsDTOs.size(); count++) {
                SectionDTO sectionDTO = sectionsDTOs.get(count);
                // Section n takes title n-1, so the titles lag the sections by one.
                SectionTitleDTO sectionTitleDTO = sectionTitleDTOs.get(count - 1);

                sectionHeight = sectionDTO.getY() - sectionsDTOs.get(count - 1).getY();

                createFragmentAreaNode(graphicNode, fragmentAreaCount, parentOffset, width,
                        totalPreviousSectionHeight, sectionTitleDTO.getMessage(), sectionHeight, loopDTO);

                fragmentAreaCount++;
                totalPreviousSectionHeight += sectionHeight;

            }
        }
        double remainingHeight = height - totalPreviousSectionHeight;
        double positionHeightElse = totalPreviousSectionHeight + remainingHeight / 2 + parentOffset.getY().getValue();

        // The closing area was originally at index 2. Each insertion pushes it one place later,
        // which fragmentAreaCount + 1 tracks.
        GraphicNode fragmentAreaElseNode = getChildNode(graphicNode, fragmentAreaCount + 1);
        setPosition(fragmentAreaElseNode, width / 2 + parentOffset.getX().getValue(), positionHeightElse);
        // It takes whatever height the earlier areas left, e.g. 200 - 160 = 40.
        updateBoundingBox(fragmentAreaElseNode, width, remainingHeight);

        GraphicNode fragmentAreaElseTextNode = getChildNode(fragmentAreaElseNode, 0);
        // The closing area always takes the last title, whatever the number of sections.
        updateTextNodeFromParent(fragmentAreaElseTextNode, fragmentAreaElseNode,
                sectionTitleDTOs.get(sectionTitleDTOs.size() - 1).getMessage(), HorizontalAlignment.left);
    }

    /**
     * Builds a new area node between the children at fragmentAreaCount and fragmentAreaCount + 1.
     * It copies the shape name from the previous area, gives it a generated title text node,
     * places and sizes it from the running height total, and rewires the constraints around it
     * before inserting it.
     */
    public void createFragmentAreaNode(GraphicNode graphicNode, int fragmentAreaCount,
                                       Point parentOffset, double width, double totalPreviousSectionHeight,
                                       String sectionTitle, double sectionHeight, LoopDTO loopDTO) {

        double positionHeight = totalPreviousSectionHeight + sectionHeight / 2 + parentOffset.getY().getValue();

        GraphicNode previousNode = getChildNode(graphicNode, fragmentAreaCount);
        GraphicNode nextNode = getChildNode(graphicNode, fragmentAreaCount + 1);

        GraphicNode newNode = new GraphicNode();
        ShapeGraphic shapeGraphic = new ShapeGraphic();
        GraphicProperties graphicProperties = shapeGraphic.getProperties();
        graphicProperties.setType(null);
        graphicProperties.setShape(previousNode.getGraphic().getProperties().getShape());
        graphicProperties.setLibrary(null);
        shapeGraphic.getStyle().setGradient(false);
        newNode.setGraphic(shapeGraphic);

        newNode.setConstraints(new Constraints());

        GraphicNode textNode = TextNodeUtil.generateTextNode(
                sectionTitle, width, sectionHeight, "none", "left", "11");

        // The text node's position is adjusted using the loop DTO before the text is fitted to the
        // new parent below.
        TextNodeUtil.adjustTextPosition(loopDTO, textNode);

        setPosition(newNode, width / 2 + parentOffset.getX().getValue(), positionHeight);
        updateBoundingBox(newNode, width, sectionHeight);

        updateTextNodeFromParent(textNode, newNode, sectionTitle, HorizontalAlignment.left);

        // Insert the new node into the constraint chain between previousNode and nextNode
        updateHeightInfo(graphicNode, newNode, false, 1);
        // The parent's height constraints gain a +1 entry for the new node and the next node's
        // gain a -1 entry. The new node is linked to the previous node, and the next node's link
        // to the previous node is swapped for a link to the new node.
        updateHeightInfo(nextNode, newNode, false, -1);
        updatePositionConstraints(newNode, previousNode, false);
        updatePositionConstraints(nextNode, previousNode, true);
        updatePositionConstraints(nextNode, newNode, false);

        newNode.getChildren().add(textNode);
        // Inserting at fragmentAreaCount + 1 moves nextNode one index later, matching the caller's
        // increment of its counter.
        graphicNode.getChildren().add(fragmentAreaCount + 1, newNode);
    }

    /**
     * Only removal is supported; with isRemove false the call changes nothing.
     */
    public void updateHeightConstraints(GraphicNode parentNode, GraphicNode childNode, boolean isRemove) {

        if (!isRemove) return;

        List<ConstraintType> constraints = parentNode.getConstraints().getConstraints();

        constraints.removeIf(c -> "HeightConstraint".equals(c.getType()) &&
                ((HeightConstraint) (Object) c.getConstraint())
                        .getHeightInfo()
                        .stream()
                        .anyMatch(info -> info.getId().equals(childNode.getId())));
    }

    /**
     * Removal drops every position constraint on parentNode that names childNode's id. Adding
     * appends one constraint with the fixed factors 0.0 and 1.0 and does not check for an existing
     * one.
     */
    public void updatePositionConstraints(GraphicNode parentNode, GraphicNode childNode, boolean isRemove) {

        List<ConstraintType> constraints = parentNode.getConstraints().getConstraints();
        if (isRemove) {
            constraints.removeIf(c -> "PositionConstraint".equals(c.getType()) &&
                    ((PositionConstraint) c.getConstraint()).getNodeId().equals(childNode.getId()));
        } else {
            PositionConstraint constraint = new PositionConstraint();
            constraint.setNodeId(childNode.getId());
            constraint.setPx(0.0);
            constraint.setPy(1.0);
            parentNode.getConstraints().addConstraintsDiagram(constraint);
        }
    }

    /**
     * Applies to every height constraint on parentNode. Removal drops all entries for childNode's
     * id. Adding appends an entry with the given magnitude and does not check whether that id is
     * already listed.
     */
    public void updateHeightInfo(GraphicNode parentNode, GraphicNode childNode, boolean isRemove, int magnitude) {
        List<ConstraintType> constraints = parentNode.getConstraints().getConstraints();

        constraints.stream()
                .filter(constraint -> "HeightConstraint".equals(constraint.getType()))
                .map(constraint -> (HeightConstraint) (Object) constraint.getConstraint())
                .forEach(heightConstraint -> {
                    List<ConstraintInfo> heightInfo = heightConstraint.getHeightInfo();
                    if (isRemove) {
                        heightInfo.removeIf(info -> info.getId().equals(childNode.getId()));
                    } else {
                        heightInfo.add(new ConstraintInfo(childNode.getId(), magnitude));
                    }
                });
    }
}
