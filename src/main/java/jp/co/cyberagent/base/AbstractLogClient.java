/*
 * Saves one log entry and then sends stored entries to the log API in batches of at most 20,
 * deleting each batch once it is handled. request() inserts this client's log through the
 * repository and only then runs requestAll(), so the new entry can be part of the batch. queue()
 * instead hands this client to the shared executor as a dispatch-log task. requestAll() reads a
 * batch, posts it through mineCall(), and deletes it on success or on a client error. Any other
 * error rejects the chain, and the entries stay stored for a later send.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.database.EntityRepository;
import jp.co.cyberagent.base.dto.MineFailureResponse;
import jp.co.cyberagent.base.dto.mine.AbstractMineLog;
import jp.co.cyberagent.base.util.BLog;

public abstract class AbstractLogClient<T extends AbstractMineLog> {

    private static final String TAG = AbstractLogClient.class.getSimpleName();
    /**
     * Upper bound passed to listLimit; each requestAll() call reads and sends at most this many
     * stored entries.
     */
    private static final int SEND_LOG_COUNT_MAX = 20;
    private EntityRepository<T> mAsyncDaoAdapter;
    private MineLogApi mMineApi;
    private Mine mMine;
    private T mLog;

    public AbstractLogClient(
        Mine mine, MineLogApi mineApi, EntityRepository<T> asyncDaoAdapter, T log) {
        mMine = mine;
        mMineApi = mineApi;
        mAsyncDaoAdapter = asyncDaoAdapter;
        mLog = log;
    }

    /**
     * ログを送信します。 このAPIを実行すると一件のログが新しく保存され、<br/>
     * 保存されているログが最大20件まとめて送信されます。<br/>
     * 送信に成功した場合、またはクライアントエラーで失敗した場合は送信したログは削除されます。
     *
     * @return 成功した場合は true を要素に持つ Async を返します。<br/>
     * 何らかの理由でAPIリクエストが失敗した場合にはエラーを要素に持つ Async を返します。
     */
    public Async<Boolean, ApiException> request() {
        // The Long produced by the insert is not used. Chaining on it only guarantees that sending
        // starts after the entry has been stored.
        return mAsyncDaoAdapter.insert(mLog)
            .then(new AsyncFilter<Long, Boolean, ApiException>() {

                @Override
                public Async<Boolean, ApiException> filter(Long input) {
                    return requestAllAfterInsert(input);
                }

                Async<Boolean, ApiException> requestAllAfterInsert(Long input) {
                    return requestAll();
                }
            });
    }

    /**
     * ログを送信するタスクを実行キューに登録します。
     *
     * @return true を要素に持つ成功 Async を返します。
     */
    Async<Boolean, ApiException> queue() {
        // The task is only scheduled here. The Async resolves to true at once, whatever the later
        // send does.
        mMine.getBase().getExecutor().execute(mMine, new Mine.Task(
            Mine.TASK_DISPATCH_LOG, AbstractLogClient.this));
        return Async.resolve(true);
    }

    Async<Boolean, ApiException> requestAll() {
        // Captures the fetched entries so the error branch, which is given only the exception and
        // no list, can still resolve with them and have them deleted.
        final List<T> batch = new ArrayList<>();
        return mAsyncDaoAdapter.listLimit(SEND_LOG_COUNT_MAX)
            .then(new AsyncFilter<List<T>, List<T>, ApiException>() {
                @Override public Async<List<T>, ApiException> filter(@NonNull List<T> logs) {
                    return sendPendingLogs(logs);
                }

                Async<List<T>, ApiException> sendPendingLogs(@NonNull List<T> logs) {
                    batch.addAll(logs);
                    // An empty batch resolves without any network call. Otherwise the API response
                    // is replaced by the same list on success, so the next step receives the
                    // entries that were sent.
                    return logs.size() == 0 ? Async.resolve(logs)
                        : ApiAsync.when(mineCall(logs)).then(Async.when(logs));
                }
            }).then(new BiFilter<List<T>, ApiException, Async<List<T>, ApiException>>() {
                public Async<List<T>, ApiException> filter(List<T> logs, ApiException e) {
                    return resolveResult(logs, e);
                }

                Async<List<T>, ApiException> resolveResult(List<T> logs, ApiException e) {
                    Async<List<T>, ApiException> async;
                    if (e != null) {
                        // A client error resolves with the captured batch, so those entries are
                        // deleted instead of being fetched and posted again on the next call.
                        if (e.isClientError()) {
                            BLog.v(TAG, "Client error: "
                                    + "{ code=%s, status=%s, message=\"%s\", domainId=\"%s\" }",
                                e.getCode(), e.getStatus(), e.getMessage(), e.getDomainId());
                            async = Async.resolve(batch);
                        } else {
                            // Any other failure rejects, which skips the delete step, so the
                            // entries remain in the repository.
                            async = Async.reject(e);
                        }
                    } else {
                        async = Async.resolve(logs);
                    }
                    return async;
                }
            }).then(new Filter<List<T>, Boolean>() {
                public Boolean filter(List<T> result) {
                    return deleteSentLogs(result);
                }

                Boolean deleteSentLogs(List<T> result) {
                    // An empty result returns true with no repository calls. Every path of this
                    // step returns true.
                    if (result.size() == 0) {
                        return true;
                    }
                    for (T log : result) {
                        // One delete is issued per entry id. The value returned by done() is
                        // ignored, and true is returned whatever the deletions report.
                        mAsyncDaoAdapter.deleteById(log.getId()).done();
                    }
                    return true;
                }
            });
    }

    /**
     * Builds the request that posts the batch. Overriding it changes which call requestAll() makes
     * for a non-empty batch.
     */
    protected ApiCall<Void, MineFailureResponse> mineCall(List<T> logs) {
        return mMineApi.postMineLogs(logs);
    }

}
