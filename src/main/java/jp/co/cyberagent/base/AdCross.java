/*
 * Deprecated plugin that fetches one ad or a bulk list of ads from the AdCross API. onStart()
 * records whether ad tracking is limited. While that flag is set, the device id, Deka user id and
 * Ameba id attached to every request are replaced by null. getAds() unwraps the bulk response into
 * its list of results.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;

import com.squareup.okhttp.Response;

import java.util.List;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.api.ApiFilter;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.dto.AdCrossAd;
import jp.co.cyberagent.base.dto.AdCrossAdBulk;

/**
 * AdCross provides access to the AdCross API.
 */
@Deprecated
public class AdCross extends Plugin {

    private static final String TAG = AdCross.class.getSimpleName();

    private boolean mIsOptOut;

    /**
     * Private, so instances come from create(), and to() returns the instance registered with
     * Base.
     */
    private AdCross() {

    }

    @NonNull
    public static AdCross create() {
        return new AdCross();
    }

    @NonNull
    public static AdCross to() {
        return getPlugin(AdCross.class);
    }

    @NonNull
    @Override
    protected Async<Void, AsyncException> onStart(Context context, final Base base) {
        // Read only when the plugin starts. A later change in the tracking setting is not seen
        // until onStart runs again.
        mIsOptOut = AdvertisingIdHelper.isLimitAdTrackingEnabled(context);
        return super.onStart(context, base);
    }

    public Async<AdCrossAd, ApiException> getAd(@NonNull String adId) {
        return ApiAsync.when(
                AdCrossApi.adRequest(adId)
                        .setDevice(getParrotDeviceId())
                        .setDeviceUuid(getLoginDekaUserId())
                        .setAmbId(getLoginAmebaId())
                        .toAdCall());
    }

    public Async<List<AdCrossAd>, ApiException> getAds(@NonNull List<String> adIds) {
        return ApiAsync.when(AdCrossApi.bulkRequest(adIds)
                .setDevice(getParrotDeviceId())
                .setDeviceUuid(getLoginDekaUserId())
                .setAmbId(getLoginAmebaId())
                .toBulkCall())
                .then(new ApiFilter<AdCrossAdBulk, List<AdCrossAd>>() {
                    @Override
                    public List<AdCrossAd> filter(Response httpResponse, AdCrossAdBulk obj) {
                        return extractResults(httpResponse, obj);
                    }

                    List<AdCrossAd> extractResults(Response httpResponse, AdCrossAdBulk obj) {
                        // A null body yields null rather than an empty list, so callers must
                        // handle null results.
                        return obj == null ? null : obj.results;
                    }
                });
    }

    /**
     * All three id getters check the same opt-out flag, so the ids are sent or withheld together.
     */
    private String getParrotDeviceId() {
        return mIsOptOut ? null : getSettings().getParrotDeviceId();
    }

    private String getLoginDekaUserId() {
        return mIsOptOut ? null : getSettings().getLoginDekaUserId();
    }

    private String getLoginAmebaId() {
        return mIsOptOut ? null : getSettings().getLoginAmebaId();
    }
}
