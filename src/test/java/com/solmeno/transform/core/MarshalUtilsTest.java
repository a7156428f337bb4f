/*
 * Checks that a UTF-16 document with a byte order mark comes out of MarshalUtils.toUTF8 as UTF-8
 * bytes, and that JaxbXmlMarshaller reads the same input with its non-ASCII characters intact. The
 * two calls each get their own stream over the same original bytes.
 */
package com.solmeno.transform.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solmeno.transform.jaxb.JaxbXmlMarshaller;
import com.solmeno.transform.jaxb.MarshalUtils;
import com.solmeno.transform.mapping.data.MappingData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MarshalUtilsTest {

    @Test
    void utf16InputWithBomIsReadAsUtf8() throws Exception {
        // The attribute holds è and €, which take more than one byte in UTF-8, so a wrong decoding
        // would change them.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><library libraryName=\"Bibliothèque €\"/>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // FF FE is the little-endian UTF-16 byte order mark, which matches the UTF_16LE encoding
        // of the text written next.
        bytes.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
        bytes.write(xml.getBytes(StandardCharsets.UTF_16LE));

        // The bytes come back as UTF-8 without the BOM, and the declaration names the new encoding.
        assertArrayEquals(xml.replace("UTF-16", "UTF-8").getBytes(StandardCharsets.UTF_8),
                MarshalUtils.toUTF8(new ByteArrayInputStream(bytes.toByteArray())).readAllBytes());
        // The unmarshaller gets a new stream over the BOM-prefixed bytes, not the converted
        // output.
        MappingData data = new JaxbXmlMarshaller<>(MappingData.class)
                .unmarshal(new ByteArrayInputStream(bytes.toByteArray()));

        assertEquals("Bibliothèque €", data.getLibraryName());
    }
}
