package ai.branefen.bellevo;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Formats one byte as two lowercase hex digits, so 10 becomes "0a" and -1 becomes "ff".
 */
final class NativeUploadQueue$hashFile$2 extends Lambda implements Function1 {
	public static final NativeUploadQueue$hashFile$2 INSTANCE = new NativeUploadQueue$hashFile$2(1);

	public NativeUploadQueue$hashFile$2(int arity) {
		super(arity);
	}

	@Override
	public final Object invoke(Object object) {
		byte value = ((Number) object).byteValue();
		Object[] args = new Object[] { value };
		return String.format("%02x", Arrays.copyOf(args, args.length));
	}
}
