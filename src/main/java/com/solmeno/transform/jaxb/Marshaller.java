/*
 * Common contract for converting typed objects to and from byte streams.
 */
package com.solmeno.transform.jaxb;

import java.io.InputStream;
import java.io.OutputStream;

public interface Marshaller<T> {
    void marshal(T object, OutputStream outputStream) throws Exception;
    T unmarshal(InputStream inputStream) throws Exception;
}
