package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import jp.co.cyberagent.base.async.AsyncException;

/**
 * Builder for the single Base instance; see Base.with.
 */
public interface BaseBuilder {

    /**
     * デバッグモードをOn/Offします。
     *
     * @param debug デバッグモードの可否
     * @return {@link BaseBuilder} を返します。
     */
    @NonNull
    BaseBuilder setDebug(boolean debug);

    /**
     * 接続環境を設定します。
     *
     * @param environment {@link Base.Environment#PRODUCT} は本番環境になります。{@link Base.Environment#STAGING} は検証環境になります。
     * @return {@link BaseBuilder} を返します。
     */
    @NonNull
    BaseBuilder setEnvironment(@NonNull Base.Environment environment);

    /**
     * プラグインを登録します。
     *
     * @param plugin 登録するプラグイン
     * @return {@link BaseBuilder} を返します。
     */
    @NonNull
    BaseBuilder plugin(@NonNull Plugin plugin);

    /**
     * 設定された情報をもとに、Base を作成します。 初期化が完了すると、
     * 引数で指定されたリスナー ({@link Callback}) が呼び出されます。
     *
     * @return {@link Base} を返します。
     */
    @NonNull
    Base create(Callback<Void, AsyncException> callback);

    /**
     * 設定された情報をもとに、Base を作成します。
     * <pre>
     * {@code
     * Base base = Base
     *      .with(context)
     *      .setDebug(false)
     *      .setEnvironment(Base.Environment.PRODUCT)
     *      .create();
     * }
     * </pre>
     *
     * @return {@link Base} を返します。
     */
    @NonNull
    Base create();
}
