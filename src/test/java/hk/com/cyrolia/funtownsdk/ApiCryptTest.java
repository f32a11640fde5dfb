/*
 * Checks ApiCrypt's digests against known lower-case hex strings for a UTF-8 Chinese input. It
 * also checks that the AES-128 output is Base64 text that a standard AES/CBC/PKCS5Padding cipher,
 * given the same UTF-8 key and IV, decrypts back to the input.
 */
package hk.com.cyrolia.funtownsdk;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiCryptTest {

    @Test
    public void digestsAreLowerCaseHexOfTheUtf8Bytes() {
        // Known values; the MD5 holds a 00 byte, which must stay two digits.
        assertEquals("9a653fa4fcd30078185f441ab4c9d43b", ApiCrypt.getMD5("戲谷"));
        assertEquals("ffbab57b17f966cce601bb7fb17939538af983afd7da99515714906dfe5df306", ApiCrypt.getSHA256("戲谷"));
    }

    @Test
    public void aesEncryptionDecryptsBackWithTheKeyAndIv() throws Exception {
        String key = "0123456789abcdef";
        String iv = "fedcba9876543210";
        String gameData = "{\"gid\":\"玩家1\",\"server\":\"tw\"}";

        // The key and IV are each 16 ASCII characters, so 16 bytes in UTF-8, the sizes AES-128 and
        // CBC need.
        String encrypted = ApiCrypt.encryptDataByAES128(gameData, key, iv);

        // Decrypting outside ApiCrypt pins the cipher mode, padding and text encoding, which a
        // round trip through ApiCrypt alone would not.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        assertEquals(gameData, new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));
    }
}
