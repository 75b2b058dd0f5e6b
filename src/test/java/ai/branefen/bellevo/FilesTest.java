/*
 * Each test builds a Host and sets its pick field to the file or folder that pickers and document
 * creators should answer with, or to null to cancel them. It then sends plugin commands through
 * host.send. Results are checked against the store directly: stored() writes a download the way
 * the core would, and blob and meta read a handle's bytes and metadata back. Share tests launch
 * MainActivity with SEND intents whose streams are document URIs under HostDocuments.AUTHORITY.
 * Gallery saves are checked through Robolectric's shadow content resolver.
 */
package ai.branefen.bellevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Files in and out: pick and import, export, save image, the share inbox, folder transfer. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * These bytes serve as the image body: saveImage accepts them under image/png, and the copy in
     * the gallery must read back byte for byte.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    static File file(String name, byte[] bytes) throws Exception {
        // A new temp folder for each call lets several files share a name without clashing.
        File file = new File(Files.createTempDirectory("files").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The core's part: an owned stored download; no bytes makes the empty, incomplete zip placeholder. */
    static String stored(Host host, byte[] bytes, String name, String mime) throws Exception {
        // The handle is a random UUID in lower case; the folder test upper-cases one to get
        // invalid_file_handle.
        String handle = UUID.randomUUID().toString();
        // A null body gives an empty blob and complete false in the metadata. That is the
        // placeholder pickFolder fills and exportFile refuses.
        Files.write(NativeMediaFiles.blobFile(host.store, handle).toPath(), bytes == null ? new byte[0] : bytes);
        NativeMediaFiles.writeJsonAtomically(NativeMediaFiles.jsonFile(host.store, handle),
                NativeMediaFiles.createMetadata(host.store, handle, name, mime, bytes != null).put("cachePurpose", "download")
                        .put("cacheCreatedAt", System.currentTimeMillis()).put("cacheSessionId", UUID.randomUUID().toString()));
        return handle;
    }

    static byte[] blob(Host host, String handle) throws Exception {
        return Files.readAllBytes(NativeMediaFiles.blobFile(host.store, handle).toPath());
    }

    static String meta(Host host, String handle) throws Exception {
        // Returns the stored metadata as text, so tests can compare it exactly with an answer's
        // JSON string.
        return NativeMediaFiles.readJson(NativeMediaFiles.jsonFile(host.store, handle)).toString();
    }

    static Intent launch(String action) {
        return new Intent(action).setType("*/*").setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static Uri document(File file) {
        // The document id is the file's path under the host documents authority.
        return DocumentsContract.buildDocumentUri(HostDocuments.AUTHORITY, file.getPath());
    }

    static JSONObject args(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        // Pairs alternate key and value. Keys must be Strings, and an odd count throws on the
        // missing value.
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return json;
    }

    @Test
    public void pickFileImportsThePickedDocumentIntoTheStore() throws Exception {
        Host host = new Host();
        host.pick = file("notes.txt", "picked bytes".getBytes());
        JSONObject meta = host.send("pickFile", "{}").json();
        String handle = meta.getString("handle");
        // The answer is the new handle's metadata, and 12 is the length of "picked bytes"; the
        // store holds the same JSON.
        assertEquals("notes.txt text/plain 12 true true", meta.getString("name") + " " + meta.getString("mime") + " "
                + meta.getLong("byteLength") + " " + meta.getBoolean("complete") + " " + meta.getBoolean("owned"));
        assertEquals(meta.toString(), meta(host, handle));
        assertArrayEquals("picked bytes".getBytes(), blob(host, handle));
    }

    @Test
    public void exportFileCopiesTheStoredBytesIntoTheCreatedDocument() throws Exception {
        Host host = new Host();
        String handle = stored(host, "export me".getBytes(), "a.txt", "text/plain");
        // Here pick is a folder, so the created document is copy.txt inside it.
        host.pick = Files.createTempDirectory("out").toFile();
        assertTrue(host.send("exportFile", args("handle", handle, "name", "copy.txt", "mime", "text/plain")).json().getBoolean("saved"));
        assertArrayEquals("export me".getBytes(), Files.readAllBytes(new File(host.pick, "copy.txt").toPath()));
    }

    @Test
    public void pickerCancelsBusyAndIncompleteFiles() throws Exception {
        Host host = new Host();
        host.pick = null;
        // With pick null the picker is cancelled, and pickFile answers an empty object rather than
        // an error.
        assertEquals("{}", host.send("pickFile", "{}").json().toString());
        String handle = stored(host, "x".getBytes(), "a.txt", "text/plain");
        // pick is still null, so the export's create dialog is cancelled and saved is false.
        assertFalse(host.send("exportFile", args("handle", handle, "name", "c.txt", "mime", "")).json().getBoolean("saved"));
        host.pick = Files.createTempDirectory("out").toFile();
        String partial = stored(host, null, "p.txt", "text/plain");
        // A folder is available now, so this refusal comes from the placeholder's incomplete
        // state, not from a cancel.
        assertEquals("file_not_complete", host.send("exportFile", args("handle", partial, "name", "p.txt", "mime", "text/plain")).error);
        // One picker at a time: the flag refuses, and every answer above cleared it.
        host.plugin.filePickerBusy = true;
        assertEquals("file_picker_busy", host.send("pickFile", "{}").error);
    }

    @Test
    public void saveImageInsertsTheStoredPngIntoMediaStore() throws Exception {
        Host host = new Host();
        assertEquals("{\"saved\":true,\"destination\":\"gallery\"}",
                host.send("saveImage", args("handle", stored(host, PNG, "red.png", "image/png"))).json().toString());
        ShadowContentResolver gallery = shadowOf(host.app.getContentResolver());
        // The first insert statement is the new gallery row, named and typed from the stored
        // metadata.
        ContentValues inserted = gallery.getInsertStatements().get(0).getContentValues();
        assertEquals("red.png image/png", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + " "
                + inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Published (no longer pending) only after the copy read back equal.
        ShadowContentResolver.UpdateStatement published = gallery.getUpdateStatements().get(0);
        assertEquals(0, (int) published.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        try (InputStream in = host.app.getContentResolver().openInputStream(published.getUri())) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
    }

    @Test
    public void saveImageRefusesWrongSources() throws Exception {
        Host host = new Host();
        // A PNG body stored under image/jpeg is refused on format.
        assertEquals("image_save_invalid_format", host.send("saveImage", args("handle", stored(host, PNG, "a.jpg", "image/jpeg"))).error);
        String truncated = stored(host, PNG, "a.png", "image/png");
        // The blob is cut to one byte while the metadata stays as written, and saveImage refuses
        // that on size.
        Files.write(NativeMediaFiles.blobFile(host.store, truncated).toPath(), new byte[] {1});
        assertEquals("image_save_invalid_size", host.send("saveImage", args("handle", truncated)).error);
        host.pick = file("picked.png", PNG);
        String picked = host.send("pickFile", "{}").json().getString("handle");
        // A handle imported by pickFile, rather than a download written by stored, is refused as a
        // source, and none of these refusals inserted a gallery row.
        assertEquals("image_save_invalid_source", host.send("saveImage", args("handle", picked)).error);
        assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void sharedStreamBecomesAReadyShareThatConsumeRemoves() throws Exception {
        File shared = file("shared.txt", "shared bytes".getBytes());
        Host host = new Host(launch(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, document(shared)), List.of());
        // Blocks until an empty task on the inbox executor has run, which gives the import started
        // at launch its turn before the listing.
        NativeMediaInbox.executor.submit(() -> { }).get();
        List<?> shares = (List<?>) host.send("sharedFiles", "{}").value;
        assertEquals(1, shares.size());
        Map<?, ?> share = (Map<?, ?>) shares.get(0);
        assertEquals("ready shared.txt", share.get("status") + " " + share.get("name"));
        String id = (String) share.get("shareId");
        assertArrayEquals("shared bytes".getBytes(), blob(host, id));
        // Consuming removes the share, so the listing afterwards is an empty list.
        assertTrue(host.send("consumeSharedFile", args("shareId", id)).json().getBoolean("consumed"));
        assertEquals("[]", String.valueOf(host.send("sharedFiles", "{}").value));
    }

    @Test
    public void inboxOrdersFailsAndGuardsShares() throws Exception {
        File a = file("a.txt", "A".getBytes());
        File b = file("b.txt", "B".getBytes());
        Host host = new Host(launch(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(List.of(document(a), document(b)))), List.of());
        NativeMediaInbox.executor.submit(() -> { }).get();
        // A share left "importing" by an import that no longer runs: oldest, so listed first, and failed.
        String stale = UUID.randomUUID().toString();
        // This hand-written share record is stuck at importing and was received earlier than the
        // two shares from the launch.
        NativeMediaFiles.writeJsonAtomically(new File(host.store, stale + ".shared.json"), args("shareId", stale,
                "handle", stale, "receivedAt", "2000-01-01T00:00:00.000Z", "status", "importing"));
        // Consuming is refused while the record says importing; once sharedFiles lists it as
        // failed, the same consume succeeds.
        assertEquals("file_import_in_progress", host.send("consumeSharedFile", args("shareId", stale)).error);
        List<?> shares = (List<?>) host.send("sharedFiles", "{}").value;
        // Oldest first; each stream of the share is ready.
        assertEquals(3, shares.size());
        Map<?, ?> oldest = (Map<?, ?>) shares.get(0);
        assertEquals(stale + " failed true", oldest.get("shareId") + " " + oldest.get("status") + " " + oldest.containsKey("error"));
        String rest = shares.subList(1, 3).toString();
        assertTrue(rest, !rest.contains("status=failed") && rest.contains("name=a.txt") && rest.contains("name=b.txt"));
        assertTrue(host.send("consumeSharedFile", args("shareId", stale)).json().getBoolean("consumed"));
    }

    @Test
    public void pickFolderWritesAnEmptyFolderIntoThePlaceholderArchive() throws Exception {
        Host host = new Host();
        String handle = stored(host, null, "archive.zip", "application/zip");
        // The picked tree is an empty folder named Notes, so the archive gets one directory entry
        // and the name Notes.zip.
        host.pick = Files.createDirectories(Files.createTempDirectory("tree").resolve("Notes")).toFile();
        JSONObject meta = host.send("pickFolder", args("archiveHandle", handle)).json();
        assertEquals("Notes.zip true 1", meta.getString("name") + " " + meta.getBoolean("complete") + " "
                + meta.getJSONObject("folder").getInt("directoryCount"));
        // The answer's byteLength matches the placeholder blob, which now holds the zip.
        assertEquals(meta.getLong("byteLength"), NativeMediaFiles.blobFile(host.store, handle).length());
        assertEquals(meta.toString(), meta(host, handle));
        try (ZipFile zip = new ZipFile(NativeMediaFiles.blobFile(host.store, handle))) {
            // The only entry is the folder itself, named with a trailing slash.
            assertEquals("Notes/", zip.entries().nextElement().getName());
            assertEquals(1, zip.size());
        }
    }

    @Test
    public void folderPickGuardsThePickerAndThePlaceholder() throws Exception {
        Host host = new Host();
        String handle = stored(host, null, "archive.zip", "application/zip");
        String before = meta(host, handle);
        host.pick = null;
        assertEquals("{}", host.send("pickFolder", args("archiveHandle", handle)).json().toString());
        // The upper-cased form of the lower-case UUID handle is refused as invalid.
        assertEquals("invalid_file_handle", host.send("pickFolder", args("archiveHandle", handle.toUpperCase())).error);
        // With the plugin's flag set by hand, pickFolder answers busy; the flag is cleared again
        // before the next case.
        host.plugin.folderPickerActive = true;
        assertEquals("file_picker_busy", host.send("pickFolder", args("archiveHandle", handle)).error);
        host.plugin.folderPickerActive = false;
        // A name that ends with a dot stops the walk before anything is written.
        File tree = Files.createDirectories(Files.createTempDirectory("tree").resolve("Notes")).toFile();
        Files.write(new File(tree, "bad.").toPath(), new byte[] {1});
        host.pick = tree;
        assertEquals("folder_path_invalid", host.send("pickFolder", args("archiveHandle", handle)).error);
        // The metadata and the empty blob are unchanged after the refused walk.
        assertEquals(before, meta(host, handle));
        assertEquals(0, blob(host, handle).length);
        // A complete stored zip with content is not a placeholder, so it is refused as a target.
        assertEquals("folder_archive_target_invalid", host.send("pickFolder",
                args("archiveHandle", stored(host, "x".getBytes(), "a.zip", "application/zip"))).error);
        // Neither flag is left set after all the answers and refusals above.
        assertFalse(host.plugin.folderPickerActive || host.plugin.filePickerBusy);
    }
}
