/*
 * Plain data holder for a bridge error: domain, numeric code and message.
 */
package jp.co.cyberagent.base.bridge.dto;

import jp.co.cyberagent.base.dto.Loggable;

public class BridgeException extends Loggable {

	public String domain;
	public Integer code;
	public String message;
}
