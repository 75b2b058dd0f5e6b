/*
 * Exception describing a failed upload by its code, whether it may be retried, and a retry delay
 * that may be null.
 */
package ai.branefen.bellevo;

public final class UploadFailure extends Exception {
  public final boolean retryable;
  public final String code;
  public final Long retryDelay;

  public UploadFailure(
      String code,
      boolean retryable,
      Long retryDelay) {
    super(code);
    this.code = code;
    this.retryable = retryable;
    this.retryDelay = retryDelay;
  }
}
