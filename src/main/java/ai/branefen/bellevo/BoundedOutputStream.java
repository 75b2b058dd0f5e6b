package ai.branefen.bellevo;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

public final class BoundedOutputStream extends FilterOutputStream {
    public final s3.k_2 bytesWritten;

    public final void close() throws IOException {
        flush();
    }

    public final void write(int i) throws IOException {
        if (this.bytesWritten.U + 1 >= 2000000000L) {
            throw new IllegalArgumentException("folder_size_limit");
        }
        this.out.write(i);
        this.bytesWritten.U++;
    }

    public final void write(byte[] bytes, int offset, int length) throws IOException {
        s3.g.e("bytes", bytes);
        if (this.bytesWritten.U + length >= 2000000000L) {
            throw new IllegalArgumentException("folder_size_limit");
        }
        this.out.write(bytes, offset, length);
        this.bytesWritten.U += length;
    }

    public BoundedOutputStream(FileOutputStream outputStream, s3.k_2 bytesWritten, FolderTransferArchive.Limits limits) {
        super(outputStream);
        this.bytesWritten = bytesWritten;
    }
}
