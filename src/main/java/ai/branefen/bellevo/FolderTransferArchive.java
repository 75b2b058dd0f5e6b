/*
 * Builds an uncompressed ZIP archive of one folder tree from caller-supplied entries, with limits
 * on entry count, path shape, depth and total size. write first checks and normalizes every entry
 * path, rejects case- or Unicode-equivalent collisions, and requires the root and every ancestor
 * to be listed as directories. It then reads each file once to record its length, CRC32 and a
 * SHA-256 per 131072-byte chunk, and reads it again while writing, rejecting any chunk that no
 * longer matches. The cancellation callback and each entry's verify callback are polled
 * throughout. Failures surface as exceptions whose messages are short codes such as
 * folder_path_invalid.
 */
package ai.branefen.bellevo;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class FolderTransferArchive {
    /**
     * One item to archive. write casts the result of open to an InputStream and closes it after
     * each read pass. write calls verify before and after each pass and ignores its return value,
     * so only a throw from verify stops the write. equals and hashCode include both callbacks,
     * compared by their own equals.
     */
    public static final class Entry {
        public Entry(String path, boolean directory, long expectedBytes, Function0 open, Function0 verify) {
            Intrinsics.checkNotNullParameter(path, "path");
            this.path = path;
            this.directory = directory;
            this.expectedBytes = expectedBytes;
            this.open = open;
            this.verify = verify;
        }

        public final boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof Entry)) return false;
            Entry entry = (Entry) object;
            if (!Intrinsics.areEqual(path, entry.path)) return false;
            if (directory != entry.directory) return false;
            if (expectedBytes != entry.expectedBytes) return false;
            if (!Intrinsics.areEqual(open, entry.open)) return false;
            if (!Intrinsics.areEqual(verify, entry.verify)) return false;
            return true;
        }

        public final int hashCode() {
            return verify.hashCode() +
                (open.hashCode() +
                (Long.hashCode(expectedBytes) +
                (Boolean.hashCode(directory) +
                path.hashCode() * 31) * 31) * 31) * 31;
        }

        public final String toString() {
            return "Entry(path=" + path + ", directory=" + directory + ", expectedBytes=" + expectedBytes + ", open=" + open + ", verify=" + verify + ")";
        }

        /**
         * Path whose first segment must equal the root name. For directories a trailing slash is
         * optional, because write strips one and adds it back.
         */
        public final String path;

        public final boolean directory;

        /**
         * A value of -1 marks an unknown size: it counts as zero in the size estimate and skips
         * the length checks while reading. Values below -1 are rejected, and so are values of
         * 2,000,000,000 or more for files.
         */
        public final long expectedBytes;

        /**
         * Called once per read pass for files only, so a source must be openable twice and yield
         * the same bytes both times.
         */
        public final Function0 open;

        public final Function0 verify;
    }

    /**
     * The result of a successful write. entryCount is always fileCount plus directoryCount.
     */
    public static final class Info {
        public Info(String name, int entryCount, int fileCount, int directoryCount, long byteLength) {
            this.name = name;
            this.entryCount = entryCount;
            this.fileCount = fileCount;
            this.directoryCount = directoryCount;
            this.byteLength = byteLength;
        }

        public final boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof Info)) return false;
            Info info = (Info) object;
            if (!Intrinsics.areEqual(name, info.name)) return false;
            if (entryCount != info.entryCount) return false;
            if (fileCount != info.fileCount) return false;
            if (directoryCount != info.directoryCount) return false;
            if (byteLength != info.byteLength) return false;
            return true;
        }

        public final int hashCode() {
            return Long.hashCode(byteLength) +
                (Integer.hashCode(directoryCount) +
                (Integer.hashCode(fileCount) +
                (Integer.hashCode(entryCount) +
                name.hashCode() * 31) * 31) * 31) * 31;
        }

        public final String toString() {
            return "Info(name=" + name + ", entryCount=" + entryCount + ", fileCount=" + fileCount + ", directoryCount=" + directoryCount + ", byteLength=" + byteLength + ")";
        }

        public final String name;

        public final int entryCount;

        public final int fileCount;

        public final int directoryCount;

        /**
         * The bytes counted by BoundedOutputStream, read after finish, so the central directory is
         * included.
         */
        public final long byteLength;
    }

    /**
     * Holds only constants, so every Limits instance equals every other and all share one fixed
     * hash code.
     */
    public static final class Limits {
        public final boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof Limits)) return false;
            return true;
        }

        public final int hashCode() {
            return Integer.hashCode(32) +
                (Integer.hashCode(10000) +
                (Long.hashCode(2000000000L) +
                0 * 31) * 31) * 31;
        }

        public final String toString() {
            return "Limits(maxBytes=2000000000, maxEntries=10000, maxDepth=32)";
        }

        /**
         * BoundedOutputStream and the size checks in write compare against this same value written
         * as a literal rather than reading this field.
         */
        public final long maxBytes = 2000000000L;

        public final int maxEntries = 10000;

        public final int maxDepth = 32;
    }

    /**
     * The outcome of the first read pass for one entry. For a directory, size and crc are 0 and
     * hashes is empty.
     */
    public static final class Prepared {
        public Prepared(Entry entry, String path, long size, long crc, List hashes) {
            Intrinsics.checkNotNullParameter(entry, "entry");
            Intrinsics.checkNotNullParameter(path, "path");
            this.entry = entry;
            this.path = path;
            this.size = size;
            this.crc = crc;
            this.hashes = hashes;
        }

        public final boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof Prepared)) return false;
            Prepared prepared = (Prepared) object;
            if (!Intrinsics.areEqual(entry, prepared.entry)) return false;
            if (!Intrinsics.areEqual(path, prepared.path)) return false;
            if (size != prepared.size) return false;
            if (crc != prepared.crc) return false;
            if (!hashes.equals(prepared.hashes)) return false;
            return true;
        }

        public final int hashCode() {
            return hashes.hashCode() +
                (Long.hashCode(crc) +
                (Long.hashCode(size) +
                (path.hashCode() +
                entry.hashCode() * 31) * 31) * 31) * 31;
        }

        public final String toString() {
            return "Prepared(entry=" + entry + ", path=" + path + ", size=" + size + "" + crc + ", hashes=" + hashes + ")";
        }

        public final Entry entry;

        public final String path;

        public final long size;

        public final long crc;

        /**
         * One SHA-256 digest per chunk, in read order. Every chunk is 131072 bytes except possibly
         * the last, which is what the second pass re-reads against.
         */
        public final List<byte[]> hashes;
    }

    /**
     * Keeps reading until length bytes are in buffer or the stream reports end, so a short result
     * only ever means end of stream. It returns 0 at once when length is 0.
     */
    public static final int readFully(InputStream inputStream, byte[] buffer, int length)
            throws IOException {
        int read;
        int offset = 0;
        int emptyReads = 0;
        while (offset < length && (read = inputStream.read(buffer, offset, length - offset)) >= 0) {
            if (read != 0) {
                offset += read;
                emptyReads = 0;
            } else {
                // Reads that return 0 bytes are counted, and any positive read resets the count.
                // The seventeenth zero read in a row throws folder_source_unavailable instead of
                // spinning forever.
                int attempts = emptyReads + 1;
                if (attempts > 16) throw new IllegalArgumentException("folder_source_unavailable");
                emptyReads = attempts;
            }
        }
        return offset;
    }

    /**
     * The callback's result is cast to Boolean. A true result becomes
     * IllegalStateException("folder_cancelled"), which write lets propagate.
     */
    public static final void checkCancelled(Function0 cancelled) {
        if (((Boolean) cancelled.invoke()).booleanValue()) {
            throw new IllegalStateException("folder_cancelled");
        }
    }

    /**
     * Checks one path segment, not a whole path. It throws folder_path_invalid on the first rule
     * broken and returns normally only when all pass.
     */
    public static final void validatePath(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // For example, "..", "notes." and "notes " are rejected here, as is any segment over 240
        // bytes in UTF-8, whatever its character count.
        if (value.length() <= 0 || value.equals(".") || value.equals("..") || StringsKt.endsWith(value, '.', false) || StringsKt.endsWith(value, ' ', false) || value.getBytes(Charsets.UTF_8).length > 240) {
            throw new IllegalArgumentException("folder_path_invalid");
        }
        // Every high surrogate must be directly followed by a low surrogate
        boolean pendingHighSurrogate = false;
        int i = 0;
        while (i < value.length()) {
            char ch = value.charAt(i);
            // Character.getType on a single char sees a surrogate, not the code point it forms, so
            // this per-char pass cannot classify supplementary characters. The code-point pass
            // below looks at whole code points.
            if (Character.isISOControl(ch) || Character.getType(ch) == Character.FORMAT || StringsKt.contains("", ch, false)) {
                throw new IllegalArgumentException("folder_path_invalid");
            }
            if (Character.isHighSurrogate(ch)) {
                if (pendingHighSurrogate) throw new IllegalArgumentException("folder_path_invalid");
                pendingHighSurrogate = true;
            } else if (Character.isLowSurrogate(ch)) {
                if (!pendingHighSurrogate) throw new IllegalArgumentException("folder_path_invalid");
                pendingHighSurrogate = false;
            } else if (pendingHighSurrogate) {
                throw new IllegalArgumentException("folder_path_invalid");
            }
            i++;
        }
        if (pendingHighSurrogate) throw new IllegalArgumentException("folder_path_invalid");
        // This runs only after surrogate pairing has been confirmed, so codePoints yields whole
        // supplementary characters here.
        if (value.codePoints().anyMatch(new FormatCharPredicate())) {
            throw new IllegalArgumentException("folder_path_invalid");
        }
        // Only the part before the first dot is checked next, so "notes.txt" and "notes" are
        // judged by the same base name "notes".
        int dotIndex = StringsKt.indexOf(value, '.', 0, false);
        if (dotIndex != -1) {
            value = value.substring(0, dotIndex);
            Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
        }
        String baseName = StringsKt.trimEnd(value, ' ');
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String upperCase = baseName.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        // The trimmed, upper-cased base name is matched against a fixed name set and then a
        // pattern. A hit on either rejects the segment; otherwise the method returns.
        if (!SetsKt.setOf(new String[]{"", "", "", "", "", "", ""}).contains(upperCase)) {
            Pattern pattern = Pattern.compile("");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            if (!pattern.matcher(upperCase).matches()) {
                return;
            }
        }
        throw new IllegalArgumentException("folder_path_invalid");
    }

    /**
     * Requires at least one entry, an entry that is the root directory itself, and an entry for
     * every ancestor directory. It returns only after the archive is finished. The output stream
     * is left open for the caller, and any partial archive bytes stay in it when a check fails
     * midway.
     */
    public static final Info write(
            String rootName, ArrayList<Entry> entries,
            FileOutputStream output, Function0 cancelled) {
        try {
            Limits limits = new Limits();
            validatePath(rootName);
            // The root name is limited to 120 code points, on top of validatePath's 240-byte limit
            // for any segment.
            if (rootName.codePointCount(0, rootName.length()) > 120) {
                throw new IllegalArgumentException("folder_path_invalid");
            }
            // Between 1 and 10000 entries are accepted; an empty list fails here before any path
            // is looked at.
            if (entries.isEmpty() || entries.size() > limits.maxEntries) {
                throw new IllegalArgumentException("folder_entry_limit");
            }
            ArrayList pairs = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
            int entryTotal = entries.size();
            int entryIndex = 0;
            while (entryIndex < entryTotal) {
                Entry next = entries.get(entryIndex);
                entryIndex++;
                Entry entry = next;
                String path = entry.path;
                boolean directory = entry.directory;
                // These checks reject absolute paths, backslash separators and a doubled trailing
                // slash. For example, "root/a//" fails even for a directory, since only one
                // trailing slash is stripped.
                if (path.length() > 0 && CharsKt.equals(path.charAt(0), '/', false) || StringsKt.contains(path, '\\', false) || path.endsWith("//")) {
                    throw new IllegalArgumentException("folder_path_invalid");
                }
                // "root/sub/" becomes "root/sub" for segment checks. archivePath below adds the
                // slash back, so directories end with exactly one slash in the archive.
                if (directory && StringsKt.endsWith(path, '/', false)) {
                    int length = path.length() - 1;
                    if (length < 0) length = 0;
                    path = StringsKt.take(path, length);
                }
                // Every segment goes through validatePath, so a single bad name anywhere in a path
                // rejects the whole write.
                Iterable segments = (Iterable) StringsKt.split(path, new char[]{}, false, 0);
                ArrayList checkedSegments = new ArrayList(CollectionsKt.collectionSizeOrDefault(segments, 10));
                for (Object item : segments) {
                    String segment = (String) item;
                    validatePath(segment);
                    checkedSegments.add(segment);
                }
                // The first segment must equal the root name exactly, and at most 32 segments are
                // allowed, root included.
                if (!Intrinsics.areEqual(CollectionsKt.first(checkedSegments), rootName) || checkedSegments.size() > limits.maxDepth) {
                    throw new IllegalArgumentException("folder_path_invalid");
                }
                // The 1024-byte limit is measured on the final UTF-8 name, including a directory's
                // trailing slash.
                String archivePath = CollectionsKt.joinToString(checkedSegments, "/", "", "", -1, "...", null) + (directory ? "/" : "");
                if (archivePath.getBytes(Charsets.UTF_8).length > 1024) {
                    throw new IllegalArgumentException("folder_path_invalid");
                }
                pairs.add(new Pair(entry, archivePath));
            }
            // Two folded sets are kept because some names collide under only one folding. For
            // example, "root/ß" and "root/ss" differ in lower case but both become "ROOT/SS" in
            // upper case, so they are rejected.
            LinkedHashSet lowerCasePaths = new LinkedHashSet();
            LinkedHashSet upperCasePaths = new LinkedHashSet();
            int pairTotal = pairs.size();
            int pairIndex = 0;
            while (pairIndex < pairTotal) {
                Object item = pairs.get(pairIndex);
                pairIndex++;
                Pair pair = (Pair) item;
                Entry entry = (Entry) pair.getFirst();
                // The trailing slash is removed so a directory "root/a/" and a file "root/a"
                // collide. NFC makes a precomposed letter and its base-plus-combining-mark form
                // collide too.
                String normalized = Normalizer.normalize(StringsKt.trimEnd((String) pair.getSecond(), '/'), Normalizer.Form.NFC);
                Intrinsics.checkNotNull(normalized);
                Locale locale = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                String lowerCase = normalized.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                if (!lowerCasePaths.add(lowerCase)) throw new IllegalArgumentException("folder_path_collision");
                String upperCase = normalized.toUpperCase(locale);
                Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                if (!upperCasePaths.add(upperCase)) throw new IllegalArgumentException("folder_path_collision");
                if (!entry.directory && entry.expectedBytes < -1) {
                    throw new IllegalArgumentException("folder_source_changed");
                }
                if (!entry.directory && entry.expectedBytes >= 2000000000L) {
                    throw new IllegalArgumentException("folder_size_limit");
                }
            }
            // The list cannot be empty here. This loop looks for the entry "<root>/" marked as a
            // directory. Collisions are already excluded, so at most one entry matches, and its
            // body runs once and returns.
            if (!pairs.isEmpty()) {
                int rootTotal = pairs.size();
                int rootIndex = 0;
                while (rootIndex < rootTotal) {
                    Object rootItem = pairs.get(rootIndex);
                    rootIndex++;
                    Pair rootPair = (Pair) rootItem;
                    if (Intrinsics.areEqual(rootPair.getSecond(), rootName.concat("/")) && ((Entry) rootPair.getFirst()).directory) {
                        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(pairs, 10));
                        // Maps each path without its trailing slash to its directory flag. No key
                        // is overwritten, because identical trimmed paths were already rejected as
                        // collisions.
                        LinkedHashMap directoryFlags = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                        int flagTotal = pairs.size();
                        int flagIndex = 0;
                        while (flagIndex < flagTotal) {
                            Object item = pairs.get(flagIndex);
                            flagIndex++;
                            Pair pair = (Pair) item;
                            directoryFlags.put(StringsKt.trimEnd((String) pair.getSecond(), '/'), Boolean.valueOf(((Entry) pair.getFirst()).directory));
                        }
                        // Every ancestor of an entry must itself be listed as a directory
                        int parentTotal = pairs.size();
                        int parentIndex = 0;
                        while (parentIndex < parentTotal) {
                            Object item = pairs.get(parentIndex);
                            parentIndex++;
                            // For a path with three segments, the first segment, and the first two
                            // joined with "/", must both map to true. A file standing where a
                            // directory is needed fails just like a missing entry.
                            List<String> parts = StringsKt.split(StringsKt.trimEnd((String) ((Pair) item).getSecond(), '/'), new char[]{}, false, 0);
                            int partCount = parts.size();
                            for (int depth = 1; depth < partCount; depth++) {
                                if (!Intrinsics.areEqual(directoryFlags.get(CollectionsKt.joinToString(CollectionsKt.take(parts, depth), "/", "", "", -1, "...", null)), Boolean.TRUE)) {
                                    throw new IllegalArgumentException("folder_path_invalid");
                                }
                            }
                        }
                        // Stored archive size: end record plus local and central headers and name twice per entry
                        int estimateTotal = pairs.size();
                        // For a root directory "root/" (5 bytes) and a 100-byte file "root/a.txt"
                        // (10 bytes), the estimate is 22 + (10 + 0 + 76) + (20 + 100 + 76) = 304.
                        // The check runs after each entry, so it fails as soon as the running
                        // total reaches the limit.
                        long estimated = 22;
                        int estimateIndex = 0;
                        long fileBytes = 0;
                        while (estimateIndex < estimateTotal) {
                            Object item = pairs.get(estimateIndex);
                            estimateIndex++;
                            Pair pair = (Pair) item;
                            Entry entry = (Entry) pair.getFirst();
                            String path = (String) pair.getSecond();
                            long contentBytes = entry.directory ? 0L : Math.max(0L, entry.expectedBytes);
                            fileBytes += contentBytes;
                            estimated += path.getBytes(Charsets.UTF_8).length * 2L + contentBytes + 76;
                            if (estimated >= 2000000000L) {
                                throw new IllegalArgumentException("folder_size_limit");
                            }
                        }
                        // Everything in the estimate except file contents. In the example above
                        // this is 304 - 100 = 204; actual bytes read are added to it later instead
                        // of the expected sizes.
                        long overhead = estimated - fileBytes;
                        // One buffer is shared by every entry and both passes. Each digest is
                        // taken over a copy of just the bytes read.
                        byte[] buffer = new byte[131072];
                        // Sorted by archive path with String ordering, so entry order in the
                        // archive depends only on paths, not on the caller's list order.
                        Iterable sortedPairs = (Iterable) CollectionsKt.sortedWith(pairs, new Comparator() {
                            @Override
                            public int compare(Object first, Object second) {
                                return ComparisonsKt.compareValues((String) ((Pair) first).getSecond(), (String) ((Pair) second).getSecond());
                            }
                        });
                        ArrayList preparedEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedPairs, 10));
                        Iterator it = sortedPairs.iterator();
                        long readBytes = 0;
                        while (it.hasNext()) {
                            Pair pair = (Pair) it.next();
                            Entry entry = (Entry) pair.getFirst();
                            String path = (String) pair.getSecond();
                            // Cancellation and verify are checked before each entry, and again
                            // around each file's read.
                            checkCancelled(cancelled);
                            entry.verify.invoke();
                            if (entry.directory) {
                                preparedEntries.add(new Prepared(entry, path, 0L, 0L, CollectionsKt.emptyList()));
                            } else {
                                CRC32 crc32 = new CRC32();
                                ArrayList hashes = new ArrayList();
                                Closeable source = (Closeable) entry.open.invoke();
                                Throwable sourceError = null;
                                long fileLength = 0;
                                try {
                                    InputStream inputStream = (InputStream) source;
                                    while (true) {
                                        checkCancelled(cancelled);
                                        // Because readFully only returns short at end of stream,
                                        // every chunk except the last is a full 131072 bytes. A
                                        // count of 0 means the file is exhausted.
                                        int count = readFully(inputStream, buffer, 131072);
                                        if (count == 0) {
                                            break;
                                        }
                                        fileLength += count;
                                        readBytes += count;
                                        // readBytes covers all files so far, so an entry whose
                                        // expected size was unknown or too small cannot push the
                                        // archive past the limit unnoticed.
                                        if (readBytes + overhead >= 2000000000L) {
                                            throw new IllegalArgumentException("folder_size_limit");
                                        }
                                        // When the size is known, this stops reading as soon as a
                                        // file proves longer than declared, rather than hashing
                                        // the rest.
                                        if (entry.expectedBytes >= 0 && fileLength > entry.expectedBytes) {
                                            throw new IllegalArgumentException("folder_source_changed");
                                        }
                                        crc32.update(buffer, 0, count);
                                        // A digest per chunk, rather than one per file, lets the
                                        // second pass reject a changed file at the first differing
                                        // chunk, before that chunk is written.
                                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                        byte[] chunk = Arrays.copyOf(buffer, count);
                                        Intrinsics.checkNotNullExpressionValue(chunk, "copyOf(...)");
                                        byte[] digest = messageDigest.digest(chunk);
                                        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                                        hashes.add(digest);
                                    }
                                } catch (Throwable error) {
                                    sourceError = error;
                                    throw error;
                                } finally {
                                    // The source is closed whether reading succeeded or threw. A
                                    // failure while closing is attached to the original error
                                    // instead of replacing it.
                                    CloseableKt.closeFinally(source, sourceError);
                                }
                                // When the size is known, a file that ended early fails here; a
                                // file that grew was already caught inside the loop.
                                if (entry.expectedBytes >= 0 && fileLength != entry.expectedBytes) {
                                    throw new IllegalArgumentException("folder_source_changed");
                                }
                                // Calling verify again after reading catches a change that
                                // happened while the file was being read.
                                entry.verify.invoke();
                                preparedEntries.add(new Prepared(entry, path, fileLength, crc32.getValue(), hashes));
                            }
                        }
                        Ref.LongRef writtenBytes = new Ref.LongRef();
                        // Names are encoded as UTF-8. Every byte the zip stream emits, including
                        // headers and the central directory, passes through the bounded stream and
                        // is counted in writtenBytes.
                        ZipOutputStream zipOutputStream = new ZipOutputStream(new BoundedOutputStream(output, writtenBytes, limits), Charsets.UTF_8);
                        Throwable zipError = null;
                        try {
                            Iterator preparedIterator = preparedEntries.iterator();
                            while (preparedIterator.hasNext()) {
                                Prepared prepared = (Prepared) preparedIterator.next();
                                checkCancelled(cancelled);
                                Entry entry = prepared.entry;
                                List hashes = prepared.hashes;
                                long entrySize = prepared.size;
                                entry.verify.invoke();
                                ZipEntry zipEntry = new ZipEntry(prepared.path);
                                // ZipOutputStream requires size, compressed size and CRC to be set
                                // before putNextEntry for STORED entries, and checks them at
                                // closeEntry. The first pass is what supplies these values.
                                zipEntry.setMethod(ZipEntry.STORED);
                                zipEntry.setSize(entrySize);
                                zipEntry.setCompressedSize(entrySize);
                                zipEntry.setCrc(prepared.crc);
                                // Every entry gets the same fixed modification time rather than
                                // one taken from its source.
                                zipEntry.setTime(315532800000L);
                                zipOutputStream.putNextEntry(zipEntry);
                                if (!entry.directory) {
                                    Closeable source = (Closeable) entry.open.invoke();
                                    Throwable sourceError = null;
                                    try {
                                        InputStream inputStream = (InputStream) source;
                                        long remaining = entrySize;
                                        int chunkIndex = 0;
                                        while (remaining > 0) {
                                            checkCancelled(cancelled);
                                            // The chunk sizes repeat the first pass's boundaries.
                                            // For 300000 bytes they are 131072, 131072 and 37856,
                                            // each compared with the matching stored digest.
                                            int wanted = (int) Math.min(131072, remaining);
                                            int count = readFully(inputStream, buffer, wanted);
                                            // A short read means the file shrank. Running out of
                                            // stored digests means it yields more chunks than
                                            // before.
                                            if (count != wanted || chunkIndex >= hashes.size()) {
                                                throw new IllegalArgumentException("folder_source_changed");
                                            }
                                            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                            byte[] chunk = Arrays.copyOf(buffer, count);
                                            Intrinsics.checkNotNullExpressionValue(chunk, "copyOf(...)");
                                            // A differing digest stops the write before that chunk
                                            // reaches the archive.
                                            if (!MessageDigest.isEqual(messageDigest.digest(chunk), (byte[]) hashes.get(chunkIndex))) {
                                                throw new IllegalArgumentException("folder_source_changed");
                                            }
                                            zipOutputStream.write(buffer, 0, count);
                                            remaining -= count;
                                            chunkIndex++;
                                        }
                                        // After exactly size bytes the source must be at end of
                                        // stream, and every stored digest must have been used.
                                        // This catches a file that grew after the first pass.
                                        if (inputStream.read() != -1 || chunkIndex != hashes.size()) {
                                            throw new IllegalArgumentException("folder_source_changed");
                                        }
                                    } catch (Throwable error) {
                                        sourceError = error;
                                        throw error;
                                    } finally {
                                        CloseableKt.closeFinally(source, sourceError);
                                    }
                                }
                                // A change reported by verify after the data is written still
                                // aborts the whole write, not only this entry.
                                entry.verify.invoke();
                                zipOutputStream.closeEntry();
                            }
                            checkCancelled(cancelled);
                            // finish writes the central directory, so writtenBytes holds the full
                            // archive length only after this call.
                            zipOutputStream.finish();
                            int entryCount = preparedEntries.size();
                            int fileCount;
                            if (preparedEntries.isEmpty()) {
                                fileCount = 0;
                            } else {
                                int fileTotal = preparedEntries.size();
                                int fileIndex = 0;
                                fileCount = 0;
                                while (fileIndex < fileTotal) {
                                    Object item = preparedEntries.get(fileIndex);
                                    fileIndex++;
                                    // Files and directories are counted separately, and together
                                    // they equal entryCount. With at most 10000 entries the
                                    // overflow branch cannot be reached.
                                    if (!((Prepared) item).entry.directory && (fileCount = fileCount + 1) < 0) {
                                        CollectionsKt.throwCountOverflow();
                                        throw null;
                                    }
                                }
                            }
                            int directoryCount;
                            if (preparedEntries.isEmpty()) {
                                directoryCount = 0;
                            } else {
                                int directoryTotal = preparedEntries.size();
                                int directoryIndex = 0;
                                directoryCount = 0;
                                while (directoryIndex < directoryTotal) {
                                    Object item = preparedEntries.get(directoryIndex);
                                    directoryIndex++;
                                    if (((Prepared) item).entry.directory && (directoryCount = directoryCount + 1) < 0) {
                                        CollectionsKt.throwCountOverflow();
                                        throw null;
                                    }
                                }
                            }
                            return new Info(rootName, entryCount, fileCount, directoryCount, writtenBytes.element);
                        } catch (Throwable error) {
                            zipError = error;
                            throw error;
                        } finally {
                            // Closing the zip stream reaches BoundedOutputStream.close, which only
                            // flushes, so output stays open for the caller. A failure while
                            // closing is attached to any error already thrown.
                            CloseableKt.closeFinally(zipOutputStream, zipError);
                        }
                    }
                }
            }
            // Reached only when no entry is a directory whose path is the root name followed by
            // "/".
            throw new IllegalArgumentException("folder_path_invalid");
        } catch (Throwable thrown) {
            // Every failure is rethrown as the same object, including checked IOExceptions from
            // sources or output, even though write declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
