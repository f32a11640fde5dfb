// Stand-in for the Facebook SDK's error type (a sign-in service, not had here); the stand-in sign-in
// never fails, so nothing throws it.
package com.facebook;

public class FacebookException extends RuntimeException {
}
