package ai.branefen.bellevo;

import f2.D4;
import f2.m4;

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

public final class FolderTransferArchive {
    public static final class Entry {
        public Entry(String path, boolean directory, long expectedBytes, r3.a_2 open, r3.a_2 verify) {
            s3.g.e("path", path);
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
            if (!s3.g.a(path, entry.path)) return false;
            if (directory != entry.directory) return false;
            if (expectedBytes != entry.expectedBytes) return false;
            if (!s3.g.a(open, entry.open)) return false;
            if (!s3.g.a(verify, entry.verify)) return false;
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

        public final String path;

        public final boolean directory;

        public final long expectedBytes;

        public final r3.a_2 open;

        public final r3.a_2 verify;
    }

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
            if (!s3.g.a(name, info.name)) return false;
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

        public final long byteLength;
    }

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

        public final long maxBytes = 2000000000L;

        public final int maxEntries = 10000;

        public final int maxDepth = 32;
    }

    public static final class Prepared {
        public Prepared(Entry entry, String path, long size, long crc, List hashes) {
            s3.g.e("entry", entry);
            s3.g.e("path", path);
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
            if (!s3.g.a(entry, prepared.entry)) return false;
            if (!s3.g.a(path, prepared.path)) return false;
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

        public final List<byte[]> hashes;
    }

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
                int attempts = emptyReads + 1;
                if (attempts > 16) throw new IllegalArgumentException("folder_source_unavailable");
                emptyReads = attempts;
            }
        }
        return offset;
    }

    public static final void checkCancelled(r3.a_2 cancelled) {
        if (((Boolean) cancelled.a()).booleanValue()) {
            throw new IllegalStateException("folder_cancelled");
        }
    }

    public static final void validatePath(String value) {
        s3.g.e("value", value);
        if (value.length() <= 0 || value.equals(".") || value.equals("..") || z3.d_2.f(value, '.') || z3.d_2.f(value, ' ') || value.getBytes(z3.a_2.a).length > 240) {
            throw new IllegalArgumentException("folder_path_invalid");
        }
        // Every high surrogate must be directly followed by a low surrogate
        boolean pendingHighSurrogate = false;
        int i = 0;
        while (i < value.length()) {
            char ch = value.charAt(i);
            if (Character.isISOControl(ch) || Character.getType(ch) == 16 || z3.d_2.d("", ch)) {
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
        if (value.codePoints().anyMatch(new FormatCharPredicate())) {
            throw new IllegalArgumentException("folder_path_invalid");
        }
        int dotIndex = z3.d_2.i(value, '.', 6);
        if (dotIndex != -1) {
            value = value.substring(0, dotIndex);
            s3.g.d("substring(...)", value);
        }
        String baseName = z3.d_2.r(value, ' ');
        Locale locale = Locale.ROOT;
        s3.g.d("ROOT", locale);
        String upperCase = baseName.toUpperCase(locale);
        s3.g.d("toUpperCase(...)", upperCase);
        if (!h3.w_2.c(new String[]{"", "", "", "", "", "", ""}).contains(upperCase)) {
            Pattern pattern = Pattern.compile("");
            s3.g.d("compile(...)", pattern);
            if (!pattern.matcher(upperCase).matches()) {
                return;
            }
        }
        throw new IllegalArgumentException("folder_path_invalid");
    }

    public static final Info write(
            String rootName, ArrayList<Entry> entries,
            FileOutputStream output, r3.a_2 cancelled) {
        try {
            Limits limits = new Limits();
            validatePath(rootName);
            if (rootName.codePointCount(0, rootName.length()) > 120) {
                throw new IllegalArgumentException("folder_path_invalid");
            }
            if (entries.isEmpty() || entries.size() > limits.maxEntries) {
                throw new IllegalArgumentException("folder_entry_limit");
            }
            ArrayList pairs = new ArrayList(h3.k_2.g(entries));
            int entryTotal = entries.size();
            int entryIndex = 0;
            while (entryIndex < entryTotal) {
                Entry next = entries.get(entryIndex);
                entryIndex++;
                Entry entry = next;
                String path = entry.path;
                boolean directory = entry.directory;
                if (path.length() > 0 && g2.w_2.a(path.charAt(0), '/', false) || z3.d_2.d(path, '\\') || path.endsWith("//")) {
                    throw new IllegalArgumentException("folder_path_invalid");
                }
                if (directory && z3.d_2.f(path, '/')) {
                    int length = path.length() - 1;
                    if (length < 0) length = 0;
                    path = z3.d_2.p(length, path);
                }
                Iterable segments = (Iterable) z3.d_2.n(path, new char[]{});
                ArrayList checkedSegments = new ArrayList(h3.k_2.g(segments));
                for (Object item : segments) {
                    String segment = (String) item;
                    validatePath(segment);
                    checkedSegments.add(segment);
                }
                if (!s3.g.a(h3.i_2.j(checkedSegments), rootName) || checkedSegments.size() > limits.maxDepth) {
                    throw new IllegalArgumentException("folder_path_invalid");
                }
                String archivePath = h3.i_2.l(checkedSegments, "/", null, 62) + (directory ? "/" : "");
                if (archivePath.getBytes(z3.a_2.a).length > 1024) {
                    throw new IllegalArgumentException("folder_path_invalid");
                }
                pairs.add(new g3.b_2(entry, archivePath));
            }
            LinkedHashSet lowerCasePaths = new LinkedHashSet();
            LinkedHashSet upperCasePaths = new LinkedHashSet();
            int pairTotal = pairs.size();
            int pairIndex = 0;
            while (pairIndex < pairTotal) {
                Object item = pairs.get(pairIndex);
                pairIndex++;
                g3.b_2 pair = (g3.b_2) item;
                Entry entry = (Entry) pair.U;
                String normalized = Normalizer.normalize(z3.d_2.r((String) pair.V, '/'), Normalizer.Form.NFC);
                s3.g.b(normalized);
                Locale locale = Locale.ROOT;
                s3.g.d("ROOT", locale);
                String lowerCase = normalized.toLowerCase(locale);
                s3.g.d("toLowerCase(...)", lowerCase);
                if (!lowerCasePaths.add(lowerCase)) throw new IllegalArgumentException("folder_path_collision");
                String upperCase = normalized.toUpperCase(locale);
                s3.g.d("toUpperCase(...)", upperCase);
                if (!upperCasePaths.add(upperCase)) throw new IllegalArgumentException("folder_path_collision");
                if (!entry.directory && entry.expectedBytes < -1) {
                    throw new IllegalArgumentException("folder_source_changed");
                }
                if (!entry.directory && entry.expectedBytes >= 2000000000L) {
                    throw new IllegalArgumentException("folder_size_limit");
                }
            }
            if (!pairs.isEmpty()) {
                int rootTotal = pairs.size();
                int rootIndex = 0;
                while (rootIndex < rootTotal) {
                    Object rootItem = pairs.get(rootIndex);
                    rootIndex++;
                    g3.b_2 rootPair = (g3.b_2) rootItem;
                    if (s3.g.a(rootPair.V, rootName.concat("/")) && ((Entry) rootPair.U).directory) {
                        int capacity = h3.t_2.b(h3.k_2.g(pairs));
                        LinkedHashMap directoryFlags = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                        int flagTotal = pairs.size();
                        int flagIndex = 0;
                        while (flagIndex < flagTotal) {
                            Object item = pairs.get(flagIndex);
                            flagIndex++;
                            g3.b_2 pair = (g3.b_2) item;
                            directoryFlags.put(z3.d_2.r((String) pair.V, '/'), Boolean.valueOf(((Entry) pair.U).directory));
                        }
                        // Every ancestor of an entry must itself be listed as a directory
                        int parentTotal = pairs.size();
                        int parentIndex = 0;
                        while (parentIndex < parentTotal) {
                            Object item = pairs.get(parentIndex);
                            parentIndex++;
                            List<String> parts = z3.d_2.n(z3.d_2.r((String) ((g3.b_2) item).V, '/'), new char[]{});
                            int partCount = parts.size();
                            for (int depth = 1; depth < partCount; depth++) {
                                if (!s3.g.a(directoryFlags.get(h3.i_2.l((Iterable) h3.i_2.o((Iterable) parts, depth), "/", null, 62)), Boolean.TRUE)) {
                                    throw new IllegalArgumentException("folder_path_invalid");
                                }
                            }
                        }
                        // Stored archive size: end record plus local and central headers and name twice per entry
                        int estimateTotal = pairs.size();
                        long estimated = 22;
                        int estimateIndex = 0;
                        long fileBytes = 0;
                        while (estimateIndex < estimateTotal) {
                            Object item = pairs.get(estimateIndex);
                            estimateIndex++;
                            g3.b_2 pair = (g3.b_2) item;
                            Entry entry = (Entry) pair.U;
                            String path = (String) pair.V;
                            long contentBytes = entry.directory ? 0L : Math.max(0L, entry.expectedBytes);
                            fileBytes += contentBytes;
                            estimated += path.getBytes(z3.a_2.a).length * 2L + contentBytes + 76;
                            if (estimated >= 2000000000L) {
                                throw new IllegalArgumentException("folder_size_limit");
                            }
                        }
                        long overhead = estimated - fileBytes;
                        byte[] buffer = new byte[131072];
                        Iterable sortedPairs = (Iterable) h3.i_2.n(pairs, new Comparator() {
                            @Override
                            public int compare(Object first, Object second) {
                                return m4.a((String) ((g3.b_2) first).V, (String) ((g3.b_2) second).V);
                            }
                        });
                        ArrayList preparedEntries = new ArrayList(h3.k_2.g(sortedPairs));
                        Iterator it = sortedPairs.iterator();
                        long readBytes = 0;
                        while (it.hasNext()) {
                            g3.b_2 pair = (g3.b_2) it.next();
                            Entry entry = (Entry) pair.U;
                            String path = (String) pair.V;
                            checkCancelled(cancelled);
                            entry.verify.a();
                            if (entry.directory) {
                                preparedEntries.add(new Prepared(entry, path, 0L, 0L, h3.q_2.U));
                            } else {
                                CRC32 crc32 = new CRC32();
                                ArrayList hashes = new ArrayList();
                                Closeable source = (Closeable) entry.open.a();
                                Throwable sourceError = null;
                                long fileLength = 0;
                                try {
                                    InputStream inputStream = (InputStream) source;
                                    while (true) {
                                        checkCancelled(cancelled);
                                        int count = readFully(inputStream, buffer, 131072);
                                        if (count == 0) {
                                            break;
                                        }
                                        fileLength += count;
                                        readBytes += count;
                                        if (readBytes + overhead >= 2000000000L) {
                                            throw new IllegalArgumentException("folder_size_limit");
                                        }
                                        if (entry.expectedBytes >= 0 && fileLength > entry.expectedBytes) {
                                            throw new IllegalArgumentException("folder_source_changed");
                                        }
                                        crc32.update(buffer, 0, count);
                                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                        byte[] chunk = Arrays.copyOf(buffer, count);
                                        s3.g.d("copyOf(...)", chunk);
                                        byte[] digest = messageDigest.digest(chunk);
                                        s3.g.d("digest(...)", digest);
                                        hashes.add(digest);
                                    }
                                } catch (Throwable error) {
                                    sourceError = error;
                                    throw error;
                                } finally {
                                    D4.a(source, sourceError);
                                }
                                if (entry.expectedBytes >= 0 && fileLength != entry.expectedBytes) {
                                    throw new IllegalArgumentException("folder_source_changed");
                                }
                                entry.verify.a();
                                preparedEntries.add(new Prepared(entry, path, fileLength, crc32.getValue(), hashes));
                            }
                        }
                        s3.k_2 writtenBytes = new s3.k_2();
                        ZipOutputStream zipOutputStream = new ZipOutputStream(new BoundedOutputStream(output, writtenBytes, limits), z3.a_2.a);
                        Throwable zipError = null;
                        try {
                            Iterator preparedIterator = preparedEntries.iterator();
                            while (preparedIterator.hasNext()) {
                                Prepared prepared = (Prepared) preparedIterator.next();
                                checkCancelled(cancelled);
                                Entry entry = prepared.entry;
                                List hashes = prepared.hashes;
                                long entrySize = prepared.size;
                                entry.verify.a();
                                ZipEntry zipEntry = new ZipEntry(prepared.path);
                                zipEntry.setMethod(0);
                                zipEntry.setSize(entrySize);
                                zipEntry.setCompressedSize(entrySize);
                                zipEntry.setCrc(prepared.crc);
                                zipEntry.setTime(315532800000L);
                                zipOutputStream.putNextEntry(zipEntry);
                                if (!entry.directory) {
                                    Closeable source = (Closeable) entry.open.a();
                                    Throwable sourceError = null;
                                    try {
                                        InputStream inputStream = (InputStream) source;
                                        long remaining = entrySize;
                                        int chunkIndex = 0;
                                        while (remaining > 0) {
                                            checkCancelled(cancelled);
                                            int wanted = (int) Math.min(131072, remaining);
                                            int count = readFully(inputStream, buffer, wanted);
                                            if (count != wanted || chunkIndex >= hashes.size()) {
                                                throw new IllegalArgumentException("folder_source_changed");
                                            }
                                            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                            byte[] chunk = Arrays.copyOf(buffer, count);
                                            s3.g.d("copyOf(...)", chunk);
                                            if (!MessageDigest.isEqual(messageDigest.digest(chunk), (byte[]) hashes.get(chunkIndex))) {
                                                throw new IllegalArgumentException("folder_source_changed");
                                            }
                                            zipOutputStream.write(buffer, 0, count);
                                            remaining -= count;
                                            chunkIndex++;
                                        }
                                        if (inputStream.read() != -1 || chunkIndex != hashes.size()) {
                                            throw new IllegalArgumentException("folder_source_changed");
                                        }
                                    } catch (Throwable error) {
                                        sourceError = error;
                                        throw error;
                                    } finally {
                                        D4.a(source, sourceError);
                                    }
                                }
                                entry.verify.a();
                                zipOutputStream.closeEntry();
                            }
                            checkCancelled(cancelled);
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
                                    if (!((Prepared) item).entry.directory && (fileCount = fileCount + 1) < 0) {
                                        h3.j_2.f();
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
                                        h3.j_2.f();
                                        throw null;
                                    }
                                }
                            }
                            return new Info(rootName, entryCount, fileCount, directoryCount, writtenBytes.U);
                        } catch (Throwable error) {
                            zipError = error;
                            throw error;
                        } finally {
                            D4.a(zipOutputStream, zipError);
                        }
                    }
                }
            }
            throw new IllegalArgumentException("folder_path_invalid");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
