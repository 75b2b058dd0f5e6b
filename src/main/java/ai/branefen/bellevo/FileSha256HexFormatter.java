/*
 * Turns one digest byte into two lowercase hex digits for NativeUploadQueue.hashFile's
 * joinToString; %02x on a Byte is unsigned, so -16 gives f0 and 5 gives 05.
 */
package ai.branefen.bellevo;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FileSha256HexFormatter extends Lambda implements Function1 {

    public static final FileSha256HexFormatter INSTANCE = new FileSha256HexFormatter(1);

    public FileSha256HexFormatter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object v) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) v).byteValue())}, 1));
    }
}
