/*
 * Formats byte counts as GiB text, showing a dash for missing or negative sizes.
 */
package dev.spawn.android.data.model

import java.util.Locale
import kotlin.math.roundToInt

/** Format bytes as GiB display string. */
fun formatGib(bytes: Long?): String {
    if (bytes == null || bytes < 0) return "—"
    val gib = bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
    // Under 10 GiB keeps one decimal, e.g. 5368709120 bytes gives 5.0G.
    if (gib < 10.0) return "%.1fG".format(Locale.US, gib)
    return "${gib.roundToInt()}G"
}
