/*
 * Tests the toggle-recording shortcut. A toggle intent that reaches MainActivity leaves one
 * pending request. The page reads that request with peekRecordingShortcut, consumes it by passing
 * its requestId to startRecording, and clears it with ackRecordingShortcut. The tests also check
 * that a forged capability raises no request and that a toggle during a recording asks to stop it.
 * A second toggle leaves the first request pending. The published dynamic shortcut and the quick
 * settings tile follow the recording state.
 */
package ai.branefen.bellevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.service.quicksettings.Tile;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickRecordingTest {
    /**
     * The intent action shared by the shortcut, the tile and the toggle intents these tests
     * compare against.
     */
    static final String TOGGLE = "ai.branefen.bellevo.action.TOGGLE_RECORDING";
    /**
     * The extra key under which a toggle intent carries its capability value.
     */
    static final String CAPABILITY = "ai.branefen.bellevo.recordingShortcutCapability";

    /**
     * Builds the toggle intent through the app's own shortcut code, so the tests launch exactly
     * what the shortcut would.
     */
    static Intent toggle() {
        return NativeRecordingShortcuts.INSTANCE.createToggleIntent(RuntimeEnvironment.getApplication());
    }

    @Test
    public void toggleLaunchLeavesStartThatRecordingAndAckConsume() throws Exception {
        Host host = new Host(toggle(), List.of());
        // Once launched, the activity's intent no longer shows the capability extra, yet the
        // request it raised is pending.
        assertFalse(host.activity.getIntent().hasExtra(CAPABILITY));
        // A peek reads the pending request without consuming it: an action, a requestId and the
        // recordingId the page should start under.
        JSONObject pending = host.send("peekRecordingShortcut", "{}").json();
        assertEquals("start", pending.getString("action"));
        String requestId = pending.getString("requestId"), recordingId = pending.getString("recordingId");
        // Passing shortcutRequestId ties the start to the pending request, and the recording runs
        // under the recordingId that request proposed.
        JSONObject started = host.send("startRecording", new JSONObject().put("recordingId", recordingId)
                .put("shortcutRequestId", requestId)).json();
        assertEquals("recording", started.getString("status"));
        assertEquals(recordingId, started.getString("recordingId"));
        JSONObject ack = new JSONObject().put("requestId", requestId);
        // Acknowledging the same requestId twice answers true both times, and afterwards a peek
        // shows no request.
        assertTrue(host.send("ackRecordingShortcut", ack).json().getBoolean("acknowledged"));
        assertTrue(host.send("ackRecordingShortcut", ack).json().getBoolean("acknowledged"));
        assertFalse(host.send("peekRecordingShortcut", "{}").json().has("requestId"));
    }

    @Test
    public void onlyTheStoredCapabilityAndLiveRequestCount() throws Exception {
        // A capability of 43 'A' characters that differs from the stored value, so this launch
        // must raise no request.
        Intent forged = toggle().putExtra(CAPABILITY, "A".repeat(43));
        Host host = new Host(forged, List.of());
        assertFalse(host.send("peekRecordingShortcut", "{}").json().has("requestId"));
        String recordingId = UUID.randomUUID().toString();
        // A shortcutRequestId with no live request makes startRecording fail with
        // recording_shortcut_expired instead of starting.
        assertEquals("recording_shortcut_expired", host.send("startRecording", new JSONObject()
                .put("recordingId", recordingId).put("shortcutRequestId", UUID.randomUUID().toString())).error);
        // An unknown requestId is answered with acknowledged false rather than an error.
        assertFalse(host.send("ackRecordingShortcut", new JSONObject().put("requestId", UUID.randomUUID().toString()))
                .json().getBoolean("acknowledged"));
        // While recording, the toggle asks to stop the running recording.
        host.send("startRecording", new JSONObject().put("recordingId", recordingId)).json();
        // newIntent hands the toggle to the running activity, as a repeated launch while the
        // recording runs.
        host.controller.newIntent(toggle());
        JSONObject stop = host.send("peekRecordingShortcut", "{}").json();
        assertEquals("stop", stop.getString("action"));
        assertEquals(recordingId, stop.getString("recordingId"));
        // One request at a time: a second toggle leaves the first one pending.
        host.controller.newIntent(toggle());
        // The peeked requestId is still that of the first toggle, so the second toggle replaced
        // nothing.
        assertEquals(stop.getString("requestId"), host.send("peekRecordingShortcut", "{}").json().getString("requestId"));
    }

    @Test
    public void publishesShortcutAndTileFollowsTheRecording() throws Exception {
        Host host = new Host();
        List<ShortcutInfo> shortcuts = host.app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        ShortcutInfo shortcut = shortcuts.get(0);
        assertEquals("快捷录音", shortcut.getShortLabel().toString());
        assertEquals(0x7f0700af, shortcut.getIcon().getResId());
        assertEquals(TOGGLE, shortcut.getIntent().getAction());
        // The shortcut's intent carries the same capability value that getOrCreateCapability reads
        // back from the app.
        assertEquals(NativeRecordingShortcuts.getOrCreateCapability(host.app, false), shortcut.getIntent().getStringExtra(CAPABILITY));

        RecordingTileService tile = Robolectric.buildService(RecordingTileService.class).create().get();
        // Each onStartListening refreshes the tile from the current recording state; with nothing
        // running it is inactive and shows the shortcut's label and icon.
        tile.onStartListening();
        assertTile(tile.getQsTile(), Tile.STATE_INACTIVE, "快捷录音", 0x7f0700af);
        host.send("startRecording", new JSONObject().put("recordingId", UUID.randomUUID().toString())).json();
        tile.onStartListening();
        // After a start, the next refresh shows the active state with a different label and icon.
        assertTile(tile.getQsTile(), Tile.STATE_ACTIVE, "停止录音", 0x7f0700b0);
    }

    /**
     * Checks a tile's state, label text and icon resource id together.
     */
    static void assertTile(Tile tile, int state, String label, int icon) {
        assertEquals(state, tile.getState());
        assertEquals(label, tile.getLabel().toString());
        assertEquals(icon, tile.getIcon().getResId());
    }

    @Test
    public void tileClickOpensMainActivityWithToggle() throws Exception {
        Host host = new Host();
        RecordingTileService tile = Robolectric.buildService(RecordingTileService.class).create().get();
        // Robolectric leaves the PendingIntent form unshadowed: the system side (IQSService) records it.
        PendingIntent[] opened = new PendingIntent[1];
        // IQSService is loaded by name. The proxy stores the second argument of startActivity, the
        // PendingIntent, and returns null for every call.
        Class<?> qs = Class.forName("android.service.quicksettings.IQSService");
        Object service = Proxy.newProxyInstance(qs.getClassLoader(), new Class<?>[] {qs}, (proxy, method, args) -> {
            if (method.getName().equals("startActivity")) opened[0] = (PendingIntent) args[1];
            return null;
        });
        // TileService keeps its system link in the private field mService; setting it routes
        // onClick's startActivity call to the proxy.
        Field field = android.service.quicksettings.TileService.class.getDeclaredField("mService");
        field.setAccessible(true);
        field.set(tile, service);
        tile.onClick();
        // Firing the captured PendingIntent starts the activity it wraps, which the shadow
        // activity then records.
        opened[0].send();
        // Robolectric queues the opened activity with the ones started for a result (code -1).
        Intent started = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(TOGGLE, started.getAction());
        // Handing the started intent to the activity must raise a start request, just as a
        // shortcut launch does.
        host.controller.newIntent(started);
        assertEquals("start", host.send("peekRecordingShortcut", "{}").json().getString("action"));
    }
}
