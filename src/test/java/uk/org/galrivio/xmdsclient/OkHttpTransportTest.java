/*
 * Tests OkHttpTransport against a JDK HttpServer on a free loopback port, started before and
 * stopped after each test. The handler keeps the request body in received and picks its reply from
 * the query string: "reply" gives 200 with a getResourceResponse, "fault" gives 500 with a SOAP
 * fault, and anything else gives 500 with an HTML page. call builds a SOAP 1.1 getResource
 * envelope whose key holds XML special characters and posts it with the chosen query.
 */
package uk.org.galrivio.xmdsclient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpTransportTest {
    private static final String ENVELOPE = "<?xml version=\"1.0\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>%s</S:Body></S:Envelope>";

    private HttpServer server;
    private String received;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which call reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/xmds.php", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String query = exchange.getRequestURI().getQuery();
            // The resource text is escaped inside the reply, so a correct read returns the
            // unescaped markup.
            String reply = query.equals("reply") ? String.format(ENVELOPE, "<n:getResourceResponse xmlns:n=\"urn:xmds\"><resource>&lt;p&gt;page&lt;/p&gt;</resource></n:getResourceResponse>")
                    : query.equals("fault") ? String.format(ENVELOPE, "<S:Fault><faultcode>S:Sender</faultcode><faultstring>Server key incorrect</faultstring></S:Fault>")
                    : "<html>Bad gateway</html>";
            byte[] bytes = reply.getBytes(UTF_8);
            // Only the "reply" query gets 200; the fault comes with 500, the status SOAP 1.1 over
            // HTTP uses for faults.
            exchange.sendResponseHeaders(query.equals("reply") ? 200 : 500, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private SoapSerializationEnvelope call(String query) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // The key holds &, < and > so the test can check that they are escaped in the posted XML.
        envelope.bodyOut = new SoapObject("", "getResource").addProperty("serverKey", "k&<1>").addProperty("version", 3);
        new OkHttpTransport("http://127.0.0.1:" + server.getAddress().getPort() + "/xmds.php?" + query).call("", envelope);
        return envelope;
    }

    @Test
    public void postsThePropertiesInOrderAndReadsTheResponse() throws Exception {
        SoapSerializationEnvelope envelope = call("reply");

        // The pattern requires serverKey before version, in the order addProperty added them, with
        // the key's special characters escaped.
        assertTrue(received, received.matches("(?s).*<v:Body><getResource [^>]*><serverKey [^>]*>k&amp;&lt;1&gt;</serverKey>"
                + "<version [^>]*>3</version></getResource></v:Body>.*"));
        assertEquals("<p>page</p>", envelope.getResponse());
    }

    @Test
    public void readsAFaultIntoBodyInAndANonSoapReplyAsAFailure() throws Exception {
        SoapSerializationEnvelope envelope = call("fault");
        assertTrue(envelope.bodyIn instanceof SoapFault);
        try {
            envelope.getResponse();
            fail();
        } catch (SoapFault fault) {
            assertEquals("Server key incorrect", fault.getMessage());
        }

        // Not a fault, so XmdsV3Client tries again
        try {
            // An HTML page with status 500 is not SOAP, so the call must fail with some exception
            // other than SoapFault.
            call("down");
            fail();
        } catch (Exception e) {
            assertFalse(e instanceof SoapFault);
        }
    }
}
