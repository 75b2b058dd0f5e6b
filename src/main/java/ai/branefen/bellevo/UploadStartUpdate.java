/*
 * Marks a task record as uploading and clears its lastError in place, through one shared stateless
 * instance that serves as a Kotlin one-argument function.
 */
package ai.branefen.bellevo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

final class UploadStartUpdate extends Lambda implements Function1 {

    public static final UploadStartUpdate INSTANCE = new UploadStartUpdate(1);

        public UploadStartUpdate(int arity) {
                super(arity);
                }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            // A null record fails here, before any field is written.
            Intrinsics.checkNotNullParameter(jSONObject, "it");
            jSONObject.put("state", "uploading").put("lastError", JSONObject.NULL);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // The JSONException from put is checked, so it is rethrown undeclared rather than
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
