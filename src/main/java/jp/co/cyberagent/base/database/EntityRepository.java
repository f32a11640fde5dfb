/*
 * Runs EntityTable operations as Async tasks whose Either holds the value on the right and an
 * ApiException on the left. Table failures become SERVICE_ERROR exceptions with host localhost.
 */
package jp.co.cyberagent.base.database;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.base.api.ApiErrorCode;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.internal.Task;

public class EntityRepository<TEntity extends Entity> {
    private final EntityTable<TEntity> table;

    public EntityRepository(EntityTable<TEntity> table) {
        this.table = table;
    }

    /**
     * The result is left only when the table returns -1, which EntityTable.insert does when the
     * insert throws or does not add a row. On success, the id is also written into the entity.
     */
    @NonNull
    public Async<Long, ApiException> insert(final TEntity entity) {
        return Async.when(new Task<Long, ApiException>() {
            @Override
            public Either<Long, ApiException> call() {
                long id = table.insert(entity);
                if (id != -1) {
                    return Either.<Long, ApiException>right(id);
                } else {
                    return Either.<Long, ApiException>left(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "db.insertion.failed", "localhost"));
                }
            }
        });
    }

    /**
     * Always right: query errors are logged by the table and give a shorter or empty list, and the
     * list is wrapped so callers cannot modify it.
     */
    @NonNull
    public Async<List<TEntity>, ApiException> listLimit(final int limit) {
        return Async.when(new Task<List<TEntity>, ApiException>() {
            @Override
            public Either<List<TEntity>, ApiException> call() {
                return Either.<List<TEntity>, ApiException>right(
                        Collections.unmodifiableList(
                                table.listWithLimit(limit)
                        )
                );
            }
        });
    }

    /**
     * Deleting an id that has no row still counts as success, because the table reports false only
     * when the delete throws.
     */
    @NonNull
    public Async<Boolean, ApiException> deleteById(final long id) {
        return Async.when(new Task<Boolean, ApiException>() {
            @Override
            public Either<Boolean, ApiException> call() {
                boolean ret = table.deleteById(id);
                if (!ret) {
                    return Either.<Boolean, ApiException>left(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "db.deletion.failed","localhost"));
                } else {
                    return Either.<Boolean, ApiException>right(true);
                }
            }
        });
    }
}
