/*
 * Used by NativeUploadQueue.hash as the per-byte transform for joinToString. Formatting a Byte
 * with %02x treats it as unsigned, so byte -1 gives ff and byte 10 gives 0a.
 */
package ai.branefen.bellevo;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Formats one digest byte as two lowercase hex digits.
final class Sha256HexFormatter extends Lambda implements Function1 {

    public static final Sha256HexFormatter INSTANCE = new Sha256HexFormatter(1);

    public Sha256HexFormatter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object value) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) value).byteValue())}, 1));
    }
}
