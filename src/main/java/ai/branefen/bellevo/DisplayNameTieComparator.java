/*
 * Orders nodes by documentId through the wrapped comparator, and looks at displayName only to
 * break its ties.
 */
package ai.branefen.bellevo;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

/**
 * Uses displayName only when documentId compares equal, matching the sort in listChildren.
 */
public final class DisplayNameTieComparator<T> implements Comparator {
  public final DocumentIdComparator primary;

  public DisplayNameTieComparator(
      DocumentIdComparator primary) {
    this.primary = primary;
  }

  @Override
  public int compare(Object left, Object right) {
    int cmp = primary.compare(left, right);
    // For example, equal ids "a" and "a" with names "x" and "y" give a negative result, while ids
    // "a" and "b" decide on their own.
    return cmp != 0 ? cmp : ComparisonsKt.compareValues(((NativeFolderTransfer.Node) left).displayName, ((NativeFolderTransfer.Node) right).displayName);
  }
}
