/*
 * Orders folder nodes by plain string comparison of their documentId, giving a repeatable order
 * for the same set of ids.
 */
package ai.branefen.bellevo;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class DocumentIdComparator<T> implements Comparator{
    @Override
    public final int compare(Object left, Object right) {
        return ComparisonsKt.compareValues(((NativeFolderTransfer.Node) left).documentId, ((NativeFolderTransfer.Node) right).documentId);
    }
}
