/*
 * Compares the two File names with String ordering through compareValues, case-sensitive;
 * NativeUploadQueue.all uses it to read records in a repeatable sequence.
 */
package ai.branefen.bellevo;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders queue record files by file name.
public final class RecordNameComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((File) first).getName(), ((File) second).getName());
    }
}
