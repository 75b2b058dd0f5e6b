/*
 * Checked exception with only the implicit constructor, so its message is null.
 */
package ai.branefen.bellevo;

public final class UploadStopped extends Exception {
}
