/*
 * Parses a server manifest XML document once, in the constructor, and answers XPath queries
 * against it. getValueAtPath is the general lookup. The endpoint getters query fixed paths under
 * /manifest and normalize the first result by trimming whitespace and stripping leading and
 * trailing slashes. getEndpointUrl turns the public endpoint into a URL and falls back to a
 * caller-supplied URL on any failure. After construction, the parsed Document is only read.
 */
package com.tibco.spotfireframework.models;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SFManifest {
    public static final String AUTHENTICATION_TYPE_USERNAME_PASSWORD = "username-and-password";
    public static final String AUTHENTICATION_TYPE_ANONYMOUS = "anonymous";
    public static final String AUTHENTICATION_TYPE_INTEGRATED = "integrated-authentication";
    public static final String AUTHENTICATION_TYPE_OAUTH2 = "sf-oauth2";
    private static final String TAG = SFManifest.class.getCanonicalName();
    private Document manifest = null;

    public SFManifest(InputStream content)
            throws IllegalArgumentException, ParserConfigurationException, SAXException,
            IOException {
        super();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations so external entities are never resolved
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // Feature not supported by this parser
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(content);
        // normalize merges adjacent text nodes, so getValueAtPath sees one text node where the
        // parser may have produced several.
        doc.getDocumentElement().normalize();

        // The stream is closed here after a successful parse, so the caller must not read from it
        // again.
        content.close();

        this.manifest = doc;
    }

    /**
     * Only the first matched node is examined. If it has children, each element child adds its tag
     * name and each non-blank text child adds its untrimmed text, so <a><b/><c/></a> yields [b,
     * c]. If it has no children, its node value alone is returned; for an attribute match, that is
     * the attribute text. Returns null, not an empty list, when the path matches nothing.
     */
    public ArrayList<String> getValueAtPath(String xpath) throws XPathExpressionException {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpathFromFactory = xPathfactory.newXPath();
        // A new XPath is built on every call, and an invalid expression makes compile throw
        // XPathExpressionException.
        XPathExpression expr = xpathFromFactory.compile(xpath);
        Object result = expr.evaluate(this.manifest.getDocumentElement(), XPathConstants.NODESET);

        ArrayList<String> content = null;
        NodeList nodes = (NodeList) result;

        if (nodes.getLength() > 0) {
            content = new ArrayList<String>();
            if (nodes.item(0).hasChildNodes()) {
                NodeList children = nodes.item(0).getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        content.add(((Element) child).getTagName());
                    } else if (child.getNodeType() == Node.TEXT_NODE
                            && !child.getTextContent().trim().isEmpty()) {
                        content.add(child.getTextContent());
                    }
                }
            } else {
                content.add(nodes.item(0).getNodeValue());
            }
        }
        return content;
    }

    public URL getEndpointUrl(URL defaultUrl) {
        URL endpointUrl = defaultUrl;
        try {
            // getPublicEndpoint throws NullPointerException when the path has no match, and new
            // URL throws for a string without a protocol. Both are caught below, leaving
            // defaultUrl as the result.
            String endpointString = getPublicEndpoint();
            endpointUrl = new URL(endpointString);
        } catch (Exception exception) {
            // Fall back to the given URL
        }
        return endpointUrl;
    }

    public String getPublicEndpoint() throws XPathExpressionException {
        return getValueAtPath("/manifest/public-endpoints/public-endpoint")
                .get(0)
                .trim()
                .replaceAll("^/+", "")
                .replaceAll("/+$", "");
    }

    /**
     * Applies the same normalization as getPublicEndpoint to the OAuth2 authorization endpoint
     * under /manifest/server-info.
     */
    public String getOauthEndpoint() throws XPathExpressionException {
        return getValueAtPath("/manifest/server-info/oauth2-authorization-endpoint")
                .get(0)
                .trim()
                .replaceAll("^/+", "")
                .replaceAll("/+$", "");
    }

    /**
     * Applies the same normalization to the OAuth2 token endpoint under /manifest/server-info.
     */
    public String getOauthTokenEndpoint() throws XPathExpressionException {
        return getValueAtPath("/manifest/server-info/oauth2-token-endpoint")
                .get(0)
                .trim()
                .replaceAll("^/+", "")
                .replaceAll("/+$", "");
    }
}
