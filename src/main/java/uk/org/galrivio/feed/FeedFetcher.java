package uk.org.galrivio.feed;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import uk.org.galrivio.player.FileManager;

/**
 * Reads the items of an RSS (item) or Atom (entry) feed from a file in the library, such as the
 * one a ticker downloaded.
 */
public class FeedFetcher {
    private final File xmlFile;

    public FeedFetcher(Context context, String xmlFileName) {
        this.xmlFile = FileManager.getFile(context, xmlFileName);
    }

    public List<FeedItem> fetch() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(xmlFile);

        List<FeedItem> items = new ArrayList<>();
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            String name = localName(element);
            if (name.equals("item") || name.equals("entry")) {
                items.add(new FeedItem(
                        childText(element, "title"),
                        childText(element, "description", "summary", "content"),
                        link(element),
                        childText(element, "pubDate", "published", "updated", "date")));
            }
        }
        return items;
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /**
     * The text of the first child element with the first of the names that the item has.
     */
    private static String childText(Element item, String... names) {
        for (String name : names) {
            Element child = child(item, name);
            if (child != null)
                return child.getTextContent().trim();
        }
        return null;
    }

    private static Element child(Element item, String name) {
        for (Node node = item.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && localName(node).equals(name))
                return (Element) node;
        }
        return null;
    }

    /**
     * RSS gives the link as text; Atom as the href of a link whose rel is absent or "alternate".
     */
    private static String link(Element item) {
        for (Node node = item.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE || !localName(node).equals("link"))
                continue;
            Element link = (Element) node;
            if (!link.hasAttribute("href"))
                return link.getTextContent().trim();
            String rel = link.getAttribute("rel");
            if (rel.isEmpty() || rel.equals("alternate"))
                return link.getAttribute("href");
        }
        return null;
    }
}
