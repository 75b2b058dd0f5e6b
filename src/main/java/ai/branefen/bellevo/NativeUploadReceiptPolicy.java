/*
 * Chooses which upload receipts to drop once the list grows large, returning their ids rather than
 * removing anything itself. idsToEvict keeps only acknowledged, terminal entries without payload,
 * orders them oldest first, and returns the ids of all but the newest 1000 of them. Entry is an
 * immutable value record compared on all five fields.
 */
package ai.branefen.bellevo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class NativeUploadReceiptPolicy {

	public static List idsToEvict(ArrayList entries) {
		// The threshold counts all entries, not only evictable ones, so below 1500 nothing is
		// returned.
		if (entries.size() < 1500)
			return CollectionsKt.emptyList();
		ArrayList<Entry> evictable = new ArrayList<>();
		for (Object item : entries) {
			Entry entry = (Entry) item;
			// Only entries meeting all three conditions are candidates; any other entry is kept
			// regardless of its age.
			if (entry.acknowledged && entry.terminal && !entry.hasPayload)
				evictable.add(entry);
		}
		// Oldest first, ties broken by id
		List sorted = CollectionsKt.sortedWith(evictable, (Comparator<Entry>) (x, y) -> {
			int compare = ComparisonsKt.compareValues(x.updatedAt, y.updatedAt);
			if (compare != 0)
				return compare;
			return ComparisonsKt.compareValues(x.id, y.id);
		});
		// Keeps the newest 1000 candidates: with 1200 candidates the first 200 ids are returned,
		// and with 800 the max clamps the count to zero.
		int count = Math.max(0, sorted.size() - 1000);
		ArrayList<String> ids = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			ids.add(((Entry) sorted.get(i)).id);
		}
		return ids;
	}

	public static final class Entry {
		public final String id;
		public final boolean acknowledged;
		public final boolean terminal;
		public final boolean hasPayload;
		public final long updatedAt;

		public Entry(String id, boolean acknowledged, boolean terminal, boolean hasPayload, long updatedAt) {
			this.id = id;
			this.acknowledged = acknowledged;
			this.terminal = terminal;
			this.hasPayload = hasPayload;
			this.updatedAt = updatedAt;
		}

		@Override
		public final boolean equals(Object object) {
			if (this == object)
				return true;
			if (!(object instanceof Entry))
				return false;
			Entry entry = (Entry) object;
			if (!Intrinsics.areEqual(id, entry.id))
				return false;
			if (acknowledged != entry.acknowledged)
				return false;
			if (terminal != entry.terminal)
				return false;
			if (hasPayload != entry.hasPayload)
				return false;
			return updatedAt == entry.updatedAt;
		}

		@Override
		public final int hashCode() {
			// Combines the fields in declaration order with multiplier 31, covering the same
			// fields that equals compares.
			return Long.hashCode(updatedAt) + ((Boolean.hashCode(hasPayload)
					+ ((Boolean.hashCode(terminal) + ((Boolean.hashCode(acknowledged) + (id.hashCode() * 31)) * 31)) * 31)) * 31);
		}

		@Override
		public final String toString() {
			return "Entry(id=" + id + ", acknowledged=" + acknowledged + ", terminal=" + terminal
					+ ", hasPayload=" + hasPayload + ", updatedAt=" + updatedAt + ")";
		}
	}
}
