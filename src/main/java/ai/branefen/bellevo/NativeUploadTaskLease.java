/*
 * Gives an upload id an exclusive lease backed by an OS file lock on "<id>.active.lock" inside the
 * store's upload-queue directory. Open leases are also tracked by path in a static set under
 * lockMonitor. This is needed because a second tryLock in the same process throws
 * OverlappingFileLockException rather than waiting. acquire validates the id and paths and returns
 * null while the lease is held elsewhere. deleteLeaseFile must run before close, which releases
 * the lock, closes the file and forgets the path.
 */
package ai.branefen.bellevo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.LinkedHashSet;
import java.util.UUID;

import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class NativeUploadTaskLease implements AutoCloseable {
    /**
     * Guarded by lockMonitor, and makes a second close do nothing.
     */
    public boolean closed;
    public final RandomAccessFile file;
    public final FileLock fileLock;
    public final File leaseFile;
    public static final Object lockMonitor = new Object();
    /**
     * Holds the lock-file paths whose leases are open in this process.
     */
    public static final LinkedHashSet<String> activePaths = new LinkedHashSet<>();

    public NativeUploadTaskLease(RandomAccessFile randomAccessFile, FileLock fileLock, File file) {
        this.file = randomAccessFile;
        this.fileLock = fileLock;
        this.leaseFile = file;
    }

    @Override
    public final void close() throws IOException {
        // The nested finally blocks close the file and drop the path even if releasing the lock
        // throws.
        synchronized (lockMonitor) {
            if (!this.closed) {
                this.closed = true;
                try {
                    this.fileLock.release();
                } finally {
                    try {
                        this.file.close();
                    } finally {
                        activePaths.remove(this.leaseFile.getPath());
                    }
                }
            }
        }
    }

    /**
     * Requires the lease to be still open and its path registered. The file must resolve to itself
     * with no symlink and must be empty. A lock file that is already gone passes the checks and
     * nothing is deleted.
     */
    public final void deleteLeaseFile() throws IOException {
        synchronized (lockMonitor) {
            if (this.closed || !activePaths.contains(this.leaseFile.getPath()) || !Intrinsics.areEqual(this.leaseFile.getCanonicalFile(), this.leaseFile.getAbsoluteFile()) || this.leaseFile.length() != 0) {
              throw new IllegalArgumentException("invalid_file_handle");
            }
            if (this.leaseFile.exists() && !this.leaseFile.delete()) {
              throw new IllegalStateException("native_upload_storage_failed");
            }
        }
    }

    public static final class Companion {
        public static final NativeUploadTaskLease acquire(File file, String id) throws IOException {
            NativeUploadTaskLease lease;
            synchronized (NativeUploadTaskLease.lockMonitor) {
                // UUID.fromString throws on a malformed id. The round trip also rejects forms it
                // accepts but reformats, such as uppercase or "0-0-0-0-0".
                if (!Intrinsics.areEqual(UUID.fromString(id).toString(), id)) {
                    throw new IllegalArgumentException("invalid_file_handle");
                }
                // The store directory must exist and must resolve to the same path canonically, so
                // a symlink or ".." in the path is refused.
                if (!file.isDirectory() || !Intrinsics.areEqual(file.getCanonicalFile(), file.getAbsoluteFile())) {
                    throw new IllegalArgumentException("invalid_native_store");
                }
                File queueDir = new File(file, "upload-queue");
                if (!Intrinsics.areEqual(queueDir.getCanonicalFile(), queueDir.getAbsoluteFile())) {
                    throw new IllegalArgumentException("invalid_file_handle");
                }
                if (!queueDir.isDirectory() && !queueDir.mkdir()) {
                    throw new IllegalStateException("native_upload_store_unavailable");
                }
                File lockFile = new File(queueDir, id.concat(".active.lock"));
                if (!Intrinsics.areEqual(lockFile.getCanonicalFile(), lockFile.getAbsoluteFile())) {
                    throw new IllegalArgumentException("invalid_file_handle");
                }
                // A path already leased in this process yields null without opening the file
                // again.
                boolean contains = NativeUploadTaskLease.activePaths.contains(lockFile.getPath());
                lease = null;
                if (!contains) {
                    RandomAccessFile randomAccessFile = new RandomAccessFile(lockFile, "rw");
                    try {
                        // Clears read and write access for everyone, then grants both back to the
                        // owner only.
                        lockFile.setReadable(false, false);
                        lockFile.setReadable(true, true);
                        lockFile.setWritable(false, false);
                        lockFile.setWritable(true, true);
                        FileLock tryLock = null;
                        try {
                            // Returns null when another process holds the lock.
                            tryLock = randomAccessFile.getChannel().tryLock();
                        } catch (OverlappingFileLockException unused) {
                            // Another channel of this process already holds the lock.
                        }
                        if (tryLock == null) {
                            randomAccessFile.close();
                        } else {
                            NativeUploadTaskLease.activePaths.add(lockFile.getPath());
                            lease = new NativeUploadTaskLease(randomAccessFile, tryLock, lockFile);
                        }
                    } catch (Exception e) {
                        randomAccessFile.close();
                        throw e;
                    }
                }
            }
            return lease;
        }

        /**
         * True only if a lease could be taken at this moment. It is closed straight away.
         */
        public static final boolean isLeaseAvailable(File file, String id) throws IOException, IllegalAccessException, InvocationTargetException {
            NativeUploadTaskLease acquire = NativeUploadTaskLease.Companion.acquire(file, id);
            if (acquire == null) {
                return false;
            }
            // Closing releases the lock and the path, so a real acquire can follow.
            AutoCloseableKt.closeFinally(acquire, null);
            return true;
        }
    }
}
