/*
 * Checks that FTSignatureHelper reports the SHA-1 of the package's signing certificate as
 * upper-case hex pairs joined by colons. It does so by installing a known certificate byte array
 * in the shadow package info.
 */
package hk.com.cyrolia.ftsignaturehelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class FTSignatureHelperTest {

    @Test
    public void signatureIsSha1FingerprintOfSigningCertificate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] certificate = new byte[] {0x30, (byte) 0x82, 0x01, 0x0a, 0x02, (byte) 0xff, 0x7e, 0x00, 0x10};
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature(certificate)};

        // Builds the expected text the same way. For example, bytes 0A and FF give 0A:FF, and no
        // colon comes before the first pair.
        StringBuilder expected = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate)) {
            expected.append(expected.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        // Called after the certificate is installed, so initialize reads these bytes.
        FTSignatureHelper.initialize(context);
        assertEquals(expected.toString(), FTSignatureHelper.getSignature());
    }
}
