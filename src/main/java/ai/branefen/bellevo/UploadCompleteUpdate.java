/*
 * Records a server result on a task record in place. A result with a receipt marks the task
 * duplicate and copies that receipt. Any other result marks it uploaded, keeps the whole result as
 * response, and sets loaded to total. Both paths then clear lastError and reset nextAttemptAt.
 */
package ai.branefen.bellevo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

final class UploadCompleteUpdate extends Lambda implements Function1 {
    public final JSONObject result;

    public UploadCompleteUpdate(JSONObject jSONObject) {
        super(1);
        this.result = jSONObject;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            Intrinsics.checkNotNullParameter(jSONObject, "it");
            JSONObject jSONObject2 = this.result;
            if (jSONObject2.has("receipt")) {
                jSONObject.put("state", "duplicate").put("receipt", jSONObject2.getJSONObject("receipt"));
            } else {
                // Setting loaded to total makes progress read complete; getLong throws if the task
                // has no total.
                jSONObject.put("state", "uploaded").put("response", jSONObject2).put("loaded", jSONObject.getLong("total"));
            }
            jSONObject.put("lastError", JSONObject.NULL).put("nextAttemptAt", 0);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
