/*
 * Validates a file handle and normalizes its metadata into a map with a sanitized name, a MIME
 * string cut to 200 characters, owned set to true and the given size and completeness.
 */
package ai.branefen.bellevo;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NativeSourceMetadata {
    /**
     * The round trip through UUID.fromString also rejects spellings that parse but print
     * differently, such as upper-case hex.
     */
    public static Map<String, Object> buildFileMetadata(String handle, String rawName, String mime, long byteLength, boolean complete) throws IOException {
        if (!Intrinsics.areEqual(UUID.fromString(handle).toString(), handle)) throw new IllegalArgumentException("invalid_file_handle");
        return MapsKt.mapOf(new Pair<String, Object>("handle", handle), new Pair<String, Object>("name", sanitizeName(rawName)), new Pair<String, Object>("mime", StringsKt.take(mime, 200)), new Pair<String, Object>("byteLength", Long.valueOf(byteLength)), new Pair<String, Object>("owned", true), new Pair<String, Object>("complete", complete));
    }

    /**
     * Drops ISO control characters and both slash kinds, then keeps at most 180 characters. For
     * example, a/b\tc becomes abc. A result that is empty or only whitespace becomes a fixed
     * placeholder.
     */
    public static String sanitizeName(String rawName) throws IOException {
        StringBuilder builder = new StringBuilder();
        int length = rawName.length();
        for (int i = 0; i < length; i++) {
            char current = rawName.charAt(i);
            if (!Character.isISOControl(current) && current != '/' && current != '\\') builder.append(current);
        }
        String stringBuilder = builder.toString();
        String name = StringsKt.take(stringBuilder, 180);
        return StringsKt.isBlank(name) ? "未命名文件" : name;
    }
}
