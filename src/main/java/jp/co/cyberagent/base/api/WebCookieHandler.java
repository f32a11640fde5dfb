/*
 * Connects java.net cookie handling to Android's WebView CookieManager, so cookies from HTTP
 * responses and those of web views share one store. put copies Set-Cookie and Set-Cookie2 header
 * values into the manager under the request URL. get returns the manager's stored cookie string as
 * a single Cookie request header.
 */
package jp.co.cyberagent.base.api;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WebCookieHandler extends CookieHandler {

    private static final String TAG = WebCookieHandler.class.getSimpleName();
    private CookieManager cookieManager;

    public WebCookieHandler() {
        // getInstance returns the process-wide CookieManager, so this handler shares the cookies
        // WebView uses.
        cookieManager = CookieManager.getInstance();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> headers) throws IOException {
        if (uri == null || headers == null) {
            return;
        }

        String url = uri.toString();
        // A null header name is skipped, and names are matched ignoring case, so "set-cookie" also
        // counts.
        for (String headerKey : headers.keySet()) {
            if (headerKey == null) {
                continue;
            }
            if (headerKey.equalsIgnoreCase("Set-Cookie2") ||
                    headerKey.equalsIgnoreCase("Set-Cookie")) {
                for (String headerValue : headers.get(headerKey)) {
                    // Each header value is stored separately against the full request URL.
                    cookieManager.setCookie(url, headerValue);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // Validate.
        if (uri == null) {
            // Unlike put, which silently ignores a null URI, get rejects one.
            throw new IOException("uri is null.");
        }
        // Get cookies for uri.
        String url = uri.toString();
        Map<String, List<String>> cookieMap = new HashMap<>();
        // The request headers are not consulted; if the store holds "a=1; b=2" for the URL the
        // result is {"Cookie": ["a=1; b=2"]}, and with nothing stored the map is empty.
        String cookie = cookieManager.getCookie(url);
        if (cookie != null) {
            cookieMap.put("Cookie", Arrays.asList(cookie));
        }
        return cookieMap;
    }
}
