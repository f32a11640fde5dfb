/*
 * Deprecated enum of target-view choices, each tied to the option string that AdCrossCreative
 * reads from its "target_view" entry.
 */
package jp.co.cyberagent.base.dto;

/**
 * inflateの遷移時の指定表示タイプ
 * @deprecated 非推奨のクラスです。
 */
@Deprecated
public enum AdCrossOptionTargetView {
    /**
     * アプリ内WebView
     */
    WEB_VIEW("wv"),
    /**
     * 内部ブラウザ
     */
    BROWSER("br"),
    /**
     * 内部ブラウザ(ヘッダー/フッダーなし)
     */
    BROWSERF("brf"),
    /**
     * ポップアップ
     */
    POPUP("popup");

    private String viewOption;

    AdCrossOptionTargetView(String option) {
        viewOption = option;
    }

    /**
     * Linear search over values(); returns null for null or unknown strings, because equals with a
     * null argument is false.
     */
    static AdCrossOptionTargetView of(String value) {
        for (AdCrossOptionTargetView targetView : AdCrossOptionTargetView.values()) {
            if (targetView.viewOption.equals(value)) {
                return targetView;
            }
        }
        return null;
    }

}
