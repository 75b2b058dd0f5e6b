/*
 * Checked exception that carries a failure code, which also serves as its message, plus a
 * retryable flag set by the thrower.
 */
package ai.branefen.bellevo;

public final class DownloadFailure extends Exception {
  public final String code;
  public final boolean retryable;

  public DownloadFailure(String code, boolean retryable) {
    super(code);
    this.code = code;
    this.retryable = retryable;
  }
}
