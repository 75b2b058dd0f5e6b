package ai.branefen.bellevo;

import org.json.JSONObject;

/**
 * Record updater that leaves the passed record unchanged.
 */
final class NativeUploadRunner$run$1 extends D1.i implements C1.l_2 {

        protected NativeUploadRunner$run$1() {
                super(0);
                }

    @Override
    public final Object c(Object obj) {
        D1.h.e("it", (JSONObject) obj);
        return s1.d_2.c;
    }
}
