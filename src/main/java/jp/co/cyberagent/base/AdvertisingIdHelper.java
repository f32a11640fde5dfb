/*
 * Reads the advertising identifier and the limit-ad-tracking flag from Google Play services, and
 * turns every failure into one fallback value per query. getAdvertisingInfo rewraps the two Play
 * services exceptions as IOException, so both public methods catch a single type. Each public call
 * fetches the info again.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdvertisingIdHelper {

    private static AdvertisingIdClient.Info getAdvertisingInfo(@NonNull Context context)
            throws IOException {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            throw e;
        } catch (GooglePlayServicesNotAvailableException e) {
            throw new IOException(e);
        } catch (GooglePlayServicesRepairableException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns null when Play services is missing, needs repair or the lookup fails with an I/O
     * error.
     */
    @Nullable
    public static String getAdvertisingId(@NonNull Context context) {
        String id = null;
        try {
            AdvertisingIdClient.Info adInfo = getAdvertisingInfo(context);
            id = adInfo.getId();
        } catch (IOException e) {
            //endure
        }
        return id;
    }

    /**
     * Falls back to true on any failure, so an unknown state is reported as limited.
     */
    public static boolean isLimitAdTrackingEnabled(@NonNull Context context) {
        boolean limited = true;
        try {
            limited = getAdvertisingInfo(context).isLimitAdTrackingEnabled();
        } catch (IOException e) {
            //endure
        }
        return limited;
    }
}
