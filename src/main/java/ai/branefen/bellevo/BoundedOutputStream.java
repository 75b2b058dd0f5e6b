/*
 * Wraps the archive's FileOutputStream, adds every byte written to a caller-owned Ref.LongRef
 * counter, and throws IllegalArgumentException("folder_size_limit") before any write that would
 * bring the total to 2,000,000,000 bytes or more.
 */
package ai.branefen.bellevo;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class BoundedOutputStream extends FilterOutputStream {
    public final Ref.LongRef bytesWritten;

    /**
     * This only flushes, so closing this stream, or a ZipOutputStream over it, leaves the wrapped
     * file stream open.
     */
    public final void close() throws IOException {
        flush();
    }

    public final void write(int i) throws IOException {
        if (this.bytesWritten.element + 1 >= 2000000000L) {
            throw new IllegalArgumentException("folder_size_limit");
        }
        this.out.write(i);
        this.bytesWritten.element++;
    }

    public final void write(byte[] bytes, int offset, int length) throws IOException {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        // With 1,999,999,990 bytes counted, a 10-byte write is refused, so the total stays at most
        // 1,999,999,999. A refused write sends nothing on.
        if (this.bytesWritten.element + length >= 2000000000L) {
            throw new IllegalArgumentException("folder_size_limit");
        }
        // The whole range goes straight to the wrapped stream rather than through
        // FilterOutputStream's byte-by-byte loop, and is then counted once.
        this.out.write(bytes, offset, length);
        this.bytesWritten.element += length;
    }

    public BoundedOutputStream(FileOutputStream outputStream, Ref.LongRef bytesWritten, FolderTransferArchive.Limits limits) {
        super(outputStream);
        this.bytesWritten = bytesWritten;
    }
}
