/*
 * Turns an XML property list stream into plain Java collections by DOM parsing. parse builds the
 * document, steps past a plist root to its first element child, converts that tree recursively
 * with toValue, and returns the result only when it is a map. Parser failures are logged and
 * rethrown as ConnectionException, while a null stream just yields null.
 */
package app.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.exception.ConnectionException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an XML property list (plist) into maps and lists: dict gives HashMap, array gives
 * ArrayList, true/false give Boolean, every other value its text.
 */
public abstract class PListParser {

    /**
     * @return the top-level dict, or null when the stream is not a plist with a dict
     * @throws ConnectionException when the stream can't be parsed (ApiHttpClient reports it as
     *         a PLIST_PARSE failure)
     */
    public static HashMap parse(InputStream in) throws ConnectionException {
        if (in == null) {
            return null;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // These switches stop the parser from fetching external entities or the external
                // DTD named in a plist's DOCTYPE, so parsing needs no network or file access.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception e) {
                // a parser without these features keeps its defaults
            }
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document document = builder.parse(in);
            Element root = document.getDocumentElement();
            // A root other than plist is read as the value itself, so a bare dict document parses
            // too; a plist with no element children gives null.
            Element top = "plist".equals(root.getTagName()) ? firstElement(root) : root;
            Object value = top == null ? null : toValue(top);
            // A top-level array or string comes back as null, not as an error.
            return value instanceof HashMap ? (HashMap) value : null;
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
            throw new ConnectionException(e);
        }
    }

    private static Element firstElement(Node parent) {
        NodeList children = parent.getChildNodes();
        // Whitespace between tags arrives as text nodes, so only element children count.
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                return (Element) children.item(i);
            }
        }
        return null;
    }

    private static Object toValue(Element element) {
        String tag = element.getTagName();
        NodeList children = element.getChildNodes();
        if ("dict".equals(tag)) {
            HashMap map = new HashMap();
            String key = null;
            for (int i = 0; i < children.getLength(); i++) {
                if (!(children.item(i) instanceof Element)) {
                    continue;
                }
                Element child = (Element) children.item(i);
                // A key waits for the next element. A value with no pending key is dropped, a
                // later key replaces an unused one, and a repeated key overwrites the earlier
                // entry, so key a, string 1, integer 2 gives {a="1"}.
                if ("key".equals(child.getTagName())) {
                    key = child.getTextContent();
                } else if (key != null) {
                    map.put(key, toValue(child));
                    key = null;
                }
            }
            return map;
        }
        if ("array".equals(tag)) {
            ArrayList list = new ArrayList();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i) instanceof Element) {
                    list.add(toValue((Element) children.item(i)));
                }
            }
            return list;
        }
        if ("true".equals(tag)) {
            return Boolean.TRUE;
        }
        if ("false".equals(tag)) {
            return Boolean.FALSE;
        }
        // Integers, reals, dates and data all come back as their text, so <integer>42</integer>
        // gives "42".
        return element.getTextContent();
    }
}
