/*
 * Adds nothing, inheriting the user token and its null-safe validity check.
 */
package jp.co.cyberagent.base.dto;

public class ParrotSwitchConnectApplyResponse extends ParrotUserTokenValidatable {
}
