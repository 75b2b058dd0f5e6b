package ai.branefen.bellevo;

public final class RecordingDraftPolicy {

    /**
     * True only for equal strings on a draft that is not excluded. recordingId must not be null.
     */
    public static boolean isSameDraft(String recordingId, String draftRecordingId, boolean excluded) {
        return recordingId.equals(draftRecordingId) && !excluded;
    }
}
