/*
 * Declares a final class with no fields or methods.
 */
package ai.branefen.bellevo;

public final class RecordingSourcePolicy {
}
