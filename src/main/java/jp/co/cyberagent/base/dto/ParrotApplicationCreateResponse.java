/*
 * Adds nothing to ParrotUserTokenValidatable; all of its fields and checks are inherited.
 */
package jp.co.cyberagent.base.dto;

public class ParrotApplicationCreateResponse extends ParrotUserTokenValidatable {
}
