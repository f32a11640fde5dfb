/*
 * Builds request checksums by hashing, with ApiCrypt.getMD5, a fixed prefix, the fields joined
 * with no separator, and the MD5 of the decimal timestamp. Changing the prefix, the field order or
 * the timestamp changes the checksum.
 */
package hk.com.cyrolia.funtownsdk;

public class ApiCheckSum {
	static String getAPICheckSum(String gameType, String bindingAccount, String bindingPassword, String userCyroliaID, String token, String data, long timestamp) {
		String hashedTimestamp = ApiCrypt.getMD5(Long.toString(timestamp));
		
		return ApiCrypt.getMD5("mobileapi_param:" + gameType + bindingAccount + bindingPassword + userCyroliaID + token + data + hashedTimestamp);
	}
	
	static String getCSEnquiryCheckSum(String userFTID, String server, String platform, String version, long timestamp) {
		String hashedTimestamp = ApiCrypt.getMD5(Long.toString(timestamp));
		return ApiCrypt.getMD5("UserEnquiry:" + userFTID + server + platform + version + hashedTimestamp);
	}
}
