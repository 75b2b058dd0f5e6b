package ai.branefen.bellevo;

import java.util.Arrays;

/**
 * Formats one byte as two lowercase hex digits, so -1 becomes "ff".
 */
final class NativeUploadQueue$hash$1 extends D1.i implements C1.l_2 {
	public static final NativeUploadQueue$hash$1 INSTANCE = new NativeUploadQueue$hash$1(1);

	public NativeUploadQueue$hash$1(int arity) {
		super(arity);
	}

	@Override
	public final Object c(Object object) {
		byte value = ((Number) object).byteValue();
		Object[] args = new Object[] { value };
		return String.format("%02x", Arrays.copyOf(args, args.length));
	}
}
