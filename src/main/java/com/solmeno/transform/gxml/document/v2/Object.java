/*
 * Contract for objects placed on a v2 page: size, position, rotation, id, drawing order, group,
 * line connections, connection point pattern and links. Width and height are Strings, while x, y
 * and rotation are doubles. Within this package the simple name Object resolves to this interface,
 * not java.lang.Object.
 */
package com.solmeno.transform.gxml.document.v2;

import java.util.List;

public interface Object {

    public String getWidth();

    public void setWidth(String width);

    public String getHeight();

    public void setHeight(String height);

    public double getX();

    public void setX(double x);

    public double getY();

    public void setY(double y);

    public double getRotation();

    public void setRotation(double rotation);

    public String getId();

    public void setId(String id);

    public int getOrder();

    public void setOrder(int order);

    public String getGroupId();

    public void setGroupId(String groupId);

    public LineConnections getLineConnections();

    public void setLineConnections(LineConnections lineConnections);

    public String getConnectionPointPattern();

    public void setConnectionPointPattern(String connectionPointsPattern);

    public List<Link> getLinks();

    public void setLinks(List<Link> links);

}
