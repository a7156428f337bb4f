/*
 * Keeps a process-wide registry of MIME types keyed by content type, together with a two-way
 * mapping between file extensions and types. Each constant is registered while the class
 * initializes, through create, which stores the type and then calls registerExtension for each of
 * its extensions. registerExtension keeps extensionToMimeType and mimeTypeToExtensions in step, so
 * an extension belongs to whichever type registers it last. Lookups by content type, extension or
 * file name read these shared maps, and get adds unknown content types on first use.
 */
package com.solmeno.transform.util.mime;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeType {

    private static final Logger logger = LoggerFactory.getLogger(MimeType.class);

    /**
     * These maps must be declared above the constants: static fields initialize in textual order,
     * so a constant's create call would otherwise find them still null and throw
     * NullPointerException.
     */
    private static final Map<String, MimeType> contentTypeToMimeType = new HashMap<>();
    private static final Map<String, Set<String>> mimeTypeToExtensions = new HashMap<>();
    private static final Map<String, MimeType> extensionToMimeType = new HashMap<>();

    public static final MimeType APPLICATION_EMF = create("Extended Windows Metafile Format", "application/emf", new String[]{"emf"});
    public static final MimeType APPLICATION_VISIO_VDX = create("Visio 2003 VDX Drawing", "application/vnd.ms-visio", new String[] {"vdx"});
    public static final MimeType APPLICATION_VISIO_VSDX = create("Visio 2013 VSDX Drawing", "application/vnd.visio2013", new String[] {"vsdx"});
    public static final MimeType APPLICATION_XML = create("XML", "application/xml", new String[]{"xml"});
    /**
     * Registered without extensions, so getExtensions returns an empty array and no file name
     * resolves to it.
     */
    public static final MimeType APPLICATION_OCTET_STREAM = create("Binary", "application/octet-stream");

    /**
     * Claiming "xml" here moves it away from APPLICATION_XML with a logged warning, so
     * getByExtension("xml") returns this type and APPLICATION_XML.getExtensions() becomes an empty
     * array.
     */
    public static final MimeType APPLICATION_DRAWIO = create("Draw IO Diagrams", "application/x-drawio.diagram", new String[]{"xml", "drawio"});
    public static final MimeType APPLICATION_LUCIDCHART = create("Lucidchart Diagrams", "application/x-lucidchart.diagram", new String[]{"json"});

    /**
     * Both Solmeno diagram types share a display name but have distinct content types, so they
     * stay separate registry entries.
     */
    public static final MimeType SOLMENO_JSON = create("Solmeno Diagram", "application/solmeno+json", new String[]{"solmeno", "gon"});
    public static final MimeType SOLMENO_XML = create("Solmeno Diagram", "application/solmeno+xml", new String[]{"gxml"});
    public static final MimeType SOLMENO_STENCIL = create("Solmeno Stencil", "application/solmeno+stencil");
    /**
     * This remaps "json" from APPLICATION_LUCIDCHART to SOLMENO_MERMAID, with a logged warning.
     */
    public static final MimeType SOLMENO_MERMAID = create("Mermaid Diagram Graph", "application/solmeno+mermaid", new String[]{"json"});

    public static final MimeType IMAGE_JPEG = create("Joint Photographic Experts Group Image", "image/jpeg", new String[]{"jpg", "jpeg"});
    public static final MimeType IMAGE_PNG = create("Portable Network Graphic", "image/png", new String[]{"png"});
    public static final MimeType IMAGE_GIF = create("Graphics Interchange Format", "image/gif", new String[]{"gif"});
    public static final MimeType IMAGE_SVG = create ("Scalable Vector Graphic", "image/svg+xml", new String[] {"svg"});
    public static final MimeType IMAGE_BMP = create("Bitmap", "image/bmp", new String[]{"bmp"});
    public static final MimeType IMAGE_TIFF = create("Tagged Image File Format", "image/tiff", new String[]{"tif", "tiff"});

    public static final MimeType TEXT_PLAIN = create("Plain Text", "text/plain", new String[]{"txt"});
    public static final MimeType TEXT_HTML = create("HTML", "text/html", new String[]{"html", "htm"});
    public static final MimeType TEXT_HTML_MAP = create("Html Map tag", "text/html+map");

    /**
     * Stays null for instances built with the one-argument constructor, which is how get creates
     * unknown types.
     */
    private String displayName;
    private final String contentType;

    public MimeType(String contentType) {
        this.contentType = contentType;
    }

    public MimeType(String displayName, String contentType) {
        this.displayName = displayName;
        this.contentType = contentType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Returns a new array in registration order from the LinkedHashSet; it is empty when the type
     * has no extensions or all of them were remapped to other types.
     */
    public String[] getExtensions() {
        Set<String> extensions = mimeTypeToExtensions.get(getContentType());
        if (extensions != null) {
            return extensions.toArray(new String[extensions.size()]);
        } else {
            return new String[0];
        }
    }

    public boolean isImage() {
        return isType("image");
    }

    public boolean isText() {
        return isType("text");
    }

    /**
     * The appended slash makes this a major-type match: "image/png" matches "image", but
     * "imagefoo/x" does not.
     */
    public boolean isType(String type) {
        return contentType.startsWith(type + "/");
    }

    /**
     * Equality and hashCode use only contentType, so new MimeType("image/png") equals IMAGE_PNG
     * whatever its display name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MimeType mimeType = (MimeType) o;

        if (contentType != null ? !contentType.equals(mimeType.contentType) : mimeType.contentType != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return contentType != null ? contentType.hashCode() : 0;
    }

    public static boolean isRegistered(MimeType mimeType) {
        return contentTypeToMimeType.containsKey(mimeType.getContentType());
    }

    public static boolean isRegistered(String contentType) {
        return contentTypeToMimeType.containsKey(contentType);
    }

    /**
     * Unlike isRegistered, this has a side effect: an unknown content type is added with a null
     * display name, so isRegistered returns true for it afterwards.
     */
    public static MimeType get(String contentType) {
        MimeType mimeType = contentTypeToMimeType.get(contentType);
        if (mimeType == null) {
            mimeType = new MimeType(contentType);
            contentTypeToMimeType.put(contentType, mimeType);
        }
        return mimeType;
    }

    /**
     * The first registration of a content type wins; a later call returns the existing instance
     * and ignores the new display name.
     */
    public static MimeType create(String displayName, String contentType) {
        MimeType mimeType = contentTypeToMimeType.get(contentType);
        if (mimeType == null) {
            mimeType = new MimeType(displayName, contentType);
            contentTypeToMimeType.put(contentType, mimeType);
        }
        return mimeType;

    }

    /**
     * A null extensions array throws NullPointerException in the loop, after the type itself has
     * already been registered.
     */
    public static MimeType create(String displayName, String contentType, String[] extensions) {
        MimeType mimeType = create(displayName, contentType);
        for (String extension : extensions) {
            registerExtension(mimeType, extension);
        }
        return mimeType;
    }

    /**
     * When another type already owns the extension, it is removed from that type's set before
     * being reassigned, so each extension maps to exactly one type.
     */
    public static void registerExtension(MimeType mimeType, String extension) {
        MimeType registeredMimeType = extensionToMimeType.get(extension);
        if (registeredMimeType != null && !registeredMimeType.equals(mimeType)) {
            Set<String> registeredExtensions = mimeTypeToExtensions.get(registeredMimeType.getContentType());
            logger.warn("The file extension " + extension + " is being remapped from " +
                    registeredMimeType.getContentType() + " to " + mimeType.getContentType());
            registeredExtensions.remove(extension);
        }
        extensionToMimeType.put(extension, mimeType);

        Set<String>extensions = mimeTypeToExtensions.get(mimeType.getContentType());
        if (extensions == null) {
            extensions = new LinkedHashSet<>();
            mimeTypeToExtensions.put(mimeType.getContentType(), extensions);
        }
        extensions.add(extension);
    }

    /**
     * Matches the exact, case-sensitive key, so "PNG" returns null while "png" returns IMAGE_PNG.
     */
    public static MimeType getByExtension(String extension) {
        return extensionToMimeType.get(extension);
    }

    /**
     * Only the text after the last dot is used, so "a.tar.gz" looks up "gz" and gets null, and
     * "chart.drawio" gets APPLICATION_DRAWIO.
     */
    public static MimeType getByFileName(String fileName) {
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            return getByExtension(fileName.substring(index + 1));
        } else {
            return null;
        }

    }

}
