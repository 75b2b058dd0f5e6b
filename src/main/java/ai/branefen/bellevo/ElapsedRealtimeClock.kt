/*
 * Returns milliseconds since boot, including deep sleep, from SystemClock.elapsedRealtime.
 */
package ai.branefen.bellevo

import android.os.SystemClock

internal object ElapsedRealtimeClock {
    operator fun invoke(): Long = SystemClock.elapsedRealtime()
}
