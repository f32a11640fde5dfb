package jp.co.cyberagent.base;

/**
 * 結果のリスナーを定義します。 成功した場合は値が、失敗した場合は例外が渡されます。
 *
 * @param <D> 成功した場合の値の型
 * @param <E> 失敗した場合の例外の型
 */
public interface Callback<D, E extends Exception> {

  /**
   * APIの成功・失敗を返します。
   *
   * @param data 成功した場合の値
   * @param error 失敗した場合の例外インスタンス
   */
  void onResult(D data, E error);
}
