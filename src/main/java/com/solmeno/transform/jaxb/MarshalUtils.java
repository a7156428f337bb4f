package com.solmeno.transform.jaxb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

public final class MarshalUtils {

    /** The encoding pseudo-attribute of an XML declaration at the start of the text. */
    private static final Pattern XML_DECLARATION_ENCODING =
            Pattern.compile("^(\\s*<\\?xml\\b[^>]*?\\bencoding\\s*=\\s*[\"'])([^\"']*)([\"'])");

    private MarshalUtils() {
    }

    /**
     * Returns the input as UTF-8 bytes. A UTF-8 byte order mark is dropped; text with a UTF-16 or
     * UTF-32 byte order mark is decoded and written again as UTF-8, and the encoding named in its XML
     * declaration, if any, becomes UTF-8. Input without a byte order mark is passed on unchanged.
     */
    public static InputStream toUTF8(InputStream in) throws IOException {
        BOMInputStream bomIn = BOMInputStream.builder()
                .setInputStream(in)
                .setInclude(false)
                .setByteOrderMarks(ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE,
                        ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE)
                .get();
        ByteOrderMark bom = bomIn.getBOM();
        if (bom == null || ByteOrderMark.UTF_8.equals(bom)) {
            return bomIn;
        }
        String text = IOUtils.toString(bomIn, Charset.forName(bom.getCharsetName()));
        Matcher m = XML_DECLARATION_ENCODING.matcher(text);
        if (m.find()) {
            text = m.replaceFirst("$1UTF-8$3");
        }
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
