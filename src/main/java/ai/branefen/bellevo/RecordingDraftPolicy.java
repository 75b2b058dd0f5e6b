/*
 * Tells whether two draft strings match, treating any excluded pair as different.
 */
package ai.branefen.bellevo;

public final class RecordingDraftPolicy {

    public static boolean isSameDraft(String str, String str2, boolean excluded) {
        // A null str throws NullPointerException, while a null str2 just yields false.
        return str.equals(str2) && !excluded;
    }
}
