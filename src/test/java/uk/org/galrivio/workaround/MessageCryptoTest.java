/*
 * Seals a JSON message with XmrPublisher for a freshly generated 2048-bit RSA key pair and opens
 * it with MessageCrypto.decrypt and the matching private key; a message sealed for a second key
 * must make decrypt throw GeneralSecurityException.
 */
package uk.org.galrivio.workaround;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xmrserver.XmrPublisher;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageCryptoTest {

    private static KeyPair generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @Test
    public void opensMessageSealedForThisDisplayAndRefusesOneForAnother() throws Exception {
        KeyPair display = generate();
        String json = "{\"action\":\"collectNow\",\"ttl\":60}";

        String[] sealed = XmrPublisher.seal(json, display.getPublic());
        // seal returns the key part at index 0 and the message at index 1, while decrypt takes
        // them the other way round: message first, then key.
        assertEquals(json, MessageCrypto.decrypt(sealed[1], sealed[0], (RSAPrivateKey) display.getPrivate()));

        String[] other = XmrPublisher.seal(json, generate().getPublic());
        assertThrows(GeneralSecurityException.class,
                () -> MessageCrypto.decrypt(other[1], other[0], (RSAPrivateKey) display.getPrivate()));
    }
}
