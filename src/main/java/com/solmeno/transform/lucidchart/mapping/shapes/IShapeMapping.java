/*
 * Read-only view of one shape mapping: position, size, identifiers, colours, rotation and flips,
 * plus nested constraint, label and JEXL definition objects. Mappings can nest, forming a tree
 * through getChildMappings. A JEXL definition pairs an expression with the node, graphic or
 * position-constraint property it targets and a list of named source contexts. Each context has a
 * source string whose kind is given by JEXLDefinitionSourceType. Labels, position constraints and
 * the mapping itself can each carry their own JEXL definitions.
 */
package com.solmeno.transform.lucidchart.mapping.shapes;

import java.util.List;

public interface IShapeMapping {
	
	public static interface IJEXLSourceContext {
		String getName();
		JEXLDefinitionSourceType getSourceType();
		String getSource();
	}

	public static enum JEXLDefinitionSourceType
	{
		/**
		 * Each constant carries its string form in v; Undefined uses a marker string.
		 */
		Undefined("$$--undefined--$$"),
		JsonPath("jsonPath"),
		Literal("literal");

		public final String v;

		JEXLDefinitionSourceType(String attrName) {
			v = attrName;
		}
	}
	
	public static interface IJEXLDefinition {
		String getNodeProperty();
		String getGraphicProperty();
		String getPositionConstraintProperty();
		String getExpression();
		List<IJEXLSourceContext> getSourceContexts();
	}
	
	public static interface IJEXLDefinitions {
		List<IJEXLDefinition> getDefinitions();
	}

	//this structure describes how the labelProperties are structured in a lucid mapping
	public static interface ILabelProperties {
	IWidthConstraint getWidthConstraint();
	
	IJEXLDefinitions getJEXLDefinitions();
	
	String getLiteral();
	String getPath();
	String getVAlign();
	String getHAlign();
	String getHTMLTextAlign();
	String getVPosition();
	double getHeight();
	double getRotation();
	}
	
	
	/**
	 * Holds both x/y and px/py values along with its own JEXL definitions.
	 */
	public static interface IPositionConstraint{
		double getX();
		double getY();
		double getPx();
		double getPy();
		
		IJEXLDefinitions getJEXLDefinitions();
		
	}
	
	/**
	 * Height and width constraints have the same shape: a min flag, a grow-parent flag, padding
	 * and an array of magnitudes.
	 */
	public static interface IHeightConstraint {
		boolean getMin();
		boolean getGrowParent();
		double getPadding();
		IHeightInfo[] getHeightInfos();

		public static interface IHeightInfo {
			double getMagnitude();
		}
	}
	
	public static interface IWidthConstraint {
		boolean getMin();
		boolean getGrowParent();
		double getPadding();
		IWidthInfo[] getWidthInfos();

		public static interface IWidthInfo {
			double getMagnitude();
		}
	}
	
	public static interface IConstHeightConstraint {
		double getHeight();
	}

	public static interface IConstWidthConstraint {
		double getWidth();
	}

	
	public IShapeMapping[] getChildMappings();
	public double getX();
	public double getY();
	public double getWidth();
	public double getHeight();
	public boolean hasLabel();
	public String getLibraryId();
	public String getUid();
	public String getTid();
	public String getFillColor();
	public boolean isImage();
	public boolean getReverseStrokeAndFillColors();
	public double getRotation();
	public boolean getFlipH();
	public boolean getFlipV();
	/**
	 * Constant and variable width and height constraints have separate accessors, so each kind is
	 * read on its own.
	 */
	public IConstWidthConstraint getConstWidthConstraint();
	public IConstHeightConstraint getConstHeightConstraint();
	public IWidthConstraint getWidthConstraint();
	public IHeightConstraint getHeightConstraint();
	public IPositionConstraint getPositionConstraint();
	public ILabelProperties getLabelProperties();
	public IJEXLDefinitions getJEXLDefinitions();
}
