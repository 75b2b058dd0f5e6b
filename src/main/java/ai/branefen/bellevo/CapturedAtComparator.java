/*
 * Orders JSON objects by their capturedAt strings, compared lexicographically; optString turns a
 * missing key into an empty string rather than throwing.
 */
package ai.branefen.bellevo;

import java.util.Comparator;

import org.json.JSONObject;

import kotlin.comparisons.ComparisonsKt;

public final class CapturedAtComparator<T> implements Comparator {
    @Override
    public final int compare(Object o, Object o1) {
        return ComparisonsKt.compareValues(((JSONObject) o).optString("capturedAt"), ((JSONObject) o1).optString("capturedAt"));
    }
}
