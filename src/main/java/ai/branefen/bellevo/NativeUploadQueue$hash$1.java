package ai.branefen.bellevo;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Formats one byte as two lowercase hex digits, so -1 becomes "ff".
 */
final class NativeUploadQueue$hash$1 extends Lambda implements Function1 {
	public static final NativeUploadQueue$hash$1 INSTANCE = new NativeUploadQueue$hash$1(1);

	public NativeUploadQueue$hash$1(int arity) {
		super(arity);
	}

	@Override
	public final Object invoke(Object object) {
		byte value = ((Number) object).byteValue();
		Object[] args = new Object[] { value };
		return String.format("%02x", Arrays.copyOf(args, args.length));
	}
}
