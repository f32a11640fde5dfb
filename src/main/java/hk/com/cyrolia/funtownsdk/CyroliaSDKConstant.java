/*
 * Holds package-private constants shared by the SDK: API result key names, endpoint script paths
 * and hosts, one boolean flag, and the Traditional Chinese texts for the login, register,
 * user-info and enquiry screens. All are compile-time constants, so javac copies their values into
 * the classes that use them, and those classes need recompiling after a value here changes.
 */
package hk.com.cyrolia.funtownsdk;

class CyroliaSDKConstant {
	/* SDK */
	static final String FUNTOWNSDK_API_CONSTANT_ANDROID						= "Android";
	static final String FUNTOWNSDK_VERSION_INFO_MESSAGE						= "版本名稱";
	static final String FUNTOWNSDK_API_RESULT_ERROR_JSON_MISSING_KEY		= "返回Json格式有誤";
	static final String FUNTOWNSDK_API_RESULT_KEY_RETURN_CODE 				= "return_code";
	static final String FUNTOWNSDK_API_RESULT_KEY_ERROR_MESSAGE 			= "error_message";
	static final String FUNTOWNSDK_API_RESULT_KEY_UID						= "UID";
	static final String FUNTOWNSDK_API_RESULT_KEY_BINDING_ACCOUNT 			= "binding_account";
	/**
	 * These are relative script names with no scheme or host, while the two domain constants below
	 * hold bare host names with no scheme. The enquiry constant is the only full https URL.
	 */
	static final String FUNTOWNSDK_REGISTER_ACCOUNT_URLPATH 				= "register.php";
	static final String FUNTOWNSDK_CONNECT_ACCOUNT_URLPATH                  = "bindingAccount.php";
	static final String FUNTOWNSDK_REPORT_UNIQUE_LOGIN_URLPATH              = "bindingAccount.php";
	static final String FUNTOWNSDK_VERIFY_INAPP_PAYMENT_URLPATH             = "payloadValidationKit.php";
	static final String FUNTOWNSDK_MOBILEAPI_PRO_DOMAIN 					= "mobileapi.gameportal.example";
	static final String FUNTOWNSDK_MOBILEAPI_DEV_DOMAIN						= "mobileapitest.gameportal.example";
	static final String FUNTOWNSDK_CUSTOME_ENQUIRY_URL                      = "https://enquirytools.gameportal.example/mobile_login.php";
	static final boolean FUNTOWNSDK_MOBILEAPI_SECURE                  		= true;

	/* CyroliaSDK View Texts */
	static final String FUNTOWNSDK_TEXT_COMMON_ERROR_MESSAGE 				= "請聯絡客戶服務中心回報錯誤。";
	static final String FUNTOWNSDK_TEXT_ERROR_OCCUR							= "發生錯誤";
	static final String FUNTOWNSDK_TEXT_CANCEL								= "取消";
	static final String FUNTOWNSDK_TEXT_OK									= "確定";
	static final String FUNTOWNSDK_TEXT_CONNCETION_FAILED					= "無法連接";
	static final String FUNTOWNSDK_TEXT_REQUEST_RETRY_MEESSAGE				= "請確認設備網絡狀態良好後重試。";

	/* CyroliaSDK UserInfoViewController Texts */
	static final String FUNTOWNSDK_USER_INFO_VIEWCONTROLLER_TEXT_TITLE  			= "會員中心";
	static final String FUNTOWNSDK_USER_INFO_VIEWCONTROLLER_TEXT_ACCOUNT 			= "帳號：";
	/**
	 * This text holds an embedded newline, so any view that shows it must allow more than one
	 * line.
	 */
	static final String FUNTOWNSDK_USER_INFO_VIEWCONTROLLER_TEXT_FOOTER 			= "連接帳號後，可到遊戲官網使用部份會員功能。\n注意：連接帳號並不會保留遊戲帳號，如要保留帳號請使用引繼功能。";
	static final String FUNTOWNSDK_CSENQUIRYVIEWCONTROLLER_TEXT_TITLE				= "線上客服";

	/* CyroliaSDK UserLoginViewController Texts */
	static final String FUNTOWNSDK_USER_LOGIN_VIEWCONTROLLER_TEXT_LOGIN_FAILED 		= "登入失敗";
	static final String FUNTOWNSDK_USER_LOGIN_VIEWCONTROLLER_TEXT_TITLE 			= "香港戲谷會員登入";

	/* CyroliaSDK RegisterViewController Texts */
	static final String FUNTOWNSDK_REGISTER_VIEWCONTROLLER_ACC_ALERT 				= "帳號限以英文字母為首, 請填寫12個字元以內英文或數字組合而成的帳號";
	/**
	 * Passwords must be 6 to 8 letters or digits, and the login screen's password field caps input
	 * at 8 to match the upper bound.
	 */
	static final String FUNTOWNSDK_REGISTER_VIEWCONTROLLER_PWD_ALERT 				= "請填寫 6～8 個字元以內英文或數字組合而成的密碼";
	static final String FUNTOWNSDK_REGISTER_VIEWCONTROLLER_CPWD_ALERT 				= "「確認密碼」不正確";
	static final String FUNTOWNSDK_REGISTER_VIEWCONTROLLER_EMAIL_ALERT 				= "請輸入正確的電郵地址";
	/**
	 * Like the footer text, this message has a newline between its two sentences.
	 */
	static final String FUNTOWNSDK_REGISTER_VIEWCONTROLLER_NOT_FILL					= "未能成功註冊！\n請檢查並確定已填寫所有項目。";
	static final String FUNTOWNSDK_REGISTER_VIEWCONTROLLER_SUCCESS					= "註冊完成";
	static final String FUNTOWNSDK_REGISTER_VIEWCONTROLLER_FAILED					= "無法註冊帳戶，請檢查連線及稍後重試！";
	/**
	 * Warns that the account and password may not contain spaces.
	 */
	static final String FUNTOWNSDK_REGISTER_VIEWCONTROLLER_HAD_EMPTY				= "帳戶及密碼不可包含空格";
	static final String FUNTOWNSDK_REGISTER_VIEWCONTROLLER_TEXT_TITLE 				= "香港戲谷會員註冊";
}
