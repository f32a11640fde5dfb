/*
 * Lazily created single shared holder for the current user's id, nickname, email and password.
 */
package hk.com.cyrolia.funtownsdk;

class FTLoginAccessToken {

	private static FTLoginAccessToken _instance = null;
	
	static FTLoginAccessToken currentAccessToken() {
		if (_instance == null) {
			_instance = new FTLoginAccessToken();
		}
		
		return _instance;
	}
	
	String userID;
	String nickname;
	String email;
	String password;
}
