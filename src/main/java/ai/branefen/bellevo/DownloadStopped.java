/*
 * Checked exception with no message, cause or fields, identified only by its type.
 */
package ai.branefen.bellevo;

public final class DownloadStopped extends Exception {}
