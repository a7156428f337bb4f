/*
 * Holds a chart as a graphic: its properties and style are objects created with it and changed in
 * place, while the chart data, title and two visibility flags are plain values set and returned
 * unchanged.
 */
package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.scene.GraphicNode;

/**
 * A chart carried through from GON: its data and labels are kept as they came.
 */
public class ChartGraphic implements Graphic {

	private final GraphicProperties properties = new GraphicProperties();
	private final ShapeStyle style = new ShapeStyle();
	private GraphicNode node;

	private String chartData;
	private String title;
	/**
	 * Boolean objects rather than primitives, so null means unset, which is distinct from false.
	 */
	private Boolean labelVisible;
	private Boolean legendVisible;

	public ChartGraphic()
	{

	}

	@Override
	public GraphicProperties getProperties()
	{
		return properties;
	}

	public ShapeStyle getStyle()
	{
		return style;
	}

	public String getChartData()
	{
		return chartData;
	}

	public void setChartData(String chartData)
	{
		this.chartData = chartData;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public Boolean getLabelVisible()
	{
		return labelVisible;
	}

	public void setLabelVisible(Boolean labelVisible)
	{
		this.labelVisible = labelVisible;
	}

	public Boolean getLegendVisible()
	{
		return legendVisible;
	}

	public void setLegendVisible(Boolean legendVisible)
	{
		this.legendVisible = legendVisible;
	}

	/**
	 * Stores only the back-reference; it does not call the node.
	 */
	@Override
	public void setNode(GraphicNode node)
	{
		this.node = node;
	}

	@Override
	public GraphicNode getNode()
	{
		return node;
	}
}
