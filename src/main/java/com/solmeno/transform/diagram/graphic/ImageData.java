package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.http.HttpClientWrapper;
import com.solmeno.transform.util.DataUrl;
import com.solmeno.transform.util.mime.MimeType;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import org.apache.commons.codec.binary.Base64;

/**
 * One image: its bytes with their MIME type, and/or the external URL it came from. Data URLs are
 * decoded; http(s) URLs are fetched through HttpClientWrapper unless auto-loading is off, in which
 * case (as for any other URL) only the URL is kept.
 */
public class ImageData {

	private byte[] bytes;
	private MimeType mimeType;
	private String url;

	public ImageData()
	{

	}

	/**
	 * True for a base64 data URL; false for null.
	 */
	public static boolean isBase64(String url)
	{
		return url != null && url.startsWith("data:") && url.contains(";base64,");
	}

	/**
	 * A data URL, or else the base64-encoded bytes of the image.
	 */
	public void setSource(String data) throws IOException
	{
		if (isBase64(data)) {
			setDataUrl(data);
		} else {
			setSource(Base64.decodeBase64(data));
		}
	}

	/**
	 * Raw image bytes; the type is taken from their content.
	 */
	public void setSource(byte[] bytes) throws IOException
	{
		this.bytes = bytes;
		this.mimeType = sniffMimeType(bytes);
		this.url = null;
	}

	public void setSourceFromUrl(String url) throws IOException
	{
		setSourceFromUrl(url, true);
	}

	/**
	 * A data URL is decoded; an http(s) URL is fetched when autoLoad is true, otherwise (and for
	 * other URLs) only remembered.
	 */
	public void setSourceFromUrl(String url, boolean autoLoad) throws IOException
	{
		if (isBase64(url)) {
			setDataUrl(url);
			return;
		}

		this.bytes = null;
		this.mimeType = null;
		this.url = url;

		if (autoLoad && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			byte[] loaded = new HttpClientWrapper().getBytes(url);
			if (loaded == null) {
				throw new IOException("Could not load the image from " + url);
			}
			this.bytes = loaded;
			this.mimeType = sniffMimeType(loaded);
		}
	}

	/**
	 * data:&lt;own type&gt;;base64,... ; the external URL when no bytes are held.
	 */
	public String getBase64Url() throws IOException
	{
		if (bytes == null) {
			return url;
		}
		MimeType type = (mimeType != null) ? mimeType : MimeType.APPLICATION_OCTET_STREAM;
		return new DataUrl(type.getContentType(), bytes).toString();
	}

	/**
	 * The image as a data URL of the given type, re-encoded when that differs from its own type.
	 */
	public String getBase64Url(MimeType targetType) throws IOException
	{
		if (bytes == null) {
			return url;
		}
		if (targetType == null || targetType.equals(mimeType)) {
			return getBase64Url();
		}
		return new DataUrl(targetType.getContentType(), encode(getImage(), targetType)).toString();
	}

	/**
	 * A data URL in the given type when the bytes are known, else the remembered external URL.
	 */
	public String getUrl(MimeType targetType) throws IOException
	{
		return getBase64Url(targetType);
	}

	/**
	 * The decoded image, or null when no bytes are held.
	 */
	public BufferedImage getImage() throws IOException
	{
		if (bytes == null) {
			return null;
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null) {
			throw new IOException("Could not decode the image of type " + ((mimeType != null) ? mimeType.getContentType() : "unknown"));
		}
		return image;
	}

	/**
	 * The type of the held data; null when there is none.
	 */
	public MimeType getMimeType()
	{
		return mimeType;
	}

	private void setDataUrl(String dataUrl) throws IOException
	{
		DataUrl parsed;
		try {
			parsed = new DataUrl(dataUrl);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		this.bytes = parsed.getBytes();
		this.mimeType = MimeType.get(parsed.getContentType());
		this.url = null;
	}

	private static byte[] encode(BufferedImage image, MimeType targetType) throws IOException
	{
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(targetType.getContentType());
		if (!writers.hasNext()) {
			throw new IOException("Cannot encode an image as " + targetType.getContentType());
		}
		ImageWriter writer = writers.next();

		if (MimeType.IMAGE_JPEG.equals(targetType) && image.getColorModel().hasAlpha()) {
			// JPEG has no alpha channel: paint onto white first.
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(java.awt.Color.white);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = rgb;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (javax.imageio.stream.ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(image);
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	private static MimeType sniffMimeType(byte[] data)
	{
		if (startsWith(data, 0x89, 'P', 'N', 'G')) {
			return MimeType.IMAGE_PNG;
		}
		if (startsWith(data, 0xFF, 0xD8)) {
			return MimeType.IMAGE_JPEG;
		}
		if (startsWith(data, 'G', 'I', 'F', '8')) {
			return MimeType.IMAGE_GIF;
		}
		if (startsWith(data, 'B', 'M')) {
			return MimeType.IMAGE_BMP;
		}
		if (startsWith(data, 'I', 'I', 0x2A, 0x00) || startsWith(data, 'M', 'M', 0x00, 0x2A)) {
			return MimeType.IMAGE_TIFF;
		}
		String head = new String(data, 0, Math.min(data.length, 1024), StandardCharsets.UTF_8);
		if (head.contains("<svg")) {
			return MimeType.IMAGE_SVG;
		}
		return MimeType.APPLICATION_OCTET_STREAM;
	}

	private static boolean startsWith(byte[] data, int... prefix)
	{
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if ((data[i] & 0xFF) != prefix[i]) {
				return false;
			}
		}
		return true;
	}
}
