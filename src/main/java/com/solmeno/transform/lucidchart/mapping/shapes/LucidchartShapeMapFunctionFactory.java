/*
 * Builds a predicate over Lucidchart shape blocks from a JDOM mapping element. The predicate holds
 * only when the block's Class field equals the element's inputShape attribute and every recognised
 * inputConstraint child holds, each reading a value from the block through a JsonPath expression.
 * Double and Integer constraints check an inclusive min–max range, String constraints require a
 * full regex match, and Boolean constraints require equality. Children of any other type add no
 * check. A constraint child that fails to parse is logged and left out, so it loosens the mapping
 * rather than rejecting every block.
 */
package com.solmeno.transform.lucidchart.mapping.shapes;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LucidchartShapeMapFunctionFactory{
	
	private static final Logger LOG = LoggerFactory.getLogger(LucidchartShapeMapFunctionFactory.class);

	public static Function<JsonObject, Boolean> createMappingFunction(Element mappingRootElement){
		Function<JsonObject, Boolean> masterFunc = null;
		List<Function<JsonObject, Boolean>> subFuncs = new ArrayList<Function<JsonObject, Boolean>>();
		
		String shapeName = mappingRootElement.getAttributeValue("inputShape");
		// A block with no Class field is compared as an empty string instead of failing.
		subFuncs.add((Function<JsonObject, Boolean>)block -> StringUtils.equals(shapeName, block.has("Class") ? block.get("Class").getAsString() : "") );
			
		mappingRootElement.getChildren("inputConstraint").stream().forEach(icon -> {
			
			try {
				String type = icon.getAttributeValue("type");
				String path = icon.getAttributeValue("path");
				if (StringUtils.equalsIgnoreCase(type, "Double"))
				{
					double minVal = Double.parseDouble(icon.getAttributeValue("min"));
					double maxVal = Double.parseDouble(icon.getAttributeValue("max"));
					
					subFuncs.add((Function<JsonObject, Boolean>)block -> { 
						// The block is serialised and reparsed on every call; a leaf that is not a
						// JsonPrimitive throws at match time, and that exception reaches the
						// caller of the predicate.
						double val =  ((JsonPrimitive) JsonPath.parse(block.toString()).read(path)).getAsDouble();
						// Example: min 10 and max 20 accept 10, 15 and 20 and reject 20.5.
						return (minVal <= val) && (val <= maxVal);
					} );

	
				}else if (StringUtils.equalsIgnoreCase(type, "Integer"))
				{
					// Integer.parseInt rejects decimal bounds such as 1.5, which sends this
					// constraint to the catch below.
					int minVal = Integer.parseInt(icon.getAttributeValue("min"));
					int maxVal = Integer.parseInt(icon.getAttributeValue("max"));
					subFuncs.add((Function<JsonObject, Boolean>)block -> {
						int val =  ((JsonPrimitive) JsonPath.parse(block.toString()).read(path)).getAsInt();
						return (minVal <= val) && (val <= maxVal);
					});
					
				}else if (StringUtils.equalsIgnoreCase(type, "String"))
				{
					String match = icon.getAttributeValue("match");
					// Compiled once per constraint; matches() needs the whole value to match, so
					// the pattern ab accepts ab but not abc.
					final Pattern pat = Pattern.compile(match);
					subFuncs.add((Function<JsonObject, Boolean>)block -> {
						Object leaf =  JsonPath.parse(block.toString()).read(path);
						if (leaf instanceof JsonPrimitive){
							String val = ((JsonPrimitive)leaf).getAsString();
							final Matcher matcher = pat.matcher(val);
							return matcher.matches();
						}else
							return false;
					});
					
				}else if (StringUtils.equalsIgnoreCase(type, "Boolean"))
				{
					// Boolean.parseBoolean yields true only for "true" in any case, so a missing
					// value attribute means false.
					boolean value = Boolean.parseBoolean(icon.getAttributeValue("value"));
					subFuncs.add((Function<JsonObject, Boolean>)block -> {
						Object leaf =  JsonPath.parse(block.toString()).read(path);
						// Non-primitive leaves such as objects or arrays make this constraint
						// false instead of throwing.
						if (leaf instanceof JsonPrimitive){
							boolean val = ((JsonPrimitive)leaf).getAsBoolean();
							return (val == value);
						}else
							return false;
					});
				}
			}catch (Exception e){
				// Missing or malformed attributes and bad regexes land here before anything is
				// added, so the constraint is dropped.
				LOG.error("Exception while parsing inputConstraint {}", e);
			}			
		});
		
		return (JsonObject block) -> {
			// allMatch stops at the first false, and the Class check is first in the list, so
			// JsonPath reads are skipped for blocks of other shapes.
			return subFuncs.stream().allMatch(sf -> sf.apply(block));
		};
	}
}
