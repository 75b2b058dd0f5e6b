/*
 * Turns an HTTP retry hint into a Hint, which holds an absolute retry time in epoch milliseconds
 * (or none) and whether a retry is allowed. The value is trimmed and screened. It is then read as
 * a delay in seconds when it is all digits, or matched against three GMT date layouts otherwise.
 * The result is refused when it lies more than a day ahead, and is otherwise clamped to no earlier
 * than now.
 */
package ai.branefen.bellevo;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NativeUploadRetryPolicy {
    /**
     * now must be in epoch milliseconds, because it is compared with parsed date times. Input that
     * is empty, over-long, holds a control character or fails to parse gives Hint(null, true): a
     * retry is allowed but no time is hinted.
     */
    public static final Hint parseRetryHint(long now, String str) {
        String value;
        if (str == null || (value = StringsKt.trim((CharSequence) str).toString()) == null) {
            value = "";
        }
        if (value.length() == 0 || value.length() > 128) {
            return new Hint(null, 3);
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return new Hint(null, 3);
            }
        }
        // A value made only of digits is a delay in seconds; anything else must be an HTTP date.
        boolean allDigits = true;
        int index = 0;
        while (true) {
            // The flag is reset on every pass and set only once index runs past the last
            // character. So "120" ends true, while "12a" ends false at the letter. The range from
            // '0' to before ':' is exactly the ten ASCII digits.
            allDigits = false;
            if (index < value.length()) {
                char charAt = value.charAt(index);
                if (!('0' <= charAt && charAt < ':')) {
                    break;
                }
                index++;
            } else {
                allDigits = true;
                break;
            }
        }
        // This stays Long.MAX_VALUE when the delay would overflow, which lies more than a day
        // ahead, so the retry is refused.
        Long retryAt = Long.valueOf(Long.MAX_VALUE);
        if (allDigits) {
            Long seconds = StringsKt.toLongOrNull(value);
            if (seconds == null) {
                return new Hint(retryAt, false);
            }
            long delaySeconds = seconds.longValue();
            long j = 1000;
            // Checks that delay*1000 + now fits in a long before computing it. For example, now
            // 1,000,000 with "120" gives 1,120,000.
            if (delaySeconds <= (Long.MAX_VALUE - now) / j) {
                retryAt = Long.valueOf((delaySeconds * j) + now);
            }
        } else {
            retryAt = null;
            for (String pattern : CollectionsKt.listOf(new String[]{"EEE, dd MMM yyyy HH:mm:ss 'GMT'", "EEEE, dd-MMM-yy HH:mm:ss 'GMT'", "EEE MMM d HH:mm:ss yyyy"})) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Strict parsing rejects out-of-range fields such as day 32. The Locale.US above
                // keeps English day and month names parseable whatever the device locale is.
                simpleDateFormat.setLenient(false);
                ParsePosition parsePosition = new ParsePosition(0);
                Date parse = simpleDateFormat.parse(value, parsePosition);
                // The whole value must be consumed, so a date followed by extra text fails that
                // layout.
                if (parse != null && parsePosition.getIndex() == value.length()) {
                    retryAt = Long.valueOf(parse.getTime());
                    break;
                }
            }
            if (retryAt == null) {
                return new Hint(null, 3);
            }
        }
        long longValue = retryAt.longValue();
        // A time more than 86,400,000 ms (one day) ahead is kept but the retry is refused, as with
        // a 90000-second delay. Otherwise a past date is raised to now.
        return longValue - now > 86400000L ? new Hint(retryAt, false) : new Hint(Long.valueOf(Math.max(now, longValue)), 2);
    }

    public static final class Hint {
        public final Long at;
        public final boolean retryAllowed;

        /**
         * Bit 1 of i replaces l with null, and retryAllowed is always true. The callers here pass
         * 3 for no time and 2 to keep l.
         */
        public Hint(Long l, int i) {
            this((i & 1) != 0 ? null : l, true);
        }

        public Hint(Long l, boolean z) {
            this.at = l;
            this.retryAllowed = z;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof Hint) {
                    Hint hint = (Hint) obj;
                    if (Intrinsics.areEqual(this.at, hint.at) && this.retryAllowed == hint.retryAllowed) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            Long l = this.at;
            return Boolean.hashCode(this.retryAllowed) + ((l == null ? 0 : l.hashCode()) * 31);
        }

        @Override
        public final String toString() {
            return "Hint(at=" + this.at + ", retryAllowed=" + this.retryAllowed + ")";
        }
    }
}
