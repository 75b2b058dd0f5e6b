package ai.branefen.bellevo;

import java.util.Comparator;

import org.json.JSONObject;

import kotlin.comparisons.ComparisonsKt;

/**
 * The order of sharedFiles: share records by their receivedAt text, oldest first (the timestamps
 * share one fixed UTC format, so their text order is their time order).
 */
public final class ReceivedAtComparator<T> implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return ComparisonsKt.compareValues(((JSONObject) left).optString("receivedAt"), ((JSONObject) right).optString("receivedAt"));
    }
}
