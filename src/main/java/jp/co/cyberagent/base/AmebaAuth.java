/*
 * Abstract plugin for Ameba login. Because it implements AmebaAuthInterface, Base uses any
 * registered subclass as the settings' Ameba login source.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.plugin.AmebaAuthInterface;

public abstract class AmebaAuth extends Plugin implements AmebaAuthInterface {

}
