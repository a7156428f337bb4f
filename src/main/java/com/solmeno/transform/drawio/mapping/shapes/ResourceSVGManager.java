/*
 * Static counterpart to the image manager for SVG shapes. A static initializer loads
 * shapes/svgMappings.json into a key-to-file map once per class load, and getSvg reads the mapped
 * file from shapes/svgs as UTF-8 text. Keys are matched exactly, with no slash stripping. If
 * initialization fails, the class fails to initialize, and the first use throws
 * ExceptionInInitializerError.
 */
package com.solmeno.transform.drawio.mapping.shapes;

import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.drawio.builders.shapes.ShapeNodeBuilder;
import com.solmeno.transform.utils.BatchMessageSummaryFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONObject;

public class ResourceSVGManager {
	static BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();
	private static final HashMap<String, String> svgMap;

	static {
		svgMap = new HashMap<>();
		try {
			// FileNotFoundException is an IOException, so the catch below logs and wraps it; JSON
			// parse errors are runtime exceptions and escape the initializer without that log
			// line.
			InputStream inputStream = ResourceImageManager.class.getClassLoader().getResourceAsStream("shapes/svgMappings.json");
			if (inputStream == null){
				batchConverterLogHandler.addReportMessage("svgMappings JSON file not found in resources");
				throw new FileNotFoundException("JSON file not found in resources");
			}
			String content = readStreamAsString(inputStream);
			JSONObject jsonObject = new JSONObject(content);
			for (String key : jsonObject.keySet()) {
				svgMap.put(key, jsonObject.getString(key));
			}
		} catch (IOException e) {
			batchConverterLogHandler.addReportMessage("Error reading JSON file: " + e);
			throw new RuntimeException("Error reading JSON file", e);
		}
	}

	public static String[] getSvg(){
		return svgMap.keySet().toArray(new String[0]);
	}

	public static boolean hasSvg(String key){
		return svgMap.containsKey(key);
	}

	public static String getSvgFile(String key){
		return svgMap.get(key);
	}

	public static String getSvg(String key) {
		try {
			String filePath = "shapes/svgs/" + getSvgFile(key);
			// The file is resolved through ShapeNodeBuilder's class loader rather than this
			// class's.
			InputStream inputStream = ShapeNodeBuilder.class.getClassLoader().getResourceAsStream(filePath);
			if (inputStream == null) {
				batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.SVG_NOT_FOUND.format(new Object[]{key, filePath}));
				batchConverterLogHandler.updateCountOfShapes(BatchMessageSummaryFormat.COUNT_SVG_NOT_FOUND);
				return null;
			} else {
				String svgFileContent = readStreamAsString(inputStream);
				if (svgFileContent != null){
					batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.SVG_USED.format(new Object[]{key}));
					batchConverterLogHandler.updateCountOfShapes(BatchMessageSummaryFormat.COUNT_SVG_USED);
				}
				return svgFileContent;
			}
		} catch (RuntimeException e) {
			batchConverterLogHandler.addReportMessage("Error reading SVG file: " + getSvgFile(key) + ",Exception occurred " + e);
			throw new RuntimeException("Error reading SVG file: " + getSvgFile(key), e);
		}
	}

	/**
	 * Reads the whole stream as one UTF-8 token using the \\A delimiter. Closing the Scanner also
	 * closes the stream, and an empty stream throws NoSuchElementException.
	 */
	private static String readStreamAsString(InputStream inputStream) {
		Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name());
		String fileContent = scanner.useDelimiter("\\A").next();
		scanner.close();
		return fileContent;
	}

}
