/*
 * Tests folder sources of recordings. host.pick decides what the tree picker answers, and commands
 * add, list, scan, import and remove sources. The fixture tree "music" holds three audio files,
 * one of them in a subfolder, plus notes.txt. A scan lists only the three audio files, each with
 * its byte length and SHA-256. An import copies an item's bytes into a blob in host.store, and
 * only while the file still matches its scanned item. Further tests cover pick rules, such as
 * cancelling, an unsupported kind, the limit of 20 and the persisted read grant. They also cover
 * scan rules: recent and empty files, folder depth, and reuse of items.
 */
package ai.branefen.bellevo;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Folder sources of recordings, added through the tree picker, scanned, imported, removed. */
@RunWith(RobolectricTestRunner.class)
public class RecordingSourceTest {
    /**
     * One hour in milliseconds, used to age fixture files past the recent-change window.
     */
    static final long HOUR = 3600000L;
    Host host;
    /**
     * The root of the fixture tree, under the app's files directory, rebuilt for every test by
     * start.
     */
    File tree;

    @Before
    public void start() throws Exception {
        host = new Host();
        tree = new File(host.app.getFilesDir(), "music");
        write("a.mp3", 5000);
        write("b.m4a", 3000);
        // A non-audio file, so the scans below show it is left out of the items without counting
        // as skipped.
        write("notes.txt", 100);
        write("sub/c.wav", 2000);
    }

    /** A file of the tree, last changed an hour ago (a scan skips files changed in the last 30 s). */
    File write(String path, int length) throws Exception {
        File file = new File(tree, path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[length];
        // Each byte depends on its index and the path's length, so files of different names differ
        // in content; for "a.mp3" (length 5) byte i is 7i+5.
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 7 + path.length());
        Files.write(file.toPath(), bytes);
        // Aging the file by an hour keeps the 30 s rule from skipping it in a scan.
        file.setLastModified(System.currentTimeMillis() - HOUR);
        return file;
    }

    static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex of the SHA-256 of the whole file, two digits per byte, in the form the
        // scan reports.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    JSONObject add(File folder) {
        // Whatever host.pick holds is what the picker returns; null stands for a cancelled pick.
        host.pick = folder;
        return host.send("addRecordingSource", "{\"kind\":\"folder\"}").json();
    }

    Host.Answer call(String command, String sourceId, String itemId) throws Exception {
        // With itemId null, JSONObject.put removes the key, so scan calls send only sourceId.
        return host.send(command, new JSONObject().put("sourceId", sourceId).put("itemId", itemId));
    }

    Map<String, JSONObject> scan(String sourceId) throws Exception {
        return items(call("scanRecordingSource", sourceId, null).json());
    }

    /** A scan's items by name. */
    static Map<String, JSONObject> items(JSONObject answer) throws Exception {
        JSONArray items = answer.getJSONArray("items");
        Map<String, JSONObject> byName = new HashMap<>();
        // Items are keyed by file name, not path, so sub/c.wav is found as "c.wav".
        for (int i = 0; i < items.length(); i++) byName.put(items.getJSONObject(i).getString("name"), items.getJSONObject(i));
        return byName;
    }

    List<?> sources() {
        // recordingSources answers a list of maps, not a JSON object.
        return (List<?>) host.send("recordingSources", "{}").value;
    }

    @Test
    public void addsSource() throws Exception {
        JSONObject source = add(tree);
        assertEquals("music", source.getString("name"));
        assertEquals("folder", source.getString("kind"));
        // Adding a source persists a URI permission for the tree URI that host.documents derives
        // from the folder.
        assertEquals(host.documents.tree(tree), host.app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void listsSources() throws Exception {
        String id = add(tree).getString("sourceId");
        List<?> listed = sources();
        assertEquals(1, listed.size());
        assertEquals(id, ((Map<?, ?>) listed.get(0)).get("sourceId"));
        assertEquals("music", ((Map<?, ?>) listed.get(0)).get("name"));
    }

    @Test
    public void scansSource() throws Exception {
        JSONObject answer = call("scanRecordingSource", add(tree).getString("sourceId"), null).json();
        // For the fixture, nothing is skipped and the scan is not truncated.
        assertEquals(0, answer.getInt("skipped"));
        assertFalse(answer.getBoolean("truncated"));
        Map<String, JSONObject> items = items(answer);
        assertEquals(3, items.size());
        for (String path : new String[] {"a.mp3", "b.m4a", "sub/c.wav"}) {
            File file = new File(tree, path);
            assertEquals(sha256(file), items.get(file.getName()).getString("sha256"));
            assertEquals(file.length(), items.get(file.getName()).getLong("byteLength"));
        }
    }

    @Test
    public void importsItem() throws Exception {
        String id = add(tree).getString("sourceId");
        JSONObject imported = call("importRecordingSource", id, scan(id).get("c.wav").getString("itemId")).json();
        assertEquals("c.wav", imported.getString("name"));
        // The imported blob, located through the returned handle, holds exactly the source file's
        // bytes.
        assertArrayEquals(Files.readAllBytes(new File(tree, "sub/c.wav").toPath()),
                Files.readAllBytes(NativeMediaFiles.blobFile(host.store, imported.getString("handle")).toPath()));
    }

    @Test
    public void changedItemIsRejected() throws Exception {
        String id = add(tree).getString("sourceId");
        String itemId = scan(id).get("a.mp3").getString("itemId");
        // Appending 10 bytes after the scan changes the file, so the import is refused and leaves
        // no .bin blob behind.
        Files.write(new File(tree, "a.mp3").toPath(), new byte[10], StandardOpenOption.APPEND);
        assertEquals("recording_source_changed", call("importRecordingSource", id, itemId).error);
        assertEquals(0, host.store.listFiles((dir, name) -> name.endsWith(".bin")).length);
    }

    @Test
    public void removesSource() throws Exception {
        String id = add(tree).getString("sourceId");
        scan(id);
        // Removal also drops the persisted grant and every store file whose name starts with the
        // source id, including what the scan stored.
        assertTrue(call("removeRecordingSource", id, null).json().getBoolean("removed"));
        assertEquals(0, sources().size());
        assertEquals(0, host.app.getContentResolver().getPersistedUriPermissions().size());
        assertEquals(0, host.store.listFiles((dir, name) -> name.startsWith(id)).length);
    }

    @Test
    public void pickRules() throws Exception {
        // Cancelled pick: empty answer, nothing stored. Unsupported kind: rejected.
        assertEquals(0, add(null).length());
        // A kind other than "folder" is refused with recording_source_kind_unsupported.
        assertEquals("recording_source_kind_unsupported", host.send("addRecordingSource", "{\"kind\":\"file\"}").error);
        // Picking a stored tree again answers the stored source, also at the limit of 20.
        JSONObject source = add(tree);
        // Nineteen more sources are written straight into the store as tree files, so with the
        // picked one there are 20.
        for (int i = 1; i < 20; i++) {
            String id = UUID.randomUUID().toString();
            NativeMediaFiles.writeJsonAtomically(NativeRecordingSources.getSourceTreeFile(host.store, id), new JSONObject()
                    .put("sourceId", id).put("kind", "folder").put("name", "n" + i).put("createdAt", i).put("treeUri", "content://x/tree/" + i));
        }
        // Picking a tree that is already stored answers the stored source unchanged, even at the
        // limit.
        assertEquals(source.toString(), add(tree).toString());
        File other = new File(host.app.getFilesDir(), "other");
        other.mkdirs();
        host.pick = other;
        // A new tree at 20 sources is refused, and the count stays 20.
        assertEquals("recording_source_limit", host.send("addRecordingSource", "{\"kind\":\"folder\"}").error);
        assertEquals(20, sources().size());
        // Without the persisted grant the source is neither scanned nor imported.
        String id = source.getString("sourceId");
        String itemId = scan(id).get("a.mp3").getString("itemId");
        // Releasing the read grant on the tree URI makes scan and import fail with
        // recording_source_permission_required.
        host.app.getContentResolver().releasePersistableUriPermission(host.documents.tree(tree), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("recording_source_permission_required", call("scanRecordingSource", id, null).error);
        assertEquals("recording_source_permission_required", call("importRecordingSource", id, itemId).error);
    }

    @Test
    public void scanRules() throws Exception {
        String id = add(tree).getString("sourceId");
        Map<String, JSONObject> first = scan(id);
        // Files changed within 30 s and empty files are skipped; folders deeper than 8 levels are
        // not listed and mark the scan truncated.
        new File(tree, "a.mp3").setLastModified(System.currentTimeMillis());
        // An empty file, which the scan must skip.
        write("empty.ogg", 0);
        StringBuilder deep = new StringBuilder();
        // Builds a chain d1/…/d9 with one file at each level; l8.flac is still listed, but l9.flac
        // lies too deep and marks the scan truncated.
        for (int level = 1; level <= 9; level++) {
            deep.append("d").append(level).append('/');
            write(deep + "l" + level + ".flac", 10);
        }
        // b.m4a is rewritten with 3001 bytes and aged again, so it is eligible but differs from
        // its first scan.
        write("b.m4a", 3001);
        JSONObject answer = call("scanRecordingSource", id, null).json();
        assertTrue(answer.getBoolean("truncated"));
        assertEquals(3, answer.getInt("skipped"));
        // a.mp3 now falls in the 30 s window and is dropped from the index, so its first-scan
        // itemId can no longer be imported.
        Map<String, JSONObject> second = items(answer);
        assertFalse(second.containsKey("a.mp3"));
        assertFalse(second.containsKey("empty.ogg"));
        assertTrue(second.containsKey("l8.flac"));
        assertFalse(second.containsKey("l9.flac"));
        // An unchanged file keeps its item; a changed one is hashed again under a new item.
        assertEquals(first.get("c.wav").toString(), second.get("c.wav").toString());
        // c.wav's item came back identical, while b.m4a's change gives it a new itemId and a fresh
        // hash.
        assertNotEquals(first.get("b.m4a").getString("itemId"), second.get("b.m4a").getString("itemId"));
        assertEquals(sha256(new File(tree, "b.m4a")), second.get("b.m4a").getString("sha256"));
        // Items dropped from the index can no longer be imported.
        assertEquals("recording_source_item_not_found", call("importRecordingSource", id, first.get("a.mp3").getString("itemId")).error);
    }
}
