/*
 * Generic SQLite table access: subclasses name the table and convert between their Entity type and
 * a column-to-value map, while this class builds and runs the SELECT, INSERT and DELETE
 * statements. Inserts and deletes each run in their own transaction, log any exception, and report
 * failure as -1 or false. Reads return the rows gathered before any SQLException. The _id column
 * is handled here: it is copied into the value map when already set and filled in after an insert
 * and on each read.
 */
package jp.co.cyberagent.base.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.base.util.BLog;

public abstract class EntityTable<T extends Entity> {
    public static final String TAG = EntityTable.class.getSimpleName();

    /**
     * For example, createTableSql("t", "a TEXT") gives CREATE TABLE IF NOT EXISTS t(_id INTEGER
     * PRIMARY KEY NOT NULL,a TEXT), so the specification must not declare _id again.
     */
    protected static String createTableSql(String tableName, String specification) {
        return "CREATE TABLE IF NOT EXISTS " + tableName + "(_id INTEGER PRIMARY KEY NOT NULL," + specification + ")";
    }

    protected final SQLiteOpenHelper helper;

    public EntityTable(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * With limit 10 the query becomes SELECT * FROM the table followed by LIMIT 10. There is no
     * ORDER BY, so which rows come back is not fixed by this query.
     */
    public List<T> listWithLimit(int limit) {
        return queryList(" LIMIT " + limit);
    }

    /**
     * DBから実データを抽出して返す
     *
     * @param whereSql FROM 句の後に付加する句（" LIMIT 10"など）
     * @return ストレージから抽出された Entity のリストを返す
     */
    @SuppressWarnings({"unchecked", "MagicNumber"})
    protected List<T> queryList(String whereSql) {
        List<T> list = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = helper.getWritableDatabase();

        StringBuilder query = new StringBuilder();
        query.append("SELECT * ");
        query.append("FROM ");
        query.append(getTableName());
        if (!TextUtils.isEmpty(whereSql)) {
            query.append(' ').append(whereSql);
        }

        //noinspection TryFinallyCanBeTryWithResources
        try {
            cursor = db.rawQuery(query.toString(), null);
            // Each row goes through readEntity, so subclasses get a cursor already on the row, and
            // _id is set for them.
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                T entity = readEntity(new EntityCursor(cursor));
                list.add(entity);
            }
        } catch (SQLException e) {
            // Rows already added stay in the list, so a failure partway through returns a partial
            // result instead of throwing.
            BLog.e(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Entity をストレージに書き込む
     *
     * @param entity 書き込みする Entity
     * @return 書き込みした行の識別子を返す。失敗した場合は -1
     */
    @SuppressWarnings("MagicNumber")
    public long insert(T entity) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long row = -1;

        // Anything thrown inside the try skips setTransactionSuccessful, so endTransaction rolls
        // back and row stays -1.
        db.beginTransaction();

        //noinspection TryFinallyCanBeTryWithResources
        try {
            HashMap<String, Object> map = toValuesWithId(entity);

            row = insertRow(db, getTableName(), null, map);
            // The entity gets its id only on success; for example, row 42 makes getId return 42,
            // while a failure leaves the old value.
            if (row >= 0) {
                entity._id = row;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            BLog.e(TAG, e);
        } finally {
            db.endTransaction();
        }

        return row;
    }

    /**
     * 指定のIDのレコードを削除する
     *
     * @param id IDを指定
     * @return 成功した場合は true を返す
     */
    @SuppressWarnings("MagicNumber")
    public boolean deleteById(long id) {
        // For example, id 42 runs DELETE FROM the table WHERE _id = ? with "42" bound as a string.
        return deleteWhere(getIdColumn() + " = ? ", new String[] {Long.toString(id)});
    }

    /**
     * 条件に一致するレコードを削除する
     *
     * @param whereClause 条件句
     * @param whereArgs 条件パラメータ
     * @return 成功した場合は true を返す
     */
    protected boolean deleteWhere(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean result = false;

        db.beginTransaction();

        // Returns false only when deleteRows throws, in which case the error is logged and the
        // transaction rolls back. A statement that removes no rows still gives true.
        try {
            result = deleteRows(db, getTableName(), whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            BLog.e(TAG, e);
        } finally {
            db.endTransaction();
        }

        return result;
    }

    protected abstract String getTableName();

    /**
     * Overriding this changes the key column used by deleteById, readEntity and toValuesWithId
     * alike.
     */
    protected String getIdColumn() {
        return "_id";
    }

    /**
     * カーソルの現在行から Entity を読み取る
     *
     * @param entityCursor 読み取り対象のカーソル
     * @return 作成されたEntity
     */
    protected T readEntity(EntityCursor entityCursor) {
        T entity = buildEntity(entityCursor);
        // Set after buildEntity so subclasses need not read the id column themselves.
        entity._id = entityCursor.getLongByName(getIdColumn());
        return entity;
    }

    protected abstract HashMap<String, Object> toValues(T entity);

    protected abstract T buildEntity(EntityCursor entityCursor);

    /**
     * An _id of 0 or more is inserted explicitly, so a stored entity keeps its id, while -1 lets
     * SQLite assign one. Inserting an id that already exists makes insert return -1.
     */
    protected HashMap<String, Object> toValuesWithId(T entity) {
        HashMap<String, Object> map = toValues(entity);
        if (entity._id >= 0) {
            map.put(getIdColumn(), entity._id);
        }
        return map;
    }

    /**
     * 特定のテーブルへのインサートを行うクエリを構築して実行する。
     *
     * @param db 操作対象のデータベース
     * @param table 操作するテーブル名
     * @param nullColumnHack 値が一つも無い場合に NULL を挿入するカラム名
     * @param dic カラム名と値のマップ
     * @return 挿入した行のIDを返す。失敗した場合は -1
     */
    protected long insertRow(
            SQLiteDatabase db,
            String table,
            String nullColumnHack,
            HashMap<String, Object> dic) {
        // テーブルへの挿入処理
        // 例えばこんな感じの文章を組み立てて、バインドする
        // "INSERT INTO data_table (createdAt, expiredAt, ...) VALUES (?, ?)"

        long result = -1;
        if (table == null || dic == null) {
            return result;
        }

        StringBuilder valuesText = new StringBuilder();
        Object[] bindArgs = null;
        int bindArgNum = 0;

        // プレースホルダの生成
        valuesText.append("INSERT");
        valuesText.append(" INTO ");
        valuesText.append(table);
        valuesText.append('(');

        // インサート対象とする項目系列の生成と、バインド定数配列の生成
        bindArgNum = (dic != null && dic.size() > 0) ? dic.size() : 0;
        // Column names and bind values are filled in one pass over the same keySet, so each
        // placeholder matches its column even though HashMap order is arbitrary. For example,
        // {time=t, level=null} gives INSERT INTO sys_logs(time,level) VALUES (?,?) with t and NULL
        // bound, in whatever order the keys come.
        if (bindArgNum > 0) {
            bindArgs  = new Object[bindArgNum];
            int index = 0;

            // 各カラム名を並べ、値をバインド用配列に格納する
            for (String key: dic.keySet()) {
                valuesText.append(index > 0 ? "," : "");
                valuesText.append(key);
                bindArgs[index] = dic.get(key);
                ++index;
            }

            valuesText.append(')');
            valuesText.append(" VALUES (");
            for (int i = 0; i < bindArgNum; ++i) {
                valuesText.append(i > 0 ? ",?" : "?");
            }
        } else {
            valuesText.append(nullColumnHack);
            valuesText.append(") VALUES (NULL");
        }

        valuesText.append(')');

        // プレースホルダをもとに、クエリを生成
        SQLiteStatement stmt = db.compileStatement(valuesText.toString());
        try {
            // 値の型ごとにバインド方法を切り替える
            if (bindArgs != null) {
                for (int i = 0; i < bindArgNum; ++i) {
                    // Indexes are 1-based. A byte[] is bound as a blob and any other non-null
                    // value as its toString text, so a Long 42 is bound as "42".
                    if (null == bindArgs[i]) {
                        stmt.bindNull(i + 1);
                    } else if (bindArgs[i] instanceof byte[]) { // バイナリ扱い
                        stmt.bindBlob(i + 1, (byte[]) bindArgs[i]);
                    } else {
                        // 文字列としてバインド
                        stmt.bindString(i + 1, bindArgs[i].toString());
                    }
                }
            }

            result = stmt.executeInsert();
        } finally {
            stmt.close();
        }

        return result;
    }

    /**
     *
     * 特定の条件に一致するレコードを削除する
     *
     * @param db 操作対象のデータベース
     * @param table 操作するテーブル名
     * @param whereClause 条件句。nullを指定するとテーブルの全てのレコードを削除
     * @param whereArgs 条件パラメータ
     * @return 実行結果
     */
    protected boolean deleteRows(
            SQLiteDatabase db,
            String table,
            String whereClause,
            String[] whereArgs) {
        if (table == null) {
            return false;
        }

        StringBuilder valuesText = new StringBuilder();
        boolean result = false;

        // プレースホルダの生成
        valuesText.append("DELETE FROM ").append(table);
        // An empty string is treated the same as null here.
        if (!TextUtils.isEmpty(whereClause)) {
            valuesText.append(" WHERE ").append(whereClause);
        }

        // プレースホルダをもとに、クエリを生成
        SQLiteStatement stmt = db.compileStatement(valuesText.toString());
        try {
            if (whereArgs != null) {
                for (int i = 0; i < whereArgs.length; ++i) {
                    if (null == whereArgs[i]) {
                        stmt.bindNull(i + 1);
                    } else {
                        // 文字列としてバインド
                        stmt.bindString(i + 1, whereArgs[i]);
                    }
                }
            }
            // true only means the statement ran; the number of deleted rows is not checked, and
            // any exception passes to the caller.
            stmt.execute();
            result = true;
        } finally {
            stmt.close();
        }

        return result;
    }

}
