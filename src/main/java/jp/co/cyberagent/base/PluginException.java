/*
 * Unchecked error with a fixed message pointing to Base.with().plugin().
 */
package jp.co.cyberagent.base;

public class PluginException extends RuntimeException {
  PluginException() {
    super("plugin is unavailable. use Base.with().plugin().");
  }
}
