// Stand-in for the preference cipher (simbiose Encryption): AES/CBC/PKCS5Padding with a
// 256-bit key derived from key and salt by PBKDF2WithHmacSHA1 (1000 iterations) and the given
// IV. encryptOrNull encrypts text to Base64 (NO_WRAP); decryptOrNull decrypts it. Both return null
// where they fail.
package se.simbio.encryption;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * The library's default builder derives a 128-bit key with 1 iteration and writes
     * Base64.DEFAULT, so text it encrypted does not decrypt here, nor does this output decrypt
     * there.
     */
    private static final int ITERATIONS = 1000;
    private static final int KEY_BITS = 256;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec secretKey;
    private final byte[] iv;

    private Encryption(SecretKeySpec secretKey, byte[] iv) {
        this.secretKey = secretKey;
        this.iv = iv;
    }

    /** Derives the AES key; the IV is copied. */
    public static Encryption getDefault(String key, String salt, byte[] iv) {
        try {
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(UTF_8), ITERATIONS,
                    KEY_BITS);
            byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
            spec.clearPassword();
            return new Encryption(new SecretKeySpec(keyBytes, "AES"), iv.clone());
        } catch (GeneralSecurityException e) {
            // Here a failed key derivation throws, while the library's getDefault returns null
            // instead.
            throw new IllegalStateException("cannot derive the cipher key", e);
        }
    }

    public String encryptOrNull(String data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return Base64.encodeToString(cipher.doFinal(data.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    public String decryptOrNull(String data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
