/*
 * Converts objects of type T to and from JSON with Jackson, letting JAXB annotations on the model
 * classes decide property names and which members appear, alongside Jackson's @JsonInclude and
 * @JsonIgnore. One static ObjectMapper, configured once in the static block, serves every instance
 * whatever its T. Each instance adds only its root class for reading and its own pretty-print flag
 * for writing.
 */
package com.solmeno.transform.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.InputStream;
import java.io.OutputStream;

public class JaxbJsonMarshaller<T> implements Marshaller<T> {

    private static class JaxbJsonAnnotationIntrospector extends JaxbAnnotationIntrospector {
        public JaxbJsonAnnotationIntrospector(TypeFactory typeFactory) {
            super(typeFactory);
        }

        @Override
        public JsonInclude.Value findPropertyInclusion(Annotated annotated) {
            JsonInclude jsonInclude = annotated.getAnnotation(JsonInclude.class);
            if (jsonInclude != null) {
                return JsonInclude.Value.from(jsonInclude);
            }
            return super.findPropertyInclusion(annotated);
        }

        @Override
        public boolean hasIgnoreMarker(final AnnotatedMember m) {
            return m.getAnnotation(JsonIgnore.class) != null || super.hasIgnoreMarker(m);
        }
    }

    private final static ObjectMapper mapper = new ObjectMapper();
    static {
        // Unknown JSON fields are skipped instead of failing the read.
        mapper.setAnnotationIntrospector(new JaxbJsonAnnotationIntrospector(mapper.getTypeFactory()))
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    private final Class<T> rootClass;
    private boolean formattedOutput = false;

    public JaxbJsonMarshaller(Class<T> rootClass) {
        this.rootClass = rootClass;
    }

    @Override
    public void marshal(T jsonObject, OutputStream outputStream) throws Exception {
        if (formattedOutput) {
            // Writing goes by the object's runtime class; rootClass is used only when reading.
            mapper.writerWithDefaultPrettyPrinter().writeValue(outputStream, jsonObject);
        } else {
            mapper.writeValue(outputStream, jsonObject);
        }
    }

    @Override
    public T unmarshal(InputStream inputStream) throws Exception {
        return mapper.readValue(inputStream, rootClass);
    }

    public boolean isFormattedOutput() {
        return formattedOutput;
    }

    public void setFormattedOutput(final boolean formattedOutput) {
        this.formattedOutput = formattedOutput;
    }
}
