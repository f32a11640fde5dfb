/*
 * Encrypts and decrypts strings with a key given as text, producing or reading Base64. Each public
 * method first rejects an empty algorithm or key and returns null for empty input. It then builds
 * a fresh Cipher through createCipher, which gets its key bytes from deriveKey. For AES the key
 * text is fitted to a legal AES key size; for any other algorithm its UTF-8 bytes are used as they
 * are. Failures from encoding, provider lookup or the cipher all surface as CryptoException.
 */
package jp.co.cyberagent.base;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class CipherHelper {
    private static final String logTag = CipherHelper.class.getSimpleName();

    private static final String ALGORITHM = "AES";

    private CipherHelper() {
        //no instantiation
    }

    /**
     * Checked wrapper for the failures in this class: either a cause, or a plain message for an
     * empty argument.
     */
    public static class CryptoException extends Exception {
        public CryptoException(Throwable throwable) {
            super(throwable);
        }

        public CryptoException(String message) {
            super(message);
        }
    }

    public static String getAlgorithm() {
        return ALGORITHM;
    }

    /**
     * Encrypts the UTF-8 bytes of secretCode and returns them Base64 encoded with default flags,
     * which can include line breaks. Empty or null input gives null.
     */
    public static String encrypt(String algorithm, String key, String secretCode)
            throws CryptoException {
        checkAlgorithm(algorithm);
        checkKey(key);

        if (TextUtils.isEmpty(secretCode)) {
            return null;
        } else {
            Cipher cipher = createCipher(algorithm, key, Cipher.ENCRYPT_MODE);
            try {
                return Base64.encodeToString(
                        cipher.doFinal(toUtf8Bytes(secretCode)), Base64.DEFAULT);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                throw new CryptoException(e);
            }
        }
    }

    /**
     * Reverses encrypt: decodes the Base64 text, decrypts it and reads the result as UTF-8. Empty
     * or null input gives null.
     */
    public static String decrypt(String algorithm, String key, String encryptCode)
            throws CryptoException {
        checkAlgorithm(algorithm);
        checkKey(key);

        if (TextUtils.isEmpty(encryptCode)) {
            return null;
        } else {
            Cipher cipher = createCipher(algorithm, key, Cipher.DECRYPT_MODE);
            try {
                return new String(cipher.doFinal(
                        Base64.decode(toUtf8Bytes(encryptCode), Base64.DEFAULT)), "UTF-8");
            } catch (UnsupportedEncodingException
                    | IllegalBlockSizeException |BadPaddingException e) {
                throw new CryptoException(e);
            }
        }
    }

    /**
     * Same as decrypt, but for raw cipher bytes with no Base64 step. Only null input returns null;
     * an empty array still goes to the cipher.
     */
    public static String decryptBytes(String algorithm, String key, byte[] encryptCode)
            throws CryptoException {
        checkAlgorithm(algorithm);
        checkKey(key);

        if (encryptCode == null) {
            return null;
        } else {
            Cipher cipher = createCipher(algorithm, key, Cipher.DECRYPT_MODE);
            try {
                return new String(cipher.doFinal(encryptCode), "UTF-8");
            } catch (UnsupportedEncodingException
                    | IllegalBlockSizeException |BadPaddingException e) {
                throw new CryptoException(e);
            }
        }
    }

    private static void checkAlgorithm(String algorithm) throws CryptoException {
        if (TextUtils.isEmpty(algorithm)) {
            throw new CryptoException("algorithm is empty.");
        }
    }

    private static void checkKey(String key) throws CryptoException {
        if (TextUtils.isEmpty(key)) {
            throw new CryptoException("key is empty.");
        }
    }

    private static Cipher createCipher(String algorithm, String key, int opemode)
            throws CryptoException {
        // A new Cipher is created on every call, so no cipher state is shared between calls.
        byte[] keyBytes = deriveKey(algorithm, key);
        SecretKeySpec spec = new SecretKeySpec(keyBytes, algorithm);

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(algorithm);
            cipher.init(opemode, spec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Example for AES: a 10-character key gives 16 bytes, the key bytes followed by 6 zero bytes.
     * A 20-character key gives 24 bytes, and a 40-character key gives 32 bytes holding only its
     * first 32. The copy length counts characters, so a key with multibyte characters contributes
     * only the first key.length() bytes of its UTF-8 form.
     */
    private static byte[] deriveKey(String algorithm, String key) throws CryptoException {
        byte[] keyBytes;
        // Non-AES keys are passed through unchanged, so their length must already suit the
        // algorithm, or init fails with InvalidKeyException.
        if (!algorithm.equals(ALGORITHM)) {
            keyBytes = toUtf8Bytes(key);
        } else {
            int keyLength = getKeyLength(key);
            keyBytes = new byte[keyLength];
            Arrays.fill(keyBytes, (byte)0);
            byte[] keyEncoded = toUtf8Bytes(key);
            System.arraycopy(keyEncoded, 0, keyBytes, 0, Math.min(key.length(), keyLength));
        }
        return keyBytes;
    }

    private static byte[] toUtf8Bytes(String str) throws CryptoException {
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Picks the smallest AES key size of 16, 24 or 32 that fits the character count, capping at
     * 32.
     */
    private static int getKeyLength(String key) {
        int length = key.length();
        if (length <= 16) {
            return 16;
        } else if (length <= 24) {
            return 24;
        } else {
            return 32;
        }
    }
}
