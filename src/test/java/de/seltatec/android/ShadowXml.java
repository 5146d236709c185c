package de.seltatec.android;

import android.util.Xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The host's part of android.util.Xml.parse: on a device Expat (native) reads the document, here
 * the JDK's SAX parser does, namespace-aware as Expat is. Set in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(contentHandler);
        InputSource source = new InputSource(in);
        // Android's Xml.Encoding names use underscores (UTF_8, ISO_8859_1), while InputSource
        // wants the hyphenated charset name: UTF_8 becomes UTF-8.
        source.setEncoding(encoding.name().replace('_', '-'));
        reader.parse(source);
    }
}
