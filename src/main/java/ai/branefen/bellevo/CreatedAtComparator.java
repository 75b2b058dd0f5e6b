/*
 * Orders JSON objects by their numeric createdAt, smallest value first.
 */
package ai.branefen.bellevo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import org.json.JSONObject;

public final class CreatedAtComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T t, T t2) {
        try {
            // getLong throws JSONException when createdAt is absent or not numeric, so one bad
            // element aborts the whole sort instead of being placed somewhere.
            return ComparisonsKt.compareValues(((JSONObject) t).getLong("createdAt"), ((JSONObject) t2).getLong("createdAt"));
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows the checked JSON error without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
