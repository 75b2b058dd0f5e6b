/*
 * Builds and checks quick start and stop recording requests. receive creates a stop request for
 * the current recording when the status is recording or paused, and a start request with a fresh
 * recording id otherwise. isWithinWindow later verifies a request's ids, action and timing.
 */
package ai.branefen.bellevo;

import java.util.regex.Pattern;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public final class RecordingShortcutPolicy {
    /**
     * Only lowercase hex passes, and matches() needs the whole string, so an uppercase UUID fails.
     */
    public static final Pattern idPattern = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    // Both the request and its consumption must fall within 30 seconds.
    public static final boolean isWithinWindow(Request request, long now, long createdAt, long consumedAt) {
        // request.createdAt must be positive and now must be 0 to 29,999 ms after it. For example,
        // a request created at 1000 passes at now 30999 and fails at 31000. The separate createdAt
        // and consumedAt pair follows the same bound.
        if (isIdValid(request.requestId) && isIdValid(request.recordingId) && SetsKt.setOf(new String[]{"start", "stop"}).contains(request.action) && request.createdAt > 0 && now >= request.createdAt && now - request.createdAt < 30000 && createdAt >= 0 && consumedAt >= createdAt && consumedAt - createdAt < 30000) {
            return true;
        }
        return false;
    }

    public static final boolean isIdValid(String str) {
        Pattern regex = idPattern;
        regex.getClass();
        Pattern compile = regex;
        return compile.matcher(str).matches();
    }

    /**
     * A createdAt of 0 or less gives null. An active status needs a valid id or null is returned.
     * Any other status, null included, ignores id and starts a new recording with a generated id.
     */
    public static final Request receive(String status, String id, long createdAt) {
        if (createdAt > 0) {
            boolean active = SetsKt.setOf(new String[]{"recording", "paused"}).contains(status);
            if (!active || id != null && isIdValid(id)) {
                RandomRequestId generator = RandomRequestId.INSTANCE;
                String requestId = generator.invoke();
                String action = active ? "stop" : "start";
                String recordingId = active ? id : generator.invoke();
                Request request = new Request(requestId, action, recordingId, createdAt);
                // The generated ids are checked again, so generator output that fails the pattern
                // yields null.
                if (isIdValid(requestId) && isIdValid(recordingId)) {
                    return request;
                }
            }
        }
        return null;
    }

    public static final class Request {
        public final String action;
        public final long createdAt;
        public final String recordingId;
        public final String requestId;

        public Request(String str, String str2, String str3, long j) {
            this.requestId = str;
            this.action = str2;
            this.recordingId = str3;
            this.createdAt = j;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Request)) {
                return false;
            }
            Request request = (Request) obj;
            if (!Intrinsics.areEqual(this.requestId, request.requestId) || !Intrinsics.areEqual(this.action, request.action) || !Intrinsics.areEqual(this.recordingId, request.recordingId) || this.createdAt != request.createdAt) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // Combines all four fields that equals compares, and expects the three strings to be
            // non-null.
            int hashCode = this.requestId.hashCode() * 31;
            int actionHash = (this.action.hashCode() + hashCode) * 31;
            int recordingHash = (this.recordingId.hashCode() + actionHash) * 31;
            return Long.hashCode(this.createdAt) + recordingHash;
        }

        @Override
        public final String toString() {
            String str = this.requestId;
            String str2 = this.action;
            String str3 = this.recordingId;
            long j = this.createdAt;
            StringBuilder sb = new StringBuilder("Request(requestId=");
            sb.append(str);
            sb.append(", action=");
            sb.append(str2);
            sb.append(", recordingId=");
            sb.append(str3);
            sb.append(", createdAt=");
            sb.append(j);
            sb.append(")");
            return sb.toString();
        }
    }
}
