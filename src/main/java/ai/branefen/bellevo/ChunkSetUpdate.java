/*
 * A one-argument function that writes upload progress into the JSON object it receives. The
 * captured chunk set goes in sorted under uploadedChunks, and the captured count goes under
 * loaded. It changes that object in place and returns Unit, so the caller goes on using the same
 * object.
 */
package ai.branefen.bellevo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChunkSetUpdate extends Lambda implements Function1 {
    public final Set chunks;
    public final long loaded;

    public ChunkSetUpdate(Set set, long loaded) {
        super(1);
        this.chunks = set;
        this.loaded = loaded;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            Intrinsics.checkNotNullParameter(jSONObject, "it");
            // The set is copied to a list first, so the sorting below works on a copy and never
            // reorders the set itself.
            Collection collection = CollectionsKt.toList(this.chunks);
            List sorted;
            // Zero or one chunk needs no sorting.
            if (collection.size() <= 1) {
                sorted = CollectionsKt.toList(collection);
            } else {
                // All elements must be mutually Comparable, or Arrays.sort throws
                // ClassCastException; for example {5, 1, 3} becomes [1, 3, 5].
                Comparable[] comparables = (Comparable[]) collection.toArray(new Comparable[0]);
                if (comparables.length > 1) {
                    Arrays.sort(comparables);
                }
                sorted = ArraysKt.asList(comparables);
            }
            // put returns the same object, so loaded is chained onto it; any earlier
            // uploadedChunks or loaded value is replaced.
            jSONObject.put("uploadedChunks", new JSONArray((Collection<?>) sorted)).put("loaded", this.loaded);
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
