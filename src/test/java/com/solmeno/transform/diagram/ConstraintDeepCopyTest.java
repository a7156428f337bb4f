/*
 * Round-trips each constraint kind through Jackson and DeepCopyUtil: it reads the example into the
 * diagram ConstraintType, copies that into the GON ConstraintType and copies it back. Each step
 * checks the concrete constraint class by name and compares the re-serialised tree with the
 * original example, so both class families must agree on property names and on the type tag.
 */
package com.solmeno.transform.diagram;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solmeno.transform.diagram.scene.constraint.ConstraintType;
import com.solmeno.transform.tools.DeepCopyUtil;

import org.junit.jupiter.api.Test;

/**
 * GON import and export move constraints between the diagram and GON classes with DeepCopyUtil;
 * each kind must come back as the same class with the same values.
 */
class ConstraintDeepCopyTest {

    /**
     * Each entry pairs a type tag with a property named after the same class, and its values
     * differ from field to field, so a swapped or dropped field changes the tree.
     */
    private static final String EXAMPLES = "["
            + "{\"type\":\"PositionConstraint\",\"PositionConstraint\":{\"nodeId\":\"n1\",\"px\":0.5,\"py\":1.0,\"xOffset\":3.0,\"yOffset\":4.0}},"
            + "{\"type\":\"StartPositionConstraint\",\"StartPositionConstraint\":{\"nodeId\":\"s\",\"px\":0.0,\"py\":0.5,\"xOffset\":1.0,\"yOffset\":2.0}},"
            + "{\"type\":\"EndPositionConstraint\",\"EndPositionConstraint\":{\"nodeId\":\"e\",\"px\":1.0,\"py\":0.25,\"xOffset\":0.0,\"yOffset\":0.0}},"
            + "{\"type\":\"ConstHeightConstraint\",\"ConstHeightConstraint\":{\"height\":20}},"
            + "{\"type\":\"MinHeightConstraint\",\"MinHeightConstraint\":{\"height\":40}}"
            + "]";

    /**
     * A default mapper fails on unknown properties, unlike the one inside DeepCopyUtil, so here a
     * property the classes do not know makes the read fail.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void constraintsKeepClassAndValuesBetweenDiagramAndGon() throws Exception {
        for (JsonNode example : mapper.readTree(EXAMPLES)) {
            String type = example.get("type").asText();
            ConstraintType scene = mapper.treeToValue(example, ConstraintType.class);
            // The tag has to select the class of the same simple name in the scene package, for
            // example MinHeightConstraint.
            assertEquals("com.solmeno.transform.diagram.scene.constraint." + type, scene.getConstraint().getClass().getName());

            com.solmeno.transform.gon.document.v1.ConstraintType gon =
                    DeepCopyUtil.deepCopy(scene, com.solmeno.transform.gon.document.v1.ConstraintType.class);
            assertEquals("com.solmeno.transform.gon.document.v1." + type, gon.getConstraint().getClass().getName());
            // JsonNode equality also tells integer from decimal nodes, so height 20 must come back
            // as 20 and not 20.0.
            assertEquals(example, mapper.valueToTree(gon), type + " diagram -> GON");

            ConstraintType back = DeepCopyUtil.deepCopy(gon, ConstraintType.class);
            assertEquals(scene.getConstraint().getClass(), back.getConstraint().getClass());
            assertEquals(example, mapper.valueToTree(back), type + " GON -> diagram");
        }
    }
}
