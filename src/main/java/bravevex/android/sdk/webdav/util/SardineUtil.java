/*
 * Converts between DOM and text for WebDAV. toXml serializes a node, and parseMultistatus builds a
 * namespace-aware DOM from a multistatus body and turns each DAV: response into a DavResource,
 * wrapped in a Multistatus. Parser hardening goes through trySetFeature, so a parser that lacks a
 * feature still parses.
 */
package bravevex.android.sdk.webdav.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import bravevex.android.sdk.webdav.DavResource;
import bravevex.android.sdk.webdav.model.Multistatus;

/**
 * XML of WebDAV requests and answers.
 */
public class SardineUtil {

    /**
     * A namespace URI, not a prefix: a body using D:, d: or a default namespace for DAV: matches
     * alike.
     */
    private static final String DAV = "DAV:";

    /**
     * Serializes an XML node (a DOM document or element) to text.
     */
    public static String toXml(Object object) {
        // Any non-Node, null included, fails with IllegalArgumentException, as does any
        // transformer error below.
        if (!(object instanceof Node)) {
            throw new IllegalArgumentException("not an XML node: " + object);
        }
        try {
            StringWriter writer = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Sets the encoding named in the XML declaration; the StringWriter itself holds
            // characters, not bytes.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource((Node) object), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads a multistatus body: each DAV: response gives its href, and is a folder when its
     * resourcetype holds a DAV: collection.
     */
    public static Multistatus parseMultistatus(InputStream body) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed for the getElementsByTagNameNS lookups below; without it they would match
            // nothing.
            factory.setNamespaceAware(true);
            // Refuses any DOCTYPE and turns off external entities and DTD loading, where the
            // parser knows these features.
            trySetFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
            trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
            trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setExpandEntityReferences(false);
            document = factory.newDocumentBuilder().parse(body);
        } catch (Exception e) {
            // Both configuration and parse failures, such as malformed XML, reach the caller as
            // IOException.
            throw new IOException("bad multistatus", e);
        }
        List<DavResource> resources = new ArrayList<DavResource>();
        NodeList responses = document.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            // Searches all descendants, so the first href in document order is taken; a response
            // without one is skipped.
            NodeList hrefs = response.getElementsByTagNameNS(DAV, "href");
            if (hrefs.getLength() == 0) {
                continue;
            }
            // Whitespace around the text is trimmed: " /dav/a/ " gives "/dav/a/".
            String href = hrefs.item(0).getTextContent().trim();
            // Any DAV:collection inside the response counts, not only one directly under
            // resourcetype.
            boolean collection = response.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
            resources.add(new DavResource(href, collection));
        }
        return new Multistatus(resources);
    }

    /**
     * Sets a parser feature when the platform parser knows it; parsers without it keep their default.
     */
    private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            // feature not known to this parser
        }
    }
}
