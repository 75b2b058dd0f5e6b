/*
 * Formats one byte as two lowercase hex digits: for example, -1 gives "ff" and 10 gives "0a".
 * Joining these over a byte array yields its hex text.
 */
package ai.branefen.bellevo;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class SourceHashHexFormatter extends Lambda<CharSequence> implements Function1<Byte, CharSequence> {
    public static final SourceHashHexFormatter INSTANCE = new SourceHashHexFormatter(1);

    public SourceHashHexFormatter(int arity) {
        super(arity);
    }

    @Override
    public final CharSequence invoke(Byte b) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b.byteValue())}, 1));
    }
}
