/*
 * Base class for plugins: Base drives the package-private create and start, which forward to the
 * onCreate and onStart hooks that subclasses override, and static helpers reach the shared Base
 * instance.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;

abstract public class Plugin {
  @NonNull
  protected static <T extends Plugin> T getPlugin(@NonNull Class<T> clazz) {
    return Base.to().getPlugin(clazz);
  }

  @NonNull
  protected Context getContext() {
    return Base.to().getContext();
  }

  @NonNull
  protected Base getBase() {
    return Base.to();
  }

  @NonNull
  protected BaseSettings getSettings() {
    return Base.to().getSettings();
  }

  /**
   * A null callback is skipped; otherwise right is passed as the result and left as the error.
   */
  protected static <T> void callback(
      Callback<T, ApiException> callback, Either<T, ApiException> result) {
    if (callback != null) {
      callback.onResult(result.right(), result.left());
    }
  }

  protected void onCreate(Context context, Base base) {
    /* child plugin */
  }

  protected void onExecuteTask(Object payload) {
    /* child plugin */
  }

  @NonNull
  protected Async<Void, AsyncException> onStart(Context context, Base base) {
    // The default start completes at once, so plugins with no start work need not override it.
    return Async.resolveVoid();
  }

  void create(Context context, Base base) {
    this.onCreate(context, base);
  }

  Async<Void, AsyncException> start(Context context, Base base) {
    return this.onStart(context, base);
  }
}
