package de.seltatec.android;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part of SAXParserFactory.newInstance(): a device's parser reports each element's local
 * name, which svg-android matches, the JDK's only when namespace-aware. Named in
 * META-INF/services, so code that asks for the default factory gets the JDK's, namespace-aware.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {

    /**
     * newDefaultInstance skips the META-INF/services lookup. newInstance would find this class
     * again and keep building wrappers.
     */
    private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSAXParserFactory() {
        factory.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // setValidating is called on this wrapper, so its flag is copied over before each parser
        // is made.
        factory.setValidating(isValidating());
        return factory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // Features go to the wrapped factory, which builds the parsers.
        factory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return factory.getFeature(name);
    }
}
