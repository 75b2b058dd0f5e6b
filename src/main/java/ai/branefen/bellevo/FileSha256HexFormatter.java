package ai.branefen.bellevo;

import java.util.Arrays;

/**
 * Formats each byte as two lowercase hex digits, so -1 gives ff.
 */
final class FileSha256HexFormatter extends s3.h implements r3.l_2 {

    public static final FileSha256HexFormatter INSTANCE = new FileSha256HexFormatter(1);

    public FileSha256HexFormatter(int arity) {
        super(arity);
    }

    @Override
    public final Object d(Object v) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) v).byteValue())}, 1));
    }
}
