package uk.org.galrivio.workaround;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageCryptoTest {

    /** Seals text for a public key the way a sender does: {key, message}. */
    public static String[] seal(String text, PublicKey publicKey) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] secret = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(secret);
        random.nextBytes(iv);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        String key = Base64.encodeToString(rsa.doFinal(secret), Base64.DEFAULT);

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
        byte[] body = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, sealed, 0, iv.length);
        System.arraycopy(body, 0, sealed, iv.length, body.length);
        return new String[] {key, Base64.encodeToString(sealed, Base64.DEFAULT)};
    }

    private static KeyPair generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @Test
    public void opensMessageSealedForThisDisplayAndRefusesOneForAnother() throws Exception {
        KeyPair display = generate();
        String json = "{\"action\":\"collectNow\",\"ttl\":60}";

        String[] sealed = seal(json, display.getPublic());
        assertEquals(json, MessageCrypto.decrypt(sealed[1], sealed[0], (RSAPrivateKey) display.getPrivate()));

        String[] other = seal(json, generate().getPublic());
        assertThrows(GeneralSecurityException.class,
                () -> MessageCrypto.decrypt(other[1], other[0], (RSAPrivateKey) display.getPrivate()));
    }
}
