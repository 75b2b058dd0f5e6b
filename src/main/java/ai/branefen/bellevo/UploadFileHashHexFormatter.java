/*
 * Formats one byte, passed as any Number, as two lowercase hex digits. byteValue keeps only the
 * low eight bits, so 300 becomes 44 and prints "2c".
 */
package ai.branefen.bellevo;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class UploadFileHashHexFormatter extends Lambda implements Function1 {
	public static final UploadFileHashHexFormatter INSTANCE = new UploadFileHashHexFormatter(1);

	public UploadFileHashHexFormatter(int arity) {
		super(arity);
	}

	@Override
	public final Object invoke(Object object) {
		byte value = ((Number) object).byteValue();
		Object[] args = new Object[] { value };
		return String.format("%02x", Arrays.copyOf(args, args.length));
	}
}
