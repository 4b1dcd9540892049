// Stand-in for the XMR server that relays a content server's instructions to displays; the real
// one is not rebuilt. It binds a ZeroMQ PUB socket on 127.0.0.1 (jeromq), waits for subscribers,
// and sends one three-part message (channel, key, message) for a channel: the JSON that the
// player's XmrMessage reads (action, createdDt, ttl and the action's own fields), sealed for the
// display's RSA public key the way workaround.MessageCrypto opens it.
//   java xmrserver.XmrPublisher <port> <channel> <public key file> <action> [field=value ...]
// The public key file holds the display's key as AppSettings gives it (Base64 of X.509).
// A ttl=N field sets the time to live in seconds (default 600); a negative one sends it expired.
package xmrserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class XmrPublisher {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: XmrPublisher <port> <channel> <public key file> <action> [field=value ...]");
            System.exit(2);
        }
        String channel = args[1];
        String encodedKey = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.US_ASCII).replaceAll("\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedKey)));

        StringBuilder json = new StringBuilder("{\"action\":\"").append(args[3]).append('"');
        json.append(",\"createdDt\":\"").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date())).append('"');
        String ttl = "600";
        for (int i = 4; i < args.length; i++) {
            String name = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(args[i].indexOf('=') + 1);
            if (name.equals("ttl")) {
                ttl = value;
                continue;
            }
            boolean literal = value.matches("-?\\d+") || value.equals("true") || value.equals("false");
            json.append(",\"").append(name).append("\":").append(literal ? value : "\"" + value + "\"");
        }
        json.append(",\"ttl\":").append(ttl).append('}');

        String[] sealed = seal(json.toString(), publicKey);

        try (ZContext context = new ZContext()) {
            ZMQ.Socket publisher = context.createSocket(SocketType.PUB);
            publisher.bind("tcp://127.0.0.1:" + args[0]);
            // Subscribers that connect after a message is sent never see it: give them time.
            Thread.sleep(Long.getLong("xmr.wait", 5000));
            publisher.sendMore(channel);
            publisher.sendMore(sealed[0]);
            publisher.send(sealed[1]);
            System.out.println("Sent on " + channel + ": " + json);
            Thread.sleep(1000);
        }
    }

    /**
     * Seals text for a display's public key: a one-off AES key, encrypted with the public key, and
     * the IV followed by the AES/GCM ciphertext. Gives {key, message}, each in Base64.
     */
    public static String[] seal(String text, PublicKey publicKey) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] secret = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(secret);
        random.nextBytes(iv);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
        byte[] body = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, sealed, 0, iv.length);
        System.arraycopy(body, 0, sealed, iv.length, body.length);
        return new String[] {Base64.getEncoder().encodeToString(rsa.doFinal(secret)), Base64.getEncoder().encodeToString(sealed)};
    }
}
