/*
 * Converts between XML and JAXB objects of type T. The JAXBContext is resolved lazily on first use
 * from the root class's package plus any extra packages, and then held by the instance. Reading
 * goes through a StAX reader with DTDs and external entities turned off. Results are unwrapped
 * from JAXBElement before being cast to the root class.
 */
package com.solmeno.transform.jaxb;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * This is a JaxbMarshaller utility class which can handle both XML -> JAXB Object conversion,
 * and also JAXB -> XML conversion.  The JAXBContext is cached per package list and shared
 * (for this class's own class loader), while a new Unmarshaller/Marshaller is created for each call.
 */
public class JaxbXmlMarshaller<T> implements Marshaller<T> {

    /**
     * Keyed by the colon-joined context path, e.g. "com.a:com.b"; the ConcurrentHashMap lets
     * instances on different threads share it.
     */
    private final static Map<String, JAXBContext> jaxbContextCache =
            new ConcurrentHashMap<String, JAXBContext>();

    /**
     * Set on the first call to getJaxbContext; the check is not synchronized, so two threads may
     * each resolve it, and the later assignment stays.
     */
    protected JAXBContext jaxbContext = null;
    protected Class<T> rootClass;
    protected String[] packages;
    protected ClassLoader classLoader;
    private boolean formattedOutput = false;

    public JaxbXmlMarshaller(Class<T> rootClass, String... packages) {
        this(JaxbXmlMarshaller.class.getClassLoader(), rootClass, packages);
    }

    public JaxbXmlMarshaller(ClassLoader classLoader, Class<T> rootClass, String... packages) {
        this.rootClass = rootClass;
        this.packages = packages;
        this.classLoader = classLoader;
    }

    protected JAXBContext getJaxbContext() {
        if (jaxbContext == null) {
            String classPackage = rootClass.getPackage().getName();
            // Example: a root class in com.a with packages {"com.b","com.c"} gives the path
            // "com.a:com.b:com.c"; with no packages it is just "com.a".
            if (packages.length > 0) classPackage += ":" + StringUtils.join(packages, ":");
            jaxbContext = getCachedJAXBContext(classPackage, classLoader);
        }
        return jaxbContext;
    }

    private static JAXBContext getCachedJAXBContext(String packages, ClassLoader classLoader) {
        // The shared cache holds contexts of this class's own loader; a context for another
        // loader is built for the instance and not shared.
        if (classLoader != JaxbXmlMarshaller.class.getClassLoader()) {
            try {
                return JAXBContext.newInstance(packages, classLoader);
            } catch (JAXBException e) {
                // A JAXBException is rethrown unchecked, so a bad package list fails at the first
                // marshal or unmarshal, not at construction.
                throw new IllegalStateException("Failed to create JAXBContext", e);
            }
        }
        JAXBContext context = jaxbContextCache.get(packages);
        if (context == null) {
            try {
                context = JAXBContext.newInstance(packages, classLoader);
            } catch (JAXBException e) {
                throw new IllegalStateException("Failed to create JAXBContext", e);
            }
            // If two threads built a context at once, putIfAbsent keeps the first one stored, but
            // this call still returns the one it built.
            jaxbContextCache.putIfAbsent(packages, context);
        }
        return context;
    }

    protected javax.xml.bind.Marshaller getMarshaller() throws Exception {
        javax.xml.bind.Marshaller marshaller =  getJaxbContext().createMarshaller();
        marshaller.setProperty(javax.xml.bind.Marshaller.JAXB_ENCODING, "UTF-8");
        // The flag is read on every call, so setFormattedOutput takes effect at the next marshal.
        marshaller.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, formattedOutput);
        return marshaller;
    }

    protected Unmarshaller getUnmarshaller() throws Exception {
        return getJaxbContext().createUnmarshaller();
    }

    @Override
    public void marshal(T xmlObject, OutputStream output) throws Exception {
        getMarshaller().marshal(xmlObject, output);
    }

    @SuppressWarnings("unchecked")
    public T unmarshal(Node node) throws Exception {
        Object object = getUnmarshaller().unmarshal(node);
        // Unmarshal may return a JAXBElement wrapper; its value is the bound object, and cast
        // throws ClassCastException if that is not a rootClass instance.
        if (object instanceof JAXBElement) object = ((JAXBElement)object).getValue();
        return rootClass.cast(object);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T unmarshal(InputStream xmlStream) throws Exception {
        //Ensure the xml is read as UTF-8 bytes
        xmlStream = MarshalUtils.toUTF8(xmlStream);
        //Disable external entities/dtds to prevent XXE.
        XMLInputFactory xif = XMLInputFactory.newFactory();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader xsr = xif.createXMLStreamReader(xmlStream);
        // Unmarshalling from the configured reader rather than the raw stream is what makes the
        // two factory settings apply.
        Object object = getUnmarshaller().unmarshal(xsr);
        if (object instanceof JAXBElement) object = ((JAXBElement)object).getValue();
        return rootClass.cast(object);
    }

    public boolean isFormattedOutput() {
        return formattedOutput;
    }

    public void setFormattedOutput(final boolean formattedOutput) {
        this.formattedOutput = formattedOutput;
    }
}
