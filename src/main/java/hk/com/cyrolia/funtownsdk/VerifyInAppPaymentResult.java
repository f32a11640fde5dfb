package hk.com.cyrolia.funtownsdk;

// 處理 InApp Payment 的結果
public enum VerifyInAppPaymentResult {
	VIAP_SUCCESS,
	/**
	 * Success for a purchase that had already been verified.
	 */
	VIAP_SUCCESS_DUPLICATE,
	VIAP_NETWORK_ERROR,
	VIAP_ERROR
}
