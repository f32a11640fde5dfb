/*
 * Builds HTTP calls to an ad service, either for one ad id or for several ids joined by commas.
 * Callers start from adRequest or bulkRequest. Each creates a fresh AdCrossApi and a Builder
 * holding the id or ids. The optional setters fill in device, device UUID and amb id. Then
 * toAdCall or toBulkCall hands the builder back to the private builders, which assemble the URI
 * and wrap it in an ApiCall typed with the success and failure DTOs. The host comes from the
 * inherited baseUrl(), which picks it by the current Base environment.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.List;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.dto.AdCrossAd;
import jp.co.cyberagent.base.dto.AdCrossAdBulk;
import jp.co.cyberagent.base.dto.AdCrossFailureResponse;

/**
 * AdCross連携のためのAPIクラス
 */

@Deprecated
class AdCrossApi extends BaseUrlApi {

    private AdCrossApi() {}

    @NonNull
    @Override
    protected String domainIdentifier() {
        return "ad.sample.example";
    }

    public static AdCrossApi newInstance() {
        return new AdCrossApi();
    }

    @NonNull
    @Override
    protected String baseUrl(@NonNull Base.Environment environment) {
        // A system property named adcross.api.url overrides the choice when it is set. Otherwise
        // PRODUCT gets the production host and every other environment gets the staging host.
        return System.getProperty("adcross.api.url", (environment == Base.Environment.PRODUCT) ? "http://ad.sample.example/" : "http://stg.ad.sample.example/");
    }

    private ApiCall<AdCrossAd, AdCrossFailureResponse> buildAdCall(String adId, Builder builder) {
        // The path is "adc" followed by the ad id, and os is fixed. du, amb and dvc are read from
        // the builder, and null is passed on when the builder is null or that field was never set.
        String uri = newUri("adc").appendPath(adId)
                .appendQueryParameter("os", "android_app")
                .appendQueryParameter("du", builder == null ? null : builder.deviceUuid)
                .appendQueryParameter("amb", builder == null ? null : builder.ambId)
                .appendQueryParameter("dvc", builder != null ? builder.device : null).toString();

        return newCall(newRequest(uri), AdCrossAd.class, AdCrossFailureResponse.class);
    }

    private ApiCall<AdCrossAdBulk, AdCrossFailureResponse> buildBulkCall(List<String> adIds, Builder builder) {
        // For ids ["a", "b"] the single path segment becomes "a,b". The query parameters are built
        // the same way as in buildAdCall.
        String joinedAdIds = TextUtils.join(",", adIds);
        String uri = newUri("bulk").appendPath(joinedAdIds)
                .appendQueryParameter("os", "android_app")
                .appendQueryParameter("du", builder == null ? null : builder.deviceUuid)
                .appendQueryParameter("amb", builder == null ? null : builder.ambId)
                .appendQueryParameter("dvc", builder != null ? builder.device : null).toString();

        return newCall(newRequest(uri), AdCrossAdBulk.class, AdCrossFailureResponse.class);
    }

    public static Builder adRequest(String adId) {
        return new Builder(newInstance(), adId);
    }

    public static Builder bulkRequest(List<String> adIds) {
        return new Builder(newInstance(), adIds);
    }

    /**
     * Holds either a single adId or a list, depending on which constructor ran, and the other
     * field stays null. toAdCall therefore pairs with adRequest builders and toBulkCall with
     * bulkRequest builders.
     */
    public static class Builder {
        private final AdCrossApi client;
        private String adId;
        private List<String> adIds;
        private String device;
        private String deviceUuid;
        private String ambId;

        private Builder(AdCrossApi client, String adId) {
            this.client = client;
            this.adId = adId;
        }

        private Builder(AdCrossApi client, List<String> adIds) {
            this.client = client;
            this.adIds = adIds;
        }

        public Builder setDevice(String device) {
            this.device = device;
            return this;
        }

        public Builder setDeviceUuid(String deviceUuid) {
            this.deviceUuid = deviceUuid;
            return this;
        }

        public Builder setAmbId(String ambId) {
            this.ambId = ambId;
            return this;
        }

        public ApiCall<AdCrossAd, AdCrossFailureResponse> toAdCall() {
            return client.buildAdCall(adId, this);
        }

        public ApiCall<AdCrossAdBulk, AdCrossFailureResponse> toBulkCall() {
            return client.buildBulkCall(adIds, this);
        }
    }

}
