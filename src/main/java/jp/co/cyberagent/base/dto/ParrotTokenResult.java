/*
 * Wraps one validity flag, set by the constructor but left publicly mutable.
 */
package jp.co.cyberagent.base.dto;

public class ParrotTokenResult extends Loggable {
    public boolean isValid;

    public ParrotTokenResult(boolean isValid) {
        this.isValid = isValid;
    }
}
