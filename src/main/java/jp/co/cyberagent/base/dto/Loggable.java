/*
 * Base class whose toString delegates to one process-wide Logger once setLogger is called, and
 * otherwise falls back to Object.toString.
 */
package jp.co.cyberagent.base.dto;

/**
 * ログ出力用の基底クラス
 */
public class Loggable {
	/**
	 * Logingインターフェイス
	 */
	public interface Logger {
		String toString(Object object);
	}

	/**
	 * Shared by every Loggable subclass; passing null to setLogger restores the default toString.
	 */
	private static Logger LOGGER;

	/**
	 * Loggerをセットする
	 * 未設定の場合はデフォルトのtoStringを使う。
	 *
	 * @param logger ログ出力を行う実装
	 */
	public static void setLogger(final Logger logger) {
		LOGGER = logger;
	}

	/**
	 * 自分自身をLogする
	 *
	 * @return ロギング文字列
	 */
	@Override
	public String toString() {
		if (LOGGER == null) {
			return super.toString();
		} else {
			return LOGGER.toString(this);
		}
	}
}
