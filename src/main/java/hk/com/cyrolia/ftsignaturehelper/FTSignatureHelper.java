/*
 * Fingerprints the app's own signing certificate with SHA-1 and returns it as hex text. initialize
 * must store a Context first, because getSignature dereferences that static field and throws
 * NullPointerException while it is still null.
 */
package hk.com.cyrolia.ftsignaturehelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class FTSignatureHelper {

    private static Context _context = null;

    public static void initialize(Context context){
        _context = context;
    }

    public static String getSignature() {
        String result = null;
        try {
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Each signature overwrites result, so only the last one's fingerprint is returned.
            // With no signatures, or after either caught exception, the method returns null.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                byte[] data = md.digest();

                // colon-separated upper-case hex fingerprint
                result = "";

                for (byte b : data) {
                    // Maps the signed byte to 0..255 and zero-pads it: byte -1 gives 255, written
                    // "ff:", and byte 10 gives "0a:".
                    int i = (int) b;
                    if (i < 0) {
                        i += 256;
                    }
                    if (i < 16) {
                        result += "0";
                    }

                    result += Integer.toString(i, 16) + ":";
                }
                // Drops the trailing colon. A SHA-1 digest is 20 bytes, so the string is never
                // empty here.
                result = result.substring(0, result.length() - 1);
                result = result.toUpperCase(Locale.US);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
