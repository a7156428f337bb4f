/*
 * Holds a data URL as a content type plus base64 text, built from raw bytes or parsed from a
 * string; toString joins them back as data:type;base64,payload.
 */
package com.solmeno.transform.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

public class DataUrl {
    /**
     * Group 1 is greedy, so a type containing ";base64," splits at its last occurrence, and '.'
     * excludes line breaks, so wrapped payloads fail to match.
     */
    private static Pattern DATAURL_PATTERN = Pattern.compile("^data:(.+);base64,(.+)$");

    private String contentType;
    private String base64EncodedData;


    public DataUrl() {

    }

    public DataUrl(String contentType, byte[] bytes) {
        setContentType(contentType);
        setBytes(bytes);
    }

    public DataUrl(String dataUrl) {
        Matcher m = DATAURL_PATTERN.matcher(dataUrl);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a dataUrl");
        }
        this.contentType = m.group(1);
        this.base64EncodedData = m.group(2);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getBase64EncodedData() {
        return base64EncodedData;
    }

    public void setBase64EncodedData(String base64EncodedData) {
        this.base64EncodedData = base64EncodedData;
    }

    public byte[] getBytes() {
        // Needs base64EncodedData set first; the text becomes bytes in the platform default
        // charset before decoding.
        return Base64.decodeBase64(base64EncodedData.getBytes());
    }

    public void setBytes(byte[] bytes) {
        // Single-argument encodeBase64 adds no line breaks, so the constructor that takes a string
        // can parse toString output again.
        byte[] encodedBytes = Base64.encodeBase64(bytes);
        this.base64EncodedData = new String(encodedBytes);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("data:").append(contentType);
        sb.append(";base64,").append(base64EncodedData);
        return sb.toString();
    }
}
