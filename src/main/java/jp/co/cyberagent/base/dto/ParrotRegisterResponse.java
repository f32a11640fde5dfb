/*
 * Counts as valid only when device is non-null and reports itself valid.
 */
package jp.co.cyberagent.base.dto;

public class ParrotRegisterResponse extends Loggable implements Validatable {
    public ParrotDevice device;

    @Override
    public boolean isValid() {
        return null != device && device.isValid();
    }
}
