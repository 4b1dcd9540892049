package uk.org.galrivio.workaround;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens an XMR message sealed for this display. The sender makes a one-off AES key and sends it
 * encrypted with the display's RSA public key (RSA/ECB/PKCS1Padding, Base64). The message is the
 * Base64 of a 12-byte IV followed by the UTF-8 text encrypted with that key in AES/GCM/NoPadding
 * (128-bit tag).
 */
public class MessageCrypto {
    private static final int IV_LENGTH = 12;

    public static String decrypt(String message, String key, RSAPrivateKey privateKey) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] secret = rsa.doFinal(Base64.decode(key, Base64.DEFAULT));

        byte[] sealed = Base64.decode(message, Base64.DEFAULT);

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, sealed, 0, IV_LENGTH));
        byte[] plain = aes.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
