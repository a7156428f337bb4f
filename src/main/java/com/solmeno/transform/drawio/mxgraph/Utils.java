/*
 * Static helpers that turn mxGraph data into the converter's own types: an mxPoint becomes a pixel
 * Point, a cell's position is accumulated up its parent chain, and an edge's geometry is flattened
 * into an ordered point list. Arrow style names are mapped to numeric codes, and every mapping is
 * written to the shared report log. NaN values can be replaced with a default.
 */
package com.solmeno.transform.drawio.mxgraph;

import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.utils.BatchMessageSummaryFormat;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;
import com.mxgraph.util.mxPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Utils {

    private static BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();

    public static Point convert(mxPoint p) {
        return new Point(p.getX(), p.getY(), Unit.pixel);
    }

    /**
     * Recurses up to the root, combining each parent's world position with the local offset
     * through Point.add. A cell without geometry, or a null cell, adds (0,0), and the root's own
     * geometry offset is included too.
     */
    public static Point getWorldPosition(mxICell cell) {
        mxGeometry geometry = cell == null ? null : cell.getGeometry();

        Point localPosition = geometry == null ?
                new Point(0,0,Unit.pixel) :
                new Point(geometry.getX(), geometry.getY(),Unit.pixel);

        mxICell parentCell = cell == null ? null : cell.getParent();

        if (parentCell == null) return localPosition;

        Point parentPosition = getWorldPosition(parentCell);

        return parentPosition.add(localPosition);
    }

    /**
     * Order is source point, then waypoints, then target point; missing parts are left out, so an
     * edge with none of them gives an empty list. cell must be non-null because its geometry is
     * read at once.
     */
    public static List<Point> getGeometryPoints(mxICell cell) {
        List<Point> points = new ArrayList<>();
        mxGeometry geometry = cell.getGeometry();

        mxPoint mxSourcePoint = geometry == null ? null : geometry.getSourcePoint();
        mxPoint mxTargetPoint = geometry == null ? null : geometry.getTargetPoint();

        if (mxSourcePoint != null) {
            points.add(convert(mxSourcePoint));
        }

        List<mxPoint> mxCenterPoints = geometry == null ? null : geometry.getPoints();
        if (mxCenterPoints != null) {
            List<Point> centerPoints = mxCenterPoints.stream()
                    .map(p -> new Point(p.getX(), p.getY(),Unit.pixel))
                    .collect(Collectors.toList());

            if (centerPoints.size() > 0)
                points.addAll(centerPoints);
        }

        if (mxTargetPoint != null) {
            points.add(convert(mxTargetPoint));
        }

        return points;
    }

    /**
     * A null name throws a NullPointerException from the string switch. Unknown names map to 0,
     * the same as "none". fill only changes the result for blockThin, block and the diamond
     * shapes: "block" gives 2 when filled and 4 when not.
     */
    public static int getArrowType(String mxArrowType, boolean fill) {
        int arrowType = 0;
        switch (mxArrowType) {
            case "none":
                arrowType = 0;
                break;
            case "open":
            case "openThin":
            case "classic":
            case "classicThin":
                arrowType = 1;
                break;
            case "blockThin":
                arrowType = fill ? 17 : 3;
                break;
            case "block":
                arrowType = fill ? 2 : 4;
                break;
            case "async":
            case "openAsync":
                arrowType = 19;
                break;
            case "diamond":
            case "diamondThin":
                arrowType =  fill ? 7 : 5;
                break;
            case "ERmany":
                arrowType =  14;
                break;
            case "ERoneToMany":
                arrowType =  10;
                break;
            case "ERzeroToMany":
                arrowType =  9;
                break;
            case "ERmandOne":
                arrowType =  11;
                break;
            case "ERone":
            case "baseDash":
                arrowType =  12;
                break;
            case "ERzeroToOne":
                arrowType =  13;
                break;
            default:
                arrowType = 0;
        }
        // One report line is logged for every call, including unknown names.
        batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.LINE_ARROW_TYPE_MAPPED.format(new Object[]{mxArrowType, arrowType}));
        return arrowType;
    }

    /**
     * Only NaN is replaced: sanitizeIntegerValue(Double.NaN, 1) returns 1, while infinities and
     * fractional values such as 2.5 come back unchanged.
     */
    public static double sanitizeIntegerValue(double value, double defaultValue) {
        return Double.isNaN(value) ?
                defaultValue :
                value;
    }
}
