/*
 * Static helpers for the library's local storage and hashing. They cover string encryption through
 * CipherHelper with a fixed key, checks on external storage state and write permission, and
 * reading or writing plain or JSON-mapped strings in app-internal files or arbitrary File paths.
 * They also cover directory creation, an HMAC-SHA256 hex digest and the app's version name. The
 * read and write methods rethrow IOException and close their streams in finally through
 * closeQuietly. Encryption, decryption and hashing instead return null on failure.
 */
package jp.co.cyberagent.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.JsonUtil;

class Util {
    /**
     * The same fixed key is passed to CipherHelper for both directions, so only decrypt can
     * reverse what encrypt produced.
     */
    private static final String KEY_LOCAL_DATA = "local.sample.example";

    /**
     * Key and message are encoded with this charset and then reduced to one byte per char by
     * collectFirstBytes.
     */
    private static final String CHARSET = "UTF-16LE";
    private static final String ALGORITHM = "hmacSHA256";
    private static final String TAG = Util.class.getSimpleName();

    private Util() {}

    @Nullable
    public static String encrypt(String data) {
        // Stays null when CipherHelper throws CryptoException, so callers must check the result.
        String str = null;
        try {
            str = CipherHelper.encrypt(CipherHelper.getAlgorithm(), KEY_LOCAL_DATA, data);
        } catch (CipherHelper.CryptoException e) {
        }
        return str;
    }

    @Nullable
    public static String decrypt(String data) {
        // Stays null when decryption fails, for example on input that encrypt did not produce.
        String str = null;
        try {
            str = CipherHelper.decrypt(CipherHelper.getAlgorithm(), KEY_LOCAL_DATA, data);
        } catch (CipherHelper.CryptoException e) {

        }
        return str;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // True when media is mounted. It is also true when the primary external storage is not
        // removable, even if it is not mounted.
        return Environment.MEDIA_MOUNTED.equals(state) || !Environment.isExternalStorageRemovable();
    }


    public static boolean isWriteExternalStoragePermission(Context context) {
        // Before API 23 the permission is granted at install time, so the runtime check is
        // skipped; Context.checkSelfPermission exists only from API 23.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
               context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean writeToInternal(Context context, String fileName, String str) throws IOException {
        // Null or empty text writes nothing and returns false, leaving any existing file
        // untouched.
        if (!TextUtils.isEmpty(str)) {
            try {
                writeInternal(context, fileName, str);
                return true;
            } catch (IOException e) {
                throw e;
            }
        }
        return false;
    }

    public static <T> T readFromInternal(Context context, String fileName, Class<T> typeOfT) throws IOException {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new BufferedInputStream(context.openFileInput(fileName)));
            return JsonUtil.toObject(reader, typeOfT);
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(reader);
        }
    }

    public static String readFromInternal(Context context, String fileName) throws IOException {
        InputStreamReader reader = null;
        StringBuilder str = new StringBuilder();
        try {
            // Reads one char at a time through an unbuffered reader that uses the platform default
            // charset.
            reader = new InputStreamReader(context.openFileInput(fileName));
            int i;
            while ((i = reader.read()) != -1) {
                str.append((char) i);
            }
            return str.toString();
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(reader);
        }
    }

    public static boolean writeToFile(File file, String str) throws IOException {
        if (!TextUtils.isEmpty(str)) {
            try {
                writeFile(file, str);
                return true;
            } catch (IOException e) {
                throw e;
            }
        }
        return false;
    }

    public static <T> T readFromFile(File file, Class<T> classOfT) throws IOException {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)));
            return JsonUtil.toObject(reader, classOfT);
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(reader);
        }
    }

    public static String readFromFile(File file) throws IOException {
        BufferedReader reader = null;
        StringBuilder str = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(file));
            String s;
            // readLine strips line terminators, so a file holding "a\nb" comes back as "ab".
            while ((s = reader.readLine()) != null) {
                str.append(s);
            }
            return str.toString();
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(reader);
        }
    }

    public static byte[] readRawFromFile(File file) throws IOException {
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            int i;
            // Copies one byte per read call until end of file, and an empty file gives an empty
            // array.
            while ((i = fis.read()) != -1) {
                bos.write(i);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(bos);
            closeQuietly(fis);
        }
    }

    public static boolean makeDirectory(String path) {
        File file = new File(path);
        // An existing path returns true even when it is a regular file rather than a directory.
        if (file.exists())
            return true;
        return file.mkdirs();
    }

    public static String hmacSHA256hash(String secretKey, String message) {
        String hash = null;
        try {
            hash = hexString(hashBytes(secretKey, message, ALGORITHM));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // Key, algorithm and encoding errors are only logged at debug level, and the method
            // then returns null.
            BLog.d(TAG, e);
        }
        return hash;
    }

    private static void writeFile(File path, String str) throws IOException {
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(path));
            // getBytes uses the platform default charset, the same one FileReader uses in
            // readFromFile.
            os.write(str.getBytes());
            os.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(os);
        }
    }

    private static void writeInternal(Context context, String fileName, String str) throws IOException {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing content and keeps the file private to this app.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(String.valueOf(str).getBytes());
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(fos);
        }
    }

    private static void closeQuietly(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    private static byte[] hashBytes(String secretKey, String message, String algorithm) throws GeneralSecurityException, UnsupportedEncodingException {
        // For example, key "ab" encodes in UTF-16LE as 61 00 62 00 and is reduced to the two bytes
        // 61 62 before use. Any character above U+00FF loses its high byte.
        SecretKeySpec signingKey = new SecretKeySpec(collectFirstBytes(secretKey.getBytes(CHARSET)), algorithm);
        Mac mac;
        try {
            // Both checked exceptions are wrapped, so callers handle a single
            // GeneralSecurityException.
            mac = Mac.getInstance(algorithm);
            mac.init(signingKey);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new GeneralSecurityException(e);
        }
        return mac.doFinal(collectFirstBytes(message.getBytes(CHARSET)));
    }

    // UTF-16LEの各文字の下位バイトだけを取り出す
    private static byte[] collectFirstBytes(byte[] bytes) {
        // The result is half the input length. Java's UTF-16LE encoding writes no byte-order mark,
        // so the input length is even and no byte is skipped.
        byte[] result = new byte[bytes.length / 2];
        for (int i = 0; i < bytes.length; i += 2) {
            result[i / 2] = bytes[i];
        }
        return result;
    }

    private static String hexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, high nibble first. The masks remove sign
            // extension, so byte -1 gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Falls back to an empty string when the package lookup throws NameNotFoundException.
        String versionName = "";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
