/*
 * Maps image keys to file names using the classpath resource shapes/imageMappings.json, which the
 * constructor loads once into an in-memory map. Images are returned from shapes/images as base64
 * data URIs. Lookups strip one leading slash from the key, so "/a.png" and "a.png" match the same
 * entry. Each image fetch records a used or not-found message and counter in the shared batch log.
 */
package com.solmeno.transform.drawio.mapping.shapes;

import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.drawio.exceptions.JsonFileNotFoundException;
import com.solmeno.transform.utils.BatchMessageSummaryFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Scanner;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class ResourceImageManager {
	BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();
	private final HashMap<String, String> imageMap;
	public ResourceImageManager() {
		imageMap = new HashMap<>();
		try {
			InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("shapes/imageMappings.json");
			if (inputStream == null){
				batchConverterLogHandler.addReportMessage("imageMappings JSON file not found in resources ");
				throw new JsonFileNotFoundException("JSON file not found in resources");
			}
			Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name());
			// The \\A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token; an empty file makes next() throw, and the catch below reports
			// it.
			String jsonContent = scanner.useDelimiter("\\A").next();
			scanner.close();
			JSONObject jsonObject = new JSONObject(jsonContent);
			for (String key : jsonObject.keySet()) {
				imageMap.put(key, jsonObject.getString(key));
			}
		} catch (Exception e) {
			batchConverterLogHandler.addReportMessage("Error reading imageMappings JSON file: " + e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a fresh array of every mapped key, not the file names the keys map to.
	 */
	public String[] getImagePath(){
		return imageMap.keySet().toArray(new String[0]);
	}

	public boolean hasImage(String key){
		if (key.startsWith("/")) {
			key = key.substring(1);
		}
		return imageMap.containsKey(key);
	}

	/**
	 * Returns null when the key is unmapped; a null key throws NullPointerException at startsWith.
	 */
	public String getImagePath(String key){
		if (key.startsWith("/")) {
			key = key.substring(1);
		}
		return imageMap.get(key);
	}

	/**
	 * Builds a data URI such as data:image/png;base64,... when imageType is "png", inserting
	 * imageType unchanged. Returns null when the resource is missing or cannot be read.
	 */
	public String getImage(String key, String imageType) {
		try {
			String imagePath = "shapes/images/" + getImagePath(key);
			InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(imagePath);

			if (inputStream == null) {
				batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.IMAGE_NOT_FOUND.format(new Object[]{key, imagePath}));
				batchConverterLogHandler.updateCountOfShapes(BatchMessageSummaryFormat.COUNT_IMAGE_NOT_FOUND);
				return null;
			}

			byte[] imageBytes;
			// Try-with-resources closes the stream even if reading fails.
			try (InputStream stream = inputStream) {
				imageBytes = readAllBytes(stream);
			}
			String base64Image = Base64.encodeBase64String(imageBytes);
			String imageString = "data:image/" + imageType + ";base64," + base64Image;
			batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.IMAGE_USED.format(new Object[]{key}));
			batchConverterLogHandler.updateCountOfShapes(BatchMessageSummaryFormat.COUNT_IMAGE_USED);
			return imageString;
		} catch (IOException e){
			batchConverterLogHandler.addReportMessage("Error reading image: " + e);
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Copies the stream in chunks of up to 1024 bytes until read returns -1. For example, a
	 * 2500-byte image can arrive as 1024, 1024 and 452 bytes.
	 */
	private byte[] readAllBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int nRead;
		while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}
		return buffer.toByteArray();
	}
}
