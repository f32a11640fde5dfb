/*
 * Carries an API error with an optional detail string beside the status, message and domain id
 * kept by ApiException.
 */
package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import jp.co.cyberagent.base.api.ApiException;

public class ParrotException extends ApiException {
  private final String mDetail;

  public ParrotException(@NonNull ApiException e) {
    // Copies status, code as the message, and domain id from another ApiException; detail stays
    // null and e is not kept as the cause.
    this(e.getStatus(), e.getCode(), null, e.getDomainId());
  }

  public ParrotException(int status, @NonNull String message, @NonNull String domainId) {
    this(status, message, null, domainId);
  }

  public ParrotException(int status, @NonNull String message, String detail,
                         @NonNull String domainId) {
    super(status, message, domainId);
    mDetail = detail;
  }

  /**
   * Same as the detail constructor but also keeps cause for stack traces.
   */
  public ParrotException(int status, @NonNull String message, String detail,
                         @NonNull String domainId, @NonNull Throwable cause) {
    super(status, message, domainId, cause);
    mDetail = detail;
  }

  public String getDetail() {
    return mDetail;
  }
}
