/*
 * Supplies the base URL that ApiBase.newUri builds request URLs from.
 */
package jp.co.cyberagent.base.api;

import android.support.annotation.NonNull;

public interface ApiEndpoint {
    @NonNull
    String baseUrl();
}
