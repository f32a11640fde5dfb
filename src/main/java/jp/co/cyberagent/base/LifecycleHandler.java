/*
 * Tracks whether the app is visible and whether it is in the foreground by counting activity
 * lifecycle callbacks in static counters. The app counts as visible when more activities have
 * started than stopped. It counts as in the foreground when more have resumed than paused. Because
 * the counters are static, the query methods can be called without a reference to the handler
 * instance.
 */
package jp.co.cyberagent.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

  private static int started = 0;
  private static int stopped = 0;
  private static int resumed = 0;
  private static int paused = 0;

  LifecycleHandler() {
  }

  @Override public void onActivityCreated(Activity activity, Bundle bundle) {

  }

  @Override public void onActivityDestroyed(Activity activity) {

  }

  @Override public void onActivityResumed(Activity activity) {
    resetForegroundCounter();
    resumed++;
  }

  @Override public void onActivityPaused(Activity activity) {
    resetForegroundCounter();
    paused++;
  }

  /**
   * When either counter reaches Integer.MAX_VALUE, both are lowered by that amount, which keeps
   * their difference. The next increment therefore cannot overflow. For example, resumed at
   * MAX_VALUE and paused at MAX_VALUE - 1 become 0 and -1.
   */
  private static void resetForegroundCounter() {
    if (resumed == Integer.MAX_VALUE || paused == Integer.MAX_VALUE) {
      resumed -= Integer.MAX_VALUE;
      paused -= Integer.MAX_VALUE;
    }
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

  }

  @Override public void onActivityStarted(Activity activity) {
    resetVisibleCounter();
    started++;
  }

  @Override public void onActivityStopped(Activity activity) {
    resetVisibleCounter();
    stopped++;
  }

  /**
   * Same rule as resetForegroundCounter(), applied to the started and stopped pair.
   */
  private static void resetVisibleCounter() {
    if (started == Integer.MAX_VALUE || stopped == Integer.MAX_VALUE) {
      started -= Integer.MAX_VALUE;
      stopped -= Integer.MAX_VALUE;
    }
  }

  /**
   * アプリが可視状態かどうかチェックします。
   *
   * @return アプリがアクティビティによって可視状態の場合はtrue
   */
  public static boolean isApplicationVisible() {
    // True while at least one started activity has not yet stopped.
    return started > stopped;
  }

  /**
   * アプリが操作可能かどうかチェックします。
   *
   * @return アプリがアクティビティによって操作可能な場合はtrue
   */
  public static boolean isApplicationInForeground() {
    return resumed > paused;
  }
}
