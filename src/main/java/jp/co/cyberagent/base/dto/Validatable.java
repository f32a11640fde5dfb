/*
 * Single-method contract letting each DTO report whether its contents pass its own check.
 */
package jp.co.cyberagent.base.dto;

public interface Validatable {
    boolean isValid();
}
