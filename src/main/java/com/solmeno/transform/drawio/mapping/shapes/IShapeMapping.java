/*
 * Read-only contract for one shape mapping: library and shape identifiers, image and colour-swap
 * flags, rotation and flips, geometry, child mappings, and optional constraint and label objects.
 * Nested interfaces group the constraint data. The width and height constraints mirror each other,
 * each with min and grow-parent flags, padding, a minimum size and an array of magnitude entries.
 */
package com.solmeno.transform.drawio.mapping.shapes;

public interface IShapeMapping {
    String getLibraryId();
    String getUid();
    String getTid();
    boolean isImage();
    boolean getReverseStrokeAndFillColors();
    double getRotation();
    boolean getFlipH();
    boolean getFlipV();

    /**
     * Child mappings are themselves IShapeMapping, so one mapping can describe a tree of nested
     * shapes.
     */
    IShapeMapping[] getChildMappings();

    double getX();
    double getY();
    double getWidth();
    double getHeight();
    boolean hasLabel();

    IShapeMapping.IConstWidthConstraint getConstWidthConstraint();
    IShapeMapping.IWidthConstraint      getWidthConstraint();
    IShapeMapping.IHeightConstraint     getHeightConstraint();
    IShapeMapping.ILabelProperties      getLabelProperties();
    IShapeMapping.IPositionConstraint   getPositionConstraint();

    interface IConstWidthConstraint {
        double getWidth();
    }

    interface ILabelProperties {
        /**
         * Label properties reuse IWidthConstraint, so a label width constraint has the same fields
         * as a shape's.
         */
        IWidthConstraint getWidthConstraint();
    }

    interface IPositionConstraint {
        double getX();
        double getY();
        double getPx();
        double getPy();
    }

    interface IWidthConstraint {
        boolean getMin();
        boolean getGrowParent();
        double getPadding();
        double getMinWidth();
        IWidthInfo[] getWidthInfos();

        interface IWidthInfo {
            double getMagnitude();
        }
    }

    interface IHeightConstraint {
        boolean getMin();
        boolean getGrowParent();
        double getPadding();
        double getMinHeight();
        IHeightInfo[] getHeightInfos();

        interface IHeightInfo {
            double getMagnitude();
        }
    }
}
