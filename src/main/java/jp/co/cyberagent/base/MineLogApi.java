/*
 * Posts batches of mine log entries as JSON to a log host chosen by environment. Both post methods
 * build the URL from the base URL plus a "tr" segment and a mine ID, attach the serialized list as
 * a POST body, and return an ApiCall whose failure body is parsed as MineFailureResponse.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.List;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.dto.MineFailureResponse;
import jp.co.cyberagent.base.dto.mine.AbstractMineLog;
import jp.co.cyberagent.base.util.JsonUtil;

class MineLogApi extends BaseUrlApi {
    private static final String logTag = MineLogApi.class.getSimpleName();

    @NonNull
    @Override
    protected String baseUrl(@NonNull Base.Environment environment) {
        // When the mine.log.url system property is set, it overrides both environment hosts.
        String url = System.getProperty("mine.log.url");
        if (url != null) {
            return url;
        }
        // Every environment other than PRODUCT uses the staging host.
        return environment == Base.Environment.PRODUCT
                ? "https://ln.example"
                : "https://stg.ln.example";
    }

    @NonNull
    @Override
    protected String domainIdentifier() {
        return "ln.example";
    }

    @NonNull
    public <T extends AbstractMineLog>
    ApiCall<Void, MineFailureResponse> postMineLogs(@NonNull final List<T> param) {
        // The mine ID comes from the first entry only, so the list must not be empty, and all
        // entries are posted under that ID.
        String url = newUri("tr").appendPath(param.get(0).mine_id).toString();
        Request.Builder request = newRequest(url).post(toRequestBody(param));
        return newCall(request, Void.class, MineFailureResponse.class);
    }

    @NonNull
    public <T>
    ApiCall<Void, MineFailureResponse> postMineLogsTo(String mineId, @NonNull List<T> param) {
        String url = newUri("tr").appendPath(mineId).toString();
        Request.Builder request = newRequest(url).post(toRequestBody(param));
        return newCall(request, Void.class, MineFailureResponse.class);
    }

    @NonNull
    private RequestBody toRequestBody(@NonNull Object param) {
        return RequestBody.create(
                MediaType.parse("application/json;charset=utf-8"),
                JsonUtil.toJson(param));
    }
}
