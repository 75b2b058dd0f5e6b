/*
 * Orders queue records by ascending updatedAt; a record without one sorts as 0, and anything but a
 * JSONObject fails the cast.
 */
package ai.branefen.bellevo;

import java.util.Comparator;

import org.json.JSONObject;

public final class UpdatedAtComparator<T> implements Comparator {
  @Override
  public final int compare(Object a, Object b) {
    return Long.compare(((JSONObject) a).optLong("updatedAt"),
        ((JSONObject) b).optLong("updatedAt"));
  }
}
