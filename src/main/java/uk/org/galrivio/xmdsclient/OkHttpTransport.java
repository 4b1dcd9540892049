/*
 * Writes the request XML by hand from one SoapObject, posts it through a new OkHttp client, and
 * parses the reply with the DOM parser. call is the only entry point, and its result is stored in
 * envelope.bodyIn rather than returned. An unparsable reply, a missing Body and an empty Body all
 * raise one Exception naming the URL and the HTTP status.
 */
package uk.org.galrivio.xmdsclient;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import uk.org.galrivio.xmds.AppSettings;

/**
 * Makes one SOAP 1.1 call to an XMDS URL: posts the envelope's bodyOut with the shared HTTP
 * client and reads the reply into bodyIn, as a SoapObject of the response values or as the
 * SoapFault the server sent.
 */
public class OkHttpTransport {
    private static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    private final String url;

    public OkHttpTransport(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        // The SOAPAction header value is sent inside double quotes.
        Request request = new Request.Builder()
                .url(url)
                .header("SOAPAction", "\"" + soapAction + "\"")
                .post(RequestBody.create(XML, write((SoapObject) envelope.bodyOut)))
                .build();

        // A new client is built for each call from the shared builder, and the try block closes
        // the response.
        try (Response response = AppSettings.newHttpClientBuilder().build().newCall(request).execute()) {
            // A fault comes with an error status, so the body is read whatever the status
            envelope.bodyIn = read(response.body().string(), response.code());
        }
    }

    private static String write(SoapObject body) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV)
                .append("\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\">")
                .append("<v:Body><").append(body.getName()).append(" xmlns=\"").append(escape(body.getNamespace())).append("\">");

        // Each property becomes one child element, typed d:int for an Integer and d:string for
        // anything else. Its text comes from String.valueOf, so a null value is written as "null".
        // The namespace and the values are escaped, while element and property names are written
        // as given.
        for (int i = 0; i < body.getPropertyCount(); i++) {
            Object value = body.getProperty(i);
            String name = body.getPropertyName(i);
            xml.append('<').append(name).append(" i:type=\"d:").append(value instanceof Integer ? "int" : "string").append("\">")
                    .append(escape(String.valueOf(value)))
                    .append("</").append(name).append('>');
        }

        return xml.append("</").append(body.getName()).append("></v:Body></v:Envelope>").toString();
    }

    private static String escape(String text) {
        // The & is replaced first, so the & of entities added by later replacements is not
        // doubled: "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Object read(String reply, int status) throws Exception {
        Element body = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace-aware parsing lets the Body be found by the envelope namespace, whatever
            // prefix the server uses.
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(reply)));
            body = (Element) document.getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
        } catch (Exception e) {
            // Not a SOAP reply, reported below
        }

        Element content = (body == null) ? null : firstElement(body);
        if (content == null) {
            throw new Exception("No SOAP reply from " + url + " (HTTP " + status + ")");
        }

        // A Fault in the envelope namespace becomes a SoapFault built from its faultcode and
        // faultstring, each empty when missing.
        if ("Fault".equals(content.getLocalName()) && SoapEnvelope.ENV.equals(content.getNamespaceURI())) {
            return new SoapFault(childText(content, "faultcode"), childText(content, "faultstring"));
        }

        SoapObject response = new SoapObject(content.getNamespaceURI() == null ? "" : content.getNamespaceURI(), content.getLocalName());
        // Each child element becomes a property named by its local name, with its full text
        // content, so nested elements are flattened into text. For example, <r
        // xmlns="urn:a"><x>1</x><y>2</y></r> gives a SoapObject "r" in "urn:a" with x="1" and
        // y="2".
        for (Element part = firstElement(content); part != null; part = nextElement(part)) {
            response.addProperty(part.getLocalName(), part.getTextContent());
        }
        return response;
    }

    private static String childText(Element parent, String name) {
        for (Element child = firstElement(parent); child != null; child = nextElement(child)) {
            if (name.equals(child.getLocalName())) {
                return child.getTextContent();
            }
        }
        return "";
    }

    /**
     * Skips non-element nodes such as whitespace text, and gives null when the node has no element
     * child.
     */
    private static Element firstElement(Node parent) {
        Node node = parent.getFirstChild();
        return (node == null || node instanceof Element) ? (Element) node : nextElement(node);
    }

    private static Element nextElement(Node node) {
        do {
            node = node.getNextSibling();
        } while (node != null && !(node instanceof Element));
        return (Element) node;
    }
}
