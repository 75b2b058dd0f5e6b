package ai.branefen.bellevo;

import org.json.JSONObject;

/**
 * Record updater applied when an upload starts: state becomes uploading and any earlier error is
 * cleared.
 */
final class NativeUploadRunner$run$task$1 extends D1.i implements C1.l_2 {

    /**
     * It holds no state, so this single instance is shared.
     */
    public static final NativeUploadRunner$run$task$1 INSTANCE = new NativeUploadRunner$run$task$1(1);

        public NativeUploadRunner$run$task$1(int arity) {
                super(arity);
                }

    @Override
    public final Object c(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            D1.h.e("it", jSONObject);
            jSONObject.put("state", "uploading").put("lastError", JSONObject.NULL);
            return s1.d_2.c;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
