package com.solmeno.transform.gon.v1;

import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.LineStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.gon.document.v1.DataLinkingSourceObject;
import com.solmeno.transform.gon.document.v1.EmbeddedResource;
import com.solmeno.transform.gon.document.v1.EmbeddedResources;
import com.solmeno.transform.gon.document.v1.Node;
import com.solmeno.transform.gon.document.v1.ResourceSourceType;
import com.solmeno.transform.gon.document.v1.SolmenoDocument;
import com.solmeno.transform.gon.document.v1.Stage;
import com.solmeno.transform.jaxb.JaxbJsonMarshaller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for the version 1 GON conversion: units, dash styles, the marshaller, and the
 * preparation of a read document (embedded resources, node index, old table nodes).
 */
public class GonUtil {

    // Default units
    public static final Unit DEFAULT_POSITION_UNIT = Unit.pixel;
    public static final Unit DEFAULT_ROTATION_UNIT = Unit.degree;
    public static final Unit DEFAULT_SCALE_UNIT = Unit.ratio;

    /** Dash styles of the pattern constants, as GON and GXML write them. */
    private static final String DASH_DOTTED = "1.0,1.0";
    private static final String DASH_SMALL = "4.0,4.0";
    private static final String DASH_MEDIUM = "8.0,8.0";
    private static final String DASH_LARGE = "8.0,2.0";

    /** Table libraries before version 3: com.solmeno.shape.table.table_v1 and table_v2. */
    private static final Pattern OLD_TABLE_UID = Pattern.compile("^(com\\.solmeno\\.shape\\.table\\.table_v)([12])(\\..*)$");

    public static JaxbJsonMarshaller<SolmenoDocument> getMarshaller() {
        return new JaxbJsonMarshaller<SolmenoDocument>(SolmenoDocument.class);
    }

    /**
     * Prepares the resources of a read document: drops entries without an id, turns a csv
     * resource's parsed source into a DataLinkingSourceObject, keeps a mermaid source only when
     * it is text, and moves the index past every numeric resource id. Accepts null.
     */
    public static void initAndSanitizeEmbeddedResources(EmbeddedResources embeddedResources) {
        if (embeddedResources == null) {
            return;
        }
        if (embeddedResources.getResources() == null) {
            embeddedResources.setResources(new ArrayList<>());
        }
        int index = embeddedResources.getIndex() == null ? 0 : embeddedResources.getIndex();

        Iterator<EmbeddedResource> iterator = embeddedResources.getResources().iterator();
        while (iterator.hasNext()) {
            EmbeddedResource resource = iterator.next();
            if (resource == null || resource.getId() == null) {
                iterator.remove();
                continue;
            }
            Object source = resource.getSource();
            if (resource.getSourceType() == ResourceSourceType.CSV) {
                if (source instanceof Map && !(source instanceof DataLinkingSourceObject)) {
                    resource.setSource(new DataLinkingSourceObject((Map<String, ?>) source));
                } else if (!(source instanceof DataLinkingSourceObject)) {
                    resource.setSource(null);
                }
            } else if (resource.getSourceType() == ResourceSourceType.MERMAID && !(source instanceof String)) {
                resource.setSource(null);
            }

            Integer id = parseInt(resource.getId());
            if (id != null && id >= index) {
                index = id + 1;
            }
        }
        embeddedResources.setIndex(index);
    }

    /**
     * The next free numeric node id: at least the stage's own index, and above every id that is
     * an integer, children included. Other ids (UUIDs) are not counted.
     */
    public static Integer getCorrectNodeIndex(Stage stage) {
        int index = stage.getNodeIndex() == null ? 0 : stage.getNodeIndex();
        return Math.max(index, nextNodeIndex(stage.getObjects()));
    }

    private static int nextNodeIndex(List<Node> nodes) {
        int next = 0;
        if (nodes != null) {
            for (Node node : nodes) {
                if (node == null) {
                    continue;
                }
                Integer id = parseInt(node.getId());
                if (id != null && id + 1 > next) {
                    next = id + 1;
                }
                next = Math.max(next, nextNodeIndex(node.getChildren()));
            }
        }
        return next;
    }

    private static Integer parseInt(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whether the node belongs to a table library older than table_v3.
     */
    public static boolean isNodeOlderTableVersion(Node node) {
        return node.getUid() != null && OLD_TABLE_UID.matcher(node.getUid()).matches();
    }

    /**
     * Moves an old table node, and its children, to the table_v3 library by rewriting their uids;
     * the node is changed in place and returned.
     */
    public static Node convertTableNodeToTableV3(Node node) {
        if (node.getUid() != null) {
            Matcher matcher = OLD_TABLE_UID.matcher(node.getUid());
            if (matcher.matches()) {
                node.setUid(matcher.group(1) + "3" + matcher.group(3));
            }
        }
        if (node.getChildren() != null) {
            for (Node child : node.getChildren()) {
                if (child != null) {
                    convertTableNodeToTableV3(child);
                }
            }
        }
        return node;
    }

    /**
     * The line pattern for a dash style, or null when the style is not understood. The dashes
     * are rounded to whole pixels; LineStyle.getPattern gives a pattern constant where they match
     * one, else a custom pattern.
     */
    public static LineStyle.IPattern getPattern(String dashStyle) {
        if (dashStyle == null) {
            return null;
        }
        String[] parts = dashStyle.split(",");
        int[] dashArray = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                dashArray[i] = (int) Math.round(Double.parseDouble(parts[i].trim()));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return LineStyle.getPattern(dashArray);
    }

    /**
     * The dash style for a line pattern; null for solid and none (a missing dash style reads back
     * as solid, or as none when the width is 0).
     */
    public static String getDashStyle(LineStyle.IPattern pattern) {
        if (pattern == null || pattern == LineStyle.Pattern.solid || pattern == LineStyle.Pattern.none) {
            return null;
        } else if (pattern == LineStyle.Pattern.dotted) {
            return DASH_DOTTED;
        } else if (pattern == LineStyle.Pattern.dashedSmall) {
            return DASH_SMALL;
        } else if (pattern == LineStyle.Pattern.dashedMedium) {
            return DASH_MEDIUM;
        } else if (pattern == LineStyle.Pattern.dashedLarge) {
            return DASH_LARGE;
        }
        int[] dashArray = pattern.getDashArray();
        if (dashArray == null || dashArray.length == 0) {
            return null;
        }
        StringBuilder dashStyle = new StringBuilder();
        for (int i = 0; i < dashArray.length; i++) {
            if (i > 0) {
                dashStyle.append(',');
            }
            dashStyle.append(dashArray[i]);
        }
        return dashStyle.toString();
    }

    /**
     * The value in the default unit of its kind, rounded to a whole number.
     */
    public static int toInt(UnitValue unitValue) {
        return (int) Math.round(toDouble(unitValue));
    }

    /**
     * The value in the default unit of its kind (pixel, degree or ratio), not rounded: GON keeps
     * positions exactly.
     */
    public static double toDouble(UnitValue unitValue) {
        Unit unit = unitValue.getUnit();
        if (unit.isSpatial()) {
            return unitValue.getValue(DEFAULT_POSITION_UNIT);
        } else if (unit.isAngle()) {
            return unitValue.getValue(DEFAULT_ROTATION_UNIT);
        } else if (unit.isScalar()) {
            return unitValue.getValue(DEFAULT_SCALE_UNIT);
        }
        return unitValue.getValue();
    }

    /**
     * Whether a locked aspect ratio means anything for the node: not for a line.
     */
    public static boolean canHaveLockedAspect(com.solmeno.transform.diagram.scene.Node node) {
        return !(node instanceof GraphicNode && ((GraphicNode) node).getGraphic() instanceof LineGraphic);
    }
}
