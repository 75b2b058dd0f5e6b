/*
 * Packs a folder tree that the user granted through the Storage Access Framework into a zip
 * archive. The archive is written into an existing empty download cache blob, and then that blob's
 * JSON metadata is marked complete. importTree first checks the tree URI, the grant flags and the
 * target record. It then walks the tree breadth-first with getDocument and listChildren, giving
 * each entry a DocumentContentOpener and a DocumentVerifier and enforcing cycle, entry and depth
 * limits. After streaming the archive it re-verifies every entry, re-lists every directory, syncs
 * and checks the file's identity before saving metadata. A single startedAt value feeds
 * checkCancelled and the helpers, so the whole run shares one time budget.
 */
package ai.branefen.bellevo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeFolderTransfer {
  /**
   * readNode reads these columns by index 0 to 5, so reordering this array changes what every Node
   * field holds.
   */
  public static final String[] PROJECTION = new String[]{
      "document_id", "_display_name", "mime_type", "_size", "last_modified", "flags"
  };

  public static JSONObject importTree(
      Context context,
      File filesDir,
      Uri treeUri,
      int flags,
      String handle
  ) throws ErrnoException, IOException, IllegalAccessException, InvocationTargetException, JSONException {
    // Only content-scheme tree URIs pass; a single-document URI or a file URI is rejected before
    // any query runs.
    if (
        !"content".equals(treeUri.getScheme()) ||
            !DocumentsContract.isTreeUri(treeUri)
    ) throw new IllegalArgumentException("folder_tree_invalid");
    // The caller passes the grant flags; without the read bit set, no document query is attempted.
    if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0)
      throw new IllegalArgumentException("folder_permission_required");
    NativeMediaFiles.requireUuid(handle);
    File json = NativeMediaFiles.jsonFile(filesDir, handle);
    JSONObject meta = NativeMediaFiles.readJson(json);
    // The target must be an owned, incomplete, zero-length zip download cache record whose stored
    // handle matches, so a finished or foreign record is never overwritten.
    if (
        !handle.equals(meta.getString("handle")) ||
            !meta.optBoolean("owned") ||
            meta.optBoolean("complete") ||
            meta.getLong("byteLength") != 0 ||
            !"application/zip".equals(meta.getString("mime")) ||
            !"download".equals(meta.getString("cachePurpose")) ||
            meta.getLong("cacheCreatedAt") <= 0
    ) throw new IllegalArgumentException("folder_archive_target_invalid");
    NativeMediaFiles.requireUuid(meta.getString("cacheSessionId"));
    File blob = NativeMediaFiles.blobFile(filesDir, handle);
    if (blob.length() != 0)
      throw new IllegalArgumentException("folder_archive_target_invalid");
    String rootDocument = DocumentsContract.getTreeDocumentId(treeUri);
    Node root = getDocument(context, treeUri, rootDocument);
    if (!"vnd.android.document/directory".equals(root.mimeType))
      throw new IllegalArgumentException("folder_tree_invalid");
    String root_name = root.displayName;
    FolderTransferArchive.validatePath(root_name);
    // The limit counts code points, not chars: a name of 120 emoji (240 UTF-16 chars) passes,
    // while 121 code points fail.
    if (root_name.codePointCount(0, root_name.length()) > 120)
      throw new IllegalArgumentException("folder_path_invalid");

    // Pairs a document with its archive path and depth; the root starts at depth 1.
    record Item(Node node, String path, int depth) {
    }
    ArrayList<FolderTransferArchive.Entry> entries = new ArrayList<>();
    Set<String> identities = new LinkedHashSet<>();
    Map<String, List<Node>> directoryListings = new LinkedHashMap<>();
    // New items go to the end and removeFirst takes from the front, so the walk is breadth-first
    // and parents always precede their children in entries.
    ArrayDeque<Item> pending = new ArrayDeque<>();
    pending.add(new Item(root, root_name, 1));
    long startedAt = System.nanoTime();
    while (!pending.isEmpty()) {
      checkCancelled(startedAt);
      Item item = pending.removeFirst();
      Node node = item.node;
      String path = item.path;
      int depth = item.depth;
      // A document id seen twice means the provider exposed the same document at two places, which
      // is treated as a cycle rather than archived again.
      if (!identities.add(node.documentId))
        throw new IllegalArgumentException("folder_source_cycle");
      // Checked before adding, so entries never exceeds 10,000.
      if (entries.size() >= 10_000)
        throw new IllegalArgumentException("folder_entry_limit");
      // With the root at depth 1, at most 31 levels below the root are accepted.
      if (depth > 32)
        throw new IllegalArgumentException("folder_depth_limit");
      DocumentVerifier verify =
          new DocumentVerifier(startedAt, node, context, treeUri);
      DocumentContentOpener open =
          new DocumentContentOpener(startedAt, node, context, treeUri);
      // Directories are recorded with size 0; files keep the provider size, which is -1 when the
      // provider reported no size.
      entries.add(new FolderTransferArchive.Entry(
          path,
          "vnd.android.document/directory".equals(node.mimeType),
          "vnd.android.document/directory".equals(node.mimeType)
              ? 0
              : node.sizeBytes,
          open,
          verify
      ));
      if ("vnd.android.document/directory".equals(node.mimeType)) {
        List<Node> children = listChildren(
            context,
            treeUri,
            node.documentId
        );
        // The listing is kept so it can be compared with a fresh listing after the archive is
        // written.
        directoryListings.put(node.documentId, children);
        // Rejects early using everything already known: for example 9,000 entries plus 500 pending
        // plus 600 children gives 10,100, which fails before the children are queued.
        if (
            entries.size() + pending.size() + children.size() >
                10_000
        ) throw new IllegalArgumentException("folder_entry_limit");
        // Child names were already checked by readNode, so the joined path uses only validated
        // segments.
        for (Node child : children) pending.add(
            new Item(child, path + "/" + child.displayName, depth + 1)
        );
      }
    }
    // Open the existing empty target without following symlinks and remember its identity.
    FileDescriptor descriptor = Os.open(
        blob.getPath(),
        OsConstants.O_WRONLY | OsConstants.O_NOFOLLOW,
        0
    );
    // The stat taken here supplies the device and inode compared after writing.
    StructStat before;
    try {
      before = Os.fstat(descriptor);
      if (
          !OsConstants.S_ISREG(before.st_mode) ||
              before.st_size != 0 ||
              before.st_nlink != 1
      ) throw new IllegalArgumentException("folder_archive_target_invalid");
    } catch (Exception failure) {
      // No stream owns the descriptor yet, so it must be closed here before rethrowing.
      Os.close(descriptor);
      throw failure;
    }
    // From here on the stream owns the descriptor and closes it on every exit.
    try (FileOutputStream stream = new FileOutputStream(
        descriptor
    )) {
      FolderTransferArchive.Info info = FolderTransferArchive.write(
          root_name,
          entries,
          stream,
          new ImportStopCheck(startedAt)
      );
      String name = info.name;
      long byteLength = info.byteLength;
      checkCancelled(startedAt);
      // Every entry's verifier runs only after the whole archive is written, so changes made to a
      // source document during the copy are caught.
      for (FolderTransferArchive.Entry entry : entries)
        entry.verify.invoke();
      // Node equality over all fields plus the sorted listing order means any added, removed,
      // renamed, resized, retouched or re-flagged child fails the comparison.
      for (Map.Entry<String, List<Node>> listing : directoryListings
          .entrySet()) {
        checkCancelled(startedAt);
        if (!listChildren(
            context,
            treeUri,
            listing.getKey()
        ).equals(listing.getValue()))
          throw new IllegalArgumentException("folder_source_changed");
      }
      // Data is forced to storage before the metadata claims the archive is complete.
      stream.getFD().sync();
      // lstat does not follow links; a matching device and inode proves the path still names the
      // file that was written.
      StructStat after = Os.lstat(blob.getPath());
      if (
          after.st_dev != before.st_dev ||
              after.st_ino != before.st_ino ||
              after.st_nlink != 1 ||
              !OsConstants.S_ISREG(after.st_mode) ||
              after.st_size != byteLength ||
              byteLength >= 2_000_000_000L
      ) throw new IllegalArgumentException("folder_archive_target_invalid");
      // The metadata is copied through its JSON text, so meta stays unchanged and fields such as
      // cacheSessionId carry over into the result.
      JSONObject finalMeta = new JSONObject(meta.toString())
          .put("name", name + ".zip")
          .put("mime", "application/zip")
          .put("byteLength", byteLength)
          .put("complete", true)
          .put(
              "folder",
              new JSONObject()
                  .put("version", 1)
                  .put("name", name)
                  .put("entryCount", info.entryCount)
                  .put("fileCount", info.fileCount)
                  .put("directoryCount", info.directoryCount)
          );
      // Reached only after every check passes; any earlier throw leaves the record incomplete.
      NativeMediaFiles.writeJsonAtomically(json, finalMeta);
      return finalMeta;
    }
  }

  public static List<Node> listChildren(
      Context context,
      Uri treeUri,
      String parentDocument
  ) throws IOException, IllegalAccessException, InvocationTargetException {
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
        treeUri,
        parentDocument
    );
    try (Cursor cursor = context.getContentResolver().query(
        children,
        PROJECTION,
        null,
        null,
        null
    )) {
      // A null cursor means the provider could not answer, which is reported differently from a
      // changed source.
      if (cursor == null)
        throw new IllegalStateException("folder_source_unavailable");
      ArrayList<Node> out = new ArrayList<>();
      while (cursor.moveToNext()) {
        // Caps a single directory at 10,000 rows even before the tree-wide limit applies.
        if (out.size() >= 10_000)
          throw new IllegalArgumentException("folder_entry_limit");
        out.add(readNode(cursor));
      }
      // Sorting by id, then name, makes the listing independent of provider row order, so two
      // listings of an unchanged folder compare equal.
      out.sort(
          Comparator
              .comparing((Node node) -> node.documentId)
              .thenComparing(node -> node.displayName)
      );
      return out;
    }
  }

  public static Node getDocument(
      Context context,
      Uri treeUri,
      String documentId
  ) {
    Uri document = DocumentsContract.buildDocumentUriUsingTree(
        treeUri,
        documentId
    );
    try (Cursor cursor = context.getContentResolver().query(
        document,
        PROJECTION,
        null,
        null,
        null
    )) {
      if (cursor == null)
        throw new IllegalStateException("folder_source_unavailable");
      // No row means the document vanished; a different id or a second row also counts as a
      // change.
      if (!cursor.moveToFirst())
        throw new IllegalArgumentException("folder_source_changed");
      Node node = readNode(cursor);
      if (
          !node.documentId.equals(documentId) ||
              cursor.moveToNext()
      ) throw new IllegalArgumentException("folder_source_changed");
      return node;
    }
  }

  public static Node readNode(Cursor cursor) {
    String id = cursor.getString(0);
    String name = cursor.getString(1);
    String mime = cursor.getString(2);
    if (
        id == null ||
            id.length() == 0 ||
            id.length() > 4096 ||
            name == null ||
            mime == null
    ) throw new IllegalArgumentException("folder_source_unavailable");
    // A missing size becomes -1, and a missing date or missing flags become 0, so Node fields are
    // never null.
    long bytes = cursor.isNull(3) ? -1 : cursor.getLong(3);
    long modified = cursor.isNull(4) ? 0 : cursor.getLong(4);
    long flags = cursor.isNull(5) ? 0 : cursor.getLong(5);
    // Virtual and partial documents are rejected.
    if (
        bytes < -1 ||
            modified < 0 ||
            flags < 0 ||
            (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0 ||
            (flags & DocumentsContract.Document.FLAG_PARTIAL) != 0
    ) throw new IllegalArgumentException("folder_source_unavailable");
    // Every display name passes the archive's path rules, so no name can add separators or escape
    // its folder.
    FolderTransferArchive.validatePath(name);
    return new Node(id, name, mime, bytes, modified, flags);
  }

  // Gives up when the thread is interrupted or after 30 minutes.
  public static void checkCancelled(long startedAt) {
    // isInterrupted only reads the flag and does not clear it, so later checks on the same thread
    // also stop.
    if (
        Thread.currentThread().isInterrupted() ||
            System.nanoTime() - startedAt > 1_800_000_000_000L
    ) throw new IllegalStateException("folder_cancelled");
  }

  /**
   * An immutable snapshot of one provider row.
   */
  public static final class Node {
    public final String documentId;
    public final String displayName;
    public final String mimeType;
    public final long sizeBytes;
    public final long lastModified;
    public final long flags;

    public Node(
        String documentId,
        String displayName,
        String mimeType,
        long sizeBytes,
        long lastModified,
        long flags
    ) {
      this.documentId = documentId;
      this.displayName = displayName;
      this.mimeType = mimeType;
      this.sizeBytes = sizeBytes;
      this.lastModified = lastModified;
      this.flags = flags;
    }

    /**
     * Compares all six fields, including lastModified and flags, because importTree relies on this
     * to detect any change between two listings.
     */
    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof Node)) return false;
      Node node = (Node) other;
      return documentId.equals(node.documentId) &&
          displayName.equals(node.displayName) &&
          mimeType.equals(node.mimeType) &&
          sizeBytes == node.sizeBytes &&
          lastModified == node.lastModified &&
          flags == node.flags;
    }

    @Override
    public int hashCode() {
      // Combines the same six fields as equals, keeping the two consistent.
      return (
          ((((documentId.hashCode() * 31 +
              displayName.hashCode()) * 31 +
              mimeType.hashCode()) * 31 +
              Long.hashCode(sizeBytes)) * 31 +
              Long.hashCode(lastModified)) * 31 +
              Long.hashCode(flags)
      );
    }

    @Override
    public String toString() {
      return "Node(id=" + documentId + ", name=" + displayName + ", mime=" + mimeType + ", bytes=" + sizeBytes
          + ", modified=" + lastModified + ", flags=" + flags + ")";
    }
  }
}
