/*
 * Mints a random capability token kept in private preferences, puts it in an intent that opens
 * MainActivity with a toggle action, and checks that token when such an intent arrives before it
 * saves a pending request. The pending request is stored as JSON together with the
 * elapsed-realtime clock at save time, and getPendingRequest drops it once RecordingShortcutPolicy
 * says it is outside its window. acknowledge clears the pending entry, records its id as the last
 * acknowledged one, and then asks the quick settings tile to refresh. The two multi-key writes,
 * creating and acknowledging a request, try to restore the previous values if their commit fails.
 */
package ai.branefen.bellevo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.service.quicksettings.TileService;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/** Capability-guarded recording toggle shortcut and its persisted pending request. */
public final class NativeRecordingShortcuts {
    /**
     * Shared instance; its synchronized methods serialize access to the shortcut preferences.
     */
    public static final NativeRecordingShortcuts INSTANCE = new NativeRecordingShortcuts();

    public static SharedPreferences getPreferences(Context context) {
        // All shortcut state (capability, pending, pendingElapsed, lastAcknowledged) lives in one
        // private file opened through the application context, so an activity and a service see
        // the same data.
        SharedPreferences value = context.getApplicationContext().getSharedPreferences("bellevo_recording_shortcuts_v1", Context.MODE_PRIVATE);
        return value;
    }

    /**
     * Returns the stored token only when it is exactly 43 URL-safe Base64 characters, the unpadded
     * encoding length of 32 bytes (32 × 4 / 3 rounded up gives 43). A stored but malformed value
     * yields null and is never replaced. With create false, a missing token also yields null; in
     * this class only createToggleIntent passes true.
     */
    public static String getOrCreateCapability(Context context, boolean create) {
        SharedPreferences preferences = getPreferences(context);
        String existing = preferences.getString("capability", null);
        Pattern pattern = Pattern.compile("^[A-Za-z0-9_-]{43}$");
        if (existing != null && pattern.matcher(existing).matches()) return existing;
        if (existing != null || !create) return null;
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Zeroes the raw random bytes after encoding, so only the token string holds the value.
        Arrays.fill(bytes, (byte) 0);
        // commit is synchronous, so a failed disk write shows up here; the follow-up remove tries
        // to leave no token behind, so the caller never hands out a token that was not stored.
        boolean saved = preferences.edit().putString("capability", token).commit();
        if (!saved) {
            preferences.edit().remove("capability").commit();
            return null;
        }
        return token;
    }

    /**
     * Rejects suspect stored data with null rather than an exception: text over 1024 characters,
     * an object without exactly four keys, non-string requestId, action or recordingId, or a
     * createdAt that is not integral. Malformed JSON still throws JSONException.
     */
    public static RecordingShortcutPolicy.Request readPendingRequest(SharedPreferences preferences) throws JSONException {
        String pending = preferences.getString("pending", null);
        if (pending == null || pending.length() > 1024) return null;
        JSONObject value = new JSONObject(pending);
        if (value.length() != 4) return null;
        Iterable<String> fields = CollectionsKt.listOf(new String[] { "requestId", "action", "recordingId" });
        Iterator iterator = fields.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (!(value.opt(key) instanceof String)) return null;
        }
        Object createdAt = value.opt("createdAt");
        // org.json gives a whole number as Integer or Long, so a fractional or quoted createdAt is
        // rejected.
        if (!(createdAt instanceof Long || createdAt instanceof Integer)) return null;
        String requestId = value.getString("requestId");
        String action = value.getString("action");
        String recordingId = value.getString("recordingId");
        return new RecordingShortcutPolicy.Request(requestId, action, recordingId, ((Number) createdAt).longValue());
    }

    public static JSONObject requestToJson(RecordingShortcutPolicy.Request value) throws JSONException {
        JSONObject result = new JSONObject().put("requestId", value.requestId).put("action", value.action).put("recordingId", value.recordingId).put("createdAt", value.createdAt);
        return result;
    }

    /**
     * Returns the stored request as JSON only while RecordingShortcutPolicy.isWithinWindow accepts
     * it, given the wall-clock createdAt and the saved elapsed-realtime value (-1 when that key is
     * missing). Otherwise, including when readPendingRequest returns null, both pending keys are
     * removed and null is returned. An exception while reading returns null without clearing
     * anything.
     */
    public final synchronized JSONObject getPendingRequest(Context context) {
        try {
            SharedPreferences preferences = getPreferences(context);
            RecordingShortcutPolicy.Request request = readPendingRequest(preferences);
            if (request != null && RecordingShortcutPolicy.isWithinWindow(request, System.currentTimeMillis(), preferences.getLong("pendingElapsed", -1L), SystemClock.elapsedRealtime())) return requestToJson(request);
            preferences.edit().remove("pending").remove("pendingElapsed").commit();
        } catch (Exception exception) {
            return null;
        }
        return null;
    }

    /**
     * The flags bring an existing MainActivity to the top of its task instead of stacking a new
     * one. Returns null when no capability can be stored, so no intent is built with a token that
     * would fail verification.
     */
    public final synchronized Intent createToggleIntent(Context context) {
        try {
            String capability = getOrCreateCapability(context, true);
            if (capability == null) return null;
            return new Intent(context, MainActivity.class).setAction("ai.branefen.bellevo.action.TOGGLE_RECORDING").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("ai.branefen.bellevo.recordingShortcutCapability", capability);
        } catch (Exception exception) {
            return null;
        }
    }

    public final synchronized void handleToggleIntent(MainActivity context, Intent intent) {
        try {
            if (!Intrinsics.areEqual(intent == null ? null : intent.getAction(), "ai.branefen.bellevo.action.TOGGLE_RECORDING")) return;
            // A relaunch from recents redelivers the original intent with its extra, so such
            // launches must not toggle a second time.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
            String expected = getOrCreateCapability(context, false);
            String provided = intent.getStringExtra("ai.branefen.bellevo.recordingShortcutCapability");
            // The length check rejects mismatched lengths before the byte comparison. With create
            // false no token is minted here, so a toggle arriving before any intent was built is
            // ignored.
            if (expected == null || provided == null || provided.length() != expected.length()) return;
            Charset charset = StandardCharsets.US_ASCII;
            byte[] bytes = expected.getBytes(charset);
            byte[] bytes2 = provided.getBytes(charset);
            // Constant-time comparison of the stored and supplied capability
            if (!MessageDigest.isEqual(bytes, bytes2)) return;
            // Stripping the extra and the action means a later pass over the same Intent object
            // stops at the first check.
            intent.removeExtra("ai.branefen.bellevo.recordingShortcutCapability");
            intent.setAction(null);
            // Only one request may be pending; while a live one exists, the new toggle is dropped
            // rather than replacing it.
            if (getPendingRequest(context) != null) return;
            NativeRecordingService service = NativeRecordingService.instance;
            JSONObject snapshot = service == null ? null : service.getStatus();
            // With no running service the status and recording id are null; receive may then
            // return null.
            RecordingShortcutPolicy.Request request = RecordingShortcutPolicy.receive(snapshot == null ? null : snapshot.optString("status"), snapshot == null ? null : snapshot.optString("recordingId"), System.currentTimeMillis());
            if (request == null) return;
            SharedPreferences preferences = getPreferences(context);
            // The previous values are captured so that a failed commit can restore them, or remove
            // both keys when nothing was pending. pending and pendingElapsed go in one commit, so
            // the window check always sees a matching pair.
            String previousPending = preferences.getString("pending", null);
            long previousElapsed = preferences.getLong("pendingElapsed", -1L);
            boolean saved = preferences.edit().putString("pending", requestToJson(request).toString()).putLong("pendingElapsed", SystemClock.elapsedRealtime()).commit();
            if (!saved) {
                SharedPreferences.Editor rollback = preferences.edit();
                if (previousPending == null) rollback.remove("pending").remove("pendingElapsed");
                else rollback.putString("pending", previousPending).putLong("pendingElapsed", previousElapsed);
                rollback.commit();
            }
        } catch (Exception exception) {}
    }

    /**
     * An expired request is cleared as a side effect of getPendingRequest and then counts as no
     * match.
     */
    public final synchronized boolean isPendingStart(Context context, String requestId, String recordingId) {
        JSONObject pending = getPendingRequest(context);
        return pending != null && Intrinsics.areEqual(pending.optString("requestId"), requestId) && Intrinsics.areEqual(pending.optString("action"), "start") && Intrinsics.areEqual(pending.optString("recordingId"), recordingId);
    }

    /**
     * An invalid id acknowledges nothing. A matching pending request (read without the window
     * check, so an expired but uncleared one also matches) is removed, and its id is saved as
     * lastAcknowledged in one commit. A non-matching id still reports true when it equals
     * lastAcknowledged, so repeating an acknowledgement gives the same answer. Any exception
     * leaves acknowledged false.
     */
    public final synchronized JSONObject acknowledge(Context context, String requestId) throws JSONException {
        boolean acknowledged = false;
        try {
            if (RecordingShortcutPolicy.isIdValid(requestId)) {
                SharedPreferences preferences = getPreferences(context);
                RecordingShortcutPolicy.Request pending = readPendingRequest(preferences);
                if (Intrinsics.areEqual(pending == null ? null : pending.requestId, requestId)) {
                    String previousPending = preferences.getString("pending", null);
                    long previousElapsed = preferences.getLong("pendingElapsed", -1L);
                    String previousAck = preferences.getString("lastAcknowledged", null);
                    acknowledged = preferences.edit().remove("pending").remove("pendingElapsed").putString("lastAcknowledged", requestId).commit();
                    if (!acknowledged) {
                        SharedPreferences.Editor rollback = preferences.edit().putString("pending", previousPending).putLong("pendingElapsed", previousElapsed);
                        if (previousAck == null) rollback.remove("lastAcknowledged");
                        else rollback.putString("lastAcknowledged", previousAck);
                        rollback.commit();
                    }
                } else {
                    acknowledged = Intrinsics.areEqual(preferences.getString("lastAcknowledged", null), requestId);
                }
            }
        } catch (Exception exception) {}
        // The tile refresh runs only after a successful acknowledgement, and a failure there does
        // not change the result.
        if (acknowledged) {
            try {
                TileService.requestListeningState(context, new ComponentName(context, RecordingTileService.class));
            } catch (Exception exception) {}
        }
        JSONObject result = new JSONObject().put("acknowledged", acknowledged);
        return result;
    }
}
