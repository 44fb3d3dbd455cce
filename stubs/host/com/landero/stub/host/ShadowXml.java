package com.landero.stub.host;

import android.util.Xml;
import java.io.InputStream;
import javax.xml.parsers.SAXParserFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Host stand-in (Robolectric): Android parses with its native Expat, which Robolectric does not load
 * (Xml.parse throws UnsatisfiedLinkError there). This shadow parses with the JDK's namespace-aware SAX parser.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        InputSource source = new InputSource(in);
        source.setEncoding(encoding.toString().replace('_', '-'));
        reader.parse(source);
    }
}
