// Stand-in for the content server (CMS) that commands the displays; the real one is not rebuilt.
// It answers the player's XMDS calls (SOAP 1.1 on /xmds.php, versions 3 and 4, or 3 alone when
// capped) from a folder of content: layouts named N.xlf (N the layout number) and the media files
// they name; the first .apk there is announced as the display's update (version instructions).
// Under version 4 registration answers with the display's settings, from the folder's settings.xml
// (a <display> element holding the settings in the form the player applies), and files are asked
// for by id. The player's uploads (logs, stats, media inventory, status) are printed; a screen shot
// is written to a file, whose name is printed. It also answers the local licence check
// (/android_licence.php), always with a refusal.
//   java cms.ContentServer <port> <content folder> <server key> [newest version, 3 or 4; 4 if none]
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContentServer {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String VERSION3 = "3";
    private static final String SETTINGS = "settings.xml";
    private static final List<String> METHODS = Arrays.asList("registerDisplay", "requiredFiles", "schedule",
            "getFile", "getResource", "submitLog", "submitStats", "mediaInventory", "notifyStatus", "submitScreenShot");

    private final File folder;
    private final String serverKey;
    private final int newest;

    public ContentServer(File folder, String serverKey, int newest) {
        this.folder = folder;
        this.serverKey = serverKey;
        this.newest = newest;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3 && args.length != 4) {
            System.err.println("usage: ContentServer <port> <content folder> <server key> [newest version, 3 or 4]");
            System.exit(2);
        }
        ContentServer cms = new ContentServer(new File(args[1]), args[2], args.length == 4 ? Integer.parseInt(args[3]) : 4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/xmds.php", cms::xmds);
        server.createContext("/android_licence.php", cms::licence);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Content server on http://127.0.0.1:" + args[0] + " with " + cms.folder.getAbsolutePath() + ", XMDS 3 to " + cms.newest);
    }

    private void xmds(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (!exchange.getRequestMethod().equals("POST")) {
            // "?wsdl&v=N" asks whether version N is spoken; any other query whether XMDS is there
            Matcher asked = Pattern.compile("v=(\\d+)").matcher(query);
            if (!query.contains("wsdl")) {
                send(exchange, 200, "text/plain", "XMDS versions 3 to " + newest);
            } else if (asked.find() && Integer.parseInt(asked.group(1)) >= 3 && Integer.parseInt(asked.group(1)) <= newest) {
                // describe() lists only operation names under a portType, whereas a full WSDL
                // document also defines the messages, a binding and a service address; a client
                // that builds its calls from this description finds none of them here.
                send(exchange, 200, "text/xml", describe());
            } else {
                send(exchange, 404, "text/plain", "XMDS version not served");
            }
            return;
        }

        String method = "?";
        try {
            Element call = firstElement((Element) parse(exchange.getRequestBody().readAllBytes())
                    .getElementsByTagNameNS(ENV, "Body").item(0));
            method = call.getLocalName();
            Map<String, String> params = new HashMap<>();
            for (Element p = firstElement(call); p != null; p = nextElement(p)) {
                params.put(p.getLocalName(), p.getTextContent());
            }

            if (!METHODS.contains(method)) {
                throw new Refusal("Unknown method " + method);
            }
            // Only the server key is checked: any hardwareKey is accepted and every
            // registerDisplay is answered as ready, whereas the real content server answers only
            // displays that it has registered and authorised.
            if (!serverKey.equals(params.get("serverKey"))) {
                throw new Refusal("Server key incorrect");
            }

            String part = method.equals("getFile") ? "file" : "result";
            send(exchange, 200, "text/xml; charset=utf-8", envelope("<ns1:" + method + "Response xmlns:ns1=\"urn:xmds\"><"
                    + part + ">" + escape(answer(method, params)) + "</" + part + "></ns1:" + method + "Response>"));
        } catch (Refusal refusal) {
            System.out.println(method + ": refused, " + refusal.getMessage());
            sendFault(exchange, "Sender", refusal.getMessage());
        } catch (Exception e) {
            System.out.println(method + ": failed, " + e);
            sendFault(exchange, "Receiver", String.valueOf(e.getMessage()));
        }
    }

    private String answer(String method, Map<String, String> params) throws Exception {
        boolean v3 = VERSION3.equals(params.get("version"));
        switch (method) {
            case "registerDisplay":
                System.out.println("registerDisplay: " + params.get("displayName") + " (" + params.get("hardwareKey") + ") ready, XMDS "
                        + params.get("version") + (v3 ? "" : ", client " + params.get("clientVersion") + " (" + params.get("clientCode") + ")"));
                String message = "Display is active and ready to start.";
                // Version 3 answers with the message alone; later versions with the display's settings
                return v3 ? message : display(message);
            case "requiredFiles":
                return requiredFiles();
            case "schedule":
                return schedule();
            case "getFile":
                // Version 3 asks for a file by its name, later versions by the type and id that requiredFiles gave it
                return chunk(v3 ? params.get("filePath") : name(params.get("fileType"), params.get("fileId")),
                        Long.parseLong(params.get("chunkOffset")), Long.parseLong(params.getOrDefault("chunkSize", params.get("chuckSize"))));
            case "getResource":
                return resource(params.get("layoutId"), params.get("regionId"), params.get("mediaId"));
            case "submitScreenShot":
                File shot = File.createTempFile("screenshot-", ".jpg");
                Files.write(shot.toPath(), Base64.getDecoder().decode(params.get("screenShot")));
                System.out.println(method + " received: " + shot.getAbsolutePath());
                return "true";
            default:
                // submitLog, submitStats, mediaInventory, notifyStatus: the one parameter after the version
                String upload = params.getOrDefault("logXml", params.getOrDefault("statXml", params.getOrDefault("mediaInventory", params.get("status"))));
                System.out.println(method + " received: " + upload);
                return "true";
        }
    }

    /** Every file of the folder with its size and MD5, then the HTML resources its layouts need; an .apk as the update */
    private String requiredFiles() throws Exception {
        StringBuilder xml = new StringBuilder("<files version_instructions=\"").append(escape(update())).append("\">");
        int mediaId = 0;
        for (File file : files()) {
            String name = file.getName();
            String layout = layoutNumber(name);
            xml.append("<file type=\"").append(layout == null ? "media" : "layout")
                    .append("\" id=\"").append(layout == null ? String.valueOf(++mediaId) : layout)
                    .append("\" size=\"").append(file.length())
                    .append("\" md5=\"").append(md5(file))
                    // A layout is asked for by its number, and saved as N.xlf
                    .append("\" path=\"").append(escape(layout == null ? name : layout)).append("\"/>");

            if (layout != null) {
                Document document = parse(Files.readAllBytes(file.toPath()));
                NodeList regions = document.getElementsByTagName("region");
                for (int i = 0; i < regions.getLength(); i++) {
                    Element region = (Element) regions.item(i);
                    NodeList media = region.getElementsByTagName("media");
                    for (int j = 0; j < media.getLength(); j++) {
                        Element item = (Element) media.item(j);
                        // Widgets drawn as HTML get their page from getResource
                        if (item.getAttribute("render").equals("html") || item.getAttribute("type").equals("datasetview")) {
                            xml.append("<file type=\"resource\" id=\"").append(escape(item.getAttribute("id")))
                                    .append("\" layoutid=\"").append(layout)
                                    .append("\" regionid=\"").append(escape(region.getAttribute("id")))
                                    .append("\" mediaid=\"").append(escape(item.getAttribute("id")))
                                    .append("\" updated=\"").append(file.lastModified() / 1000).append("\"/>");
                        }
                    }
                }
            }
        }
        return xml.append("</files>").toString();
    }

    /** The update offered to the display: the first .apk of the folder, or none */
    private String update() {
        for (File file : files()) {
            if (file.getName().endsWith(".apk")) {
                return "{\"file\":\"" + file.getName() + "\"}";
            }
        }
        return "";
    }

    /** READY with the update and the display's settings: the folder's settings.xml, else none */
    private String display(String message) throws Exception {
        File settings = new File(folder, SETTINGS);
        Document document = parse(settings.isFile() ? Files.readAllBytes(settings.toPath()) : "<display/>".getBytes(StandardCharsets.UTF_8));
        Element display = document.getDocumentElement();
        display.setAttribute("code", "READY");
        display.setAttribute("message", message);
        display.setAttribute("status", "0");
        display.setAttribute("version_instructions", update());
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(xml));
        return xml.toString();
    }

    /** The name of the file that requiredFiles lists with this type and id */
    private String name(String type, String id) {
        int mediaId = 0;
        for (File file : files()) {
            String layout = layoutNumber(file.getName());
            if ("layout".equals(type) ? String.valueOf(id).equals(layout) : layout == null && String.valueOf(++mediaId).equals(id)) {
                return file.getName();
            }
        }
        return type + " " + id;
    }

    /** Every layout of the folder, always on, with the folder's files that it names */
    private String schedule() throws Exception {
        StringBuilder xml = new StringBuilder("<schedule>");
        String first = null;
        for (File file : files()) {
            String layout = layoutNumber(file.getName());
            if (layout == null) {
                continue;
            }
            first = (first == null) ? layout : first;
            xml.append("<layout file=\"").append(layout)
                    .append("\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\" scheduleid=\"")
                    .append(layout).append("\" dependents=\"").append(escape(String.join(",", dependents(file)))).append("\"/>");
        }
        if (first != null) {
            xml.append("<default file=\"").append(first).append("\"/>");
        }
        return xml.append("</schedule>").toString();
    }

    private Set<String> dependents(File layout) throws Exception {
        Document document = parse(Files.readAllBytes(layout.toPath()));
        List<String> named = new ArrayList<>();
        named.add(document.getDocumentElement().getAttribute("background"));
        NodeList uris = document.getElementsByTagName("uri");
        for (int i = 0; i < uris.getLength(); i++) {
            named.add(uris.item(i).getTextContent().trim());
        }

        Set<String> dependents = new LinkedHashSet<>();
        for (String name : named) {
            if (!name.isEmpty() && new File(folder, name).isFile() && new File(name).getName().equals(name)) {
                dependents.add(name);
            }
        }
        return dependents;
    }

    /** Base64 of the asked bytes of a file of the folder */
    private String chunk(String name, long offset, long size) throws Exception {
        File file = new File(folder, String.valueOf(name));
        if (!file.isFile() || !file.getName().equals(name)) {
            throw new Refusal("No such file: " + name);
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) Math.max(0, Math.min(size, in.length() - offset))];
            in.seek(offset);
            in.readFully(bytes);
            System.out.println("getFile: " + name + " " + bytes.length + " bytes from " + offset);
            return Base64.getEncoder().encodeToString(bytes);
        }
    }

    /** The HTML page of a widget: the content of its raw element */
    private String resource(String layout, String regionId, String mediaId) throws Exception {
        File file = new File(folder, layout + ".xlf");
        if (layoutNumber(file.getName()) != null && file.isFile()) {
            NodeList regions = parse(Files.readAllBytes(file.toPath())).getElementsByTagName("region");
            for (int i = 0; i < regions.getLength(); i++) {
                Element region = (Element) regions.item(i);
                if (!region.getAttribute("id").equals(regionId)) {
                    continue;
                }
                NodeList media = region.getElementsByTagName("media");
                for (int j = 0; j < media.getLength(); j++) {
                    Element item = (Element) media.item(j);
                    if (item.getAttribute("id").equals(mediaId)) {
                        Node raw = item.getElementsByTagName("raw").item(0);
                        System.out.println("getResource: " + layout + "/" + regionId + "/" + mediaId);
                        return "<html><head><meta name=\"viewport\" content=\"width=[[ViewPortWidth]]\"/></head><body>"
                                + (raw == null ? "" : raw.getTextContent().trim()) + "</body></html>";
                    }
                }
            }
        }
        throw new Refusal("No such media: " + layout + "/" + regionId + "/" + mediaId);
    }

    private void licence(HttpExchange exchange) throws IOException {
        System.out.println("licence check refused: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // A licence for no display: the player finds none for its id
        send(exchange, 200, "text/plain", "none,none,none");
    }

    /** The operations of the version served */
    private static String describe() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" name=\"xmds\" targetNamespace=\"urn:xmds\"><portType name=\"xmdsPortType\">");
        for (String method : METHODS) {
            xml.append("<operation name=\"").append(method).append("\"/>");
        }
        return xml.append("</portType></definitions>").toString();
    }

    private File[] files() {
        File[] files = folder.listFiles(f -> f.isFile() && !f.isHidden() && !f.getName().equals(SETTINGS));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** N for a layout file N.xlf, else null */
    private static String layoutNumber(String name) {
        return name.matches("\\d+\\.xlf") ? name.substring(0, name.length() - 4) : null;
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV + "\"><SOAP-ENV:Body>"
                + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static void sendFault(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 500, "text/xml; charset=utf-8", envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:" + code
                + "</faultcode><faultstring>" + escape(message) + "</faultstring></SOAP-ENV:Fault>"));
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element firstElement(Element parent) {
        Node node = parent.getFirstChild();
        return (node == null || node instanceof Element) ? (Element) node : nextElement(node);
    }

    private static Element nextElement(Node node) {
        do {
            node = node.getNextSibling();
        } while (node != null && !(node instanceof Element));
        return (Element) node;
    }

    /** A refusal that the player is told as a SOAP fault */
    private static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }
}
