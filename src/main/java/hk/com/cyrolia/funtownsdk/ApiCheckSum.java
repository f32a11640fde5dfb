package hk.com.cyrolia.funtownsdk;

public class ApiCheckSum {
	static String getAPICheckSum(String gameType, String bindingAccount, String bindingPassword, String userCyroliaID, String token, String data, long transactionID) {
		String time = ApiCrypt.getMD5(Long.toString(transactionID));
		
		return ApiCrypt.getMD5("mobileapi_param:" + gameType + bindingAccount + bindingPassword + userCyroliaID + token + data + time);
	}
	
	static String getCSEnquiryCheckSum(String userFTID, String server, String platform, String version, long transactionID) {
		String time = ApiCrypt.getMD5(Long.toString(transactionID));
		return ApiCrypt.getMD5("UserEnquiry:" + userFTID + server + platform + version + time);
	}
}
