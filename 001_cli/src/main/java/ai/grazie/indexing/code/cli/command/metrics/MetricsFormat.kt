package ai.grazie.indexing.code.cli.command.metrics

import java.util.Locale

/** Short duration for table cells, e.g. "350ms", "6s", "1m 42s", "2h 5m". */
internal fun formatDuration(ms: Long): String = when {
    ms < 1_000 -> "${ms}ms"
    ms < 60_000 -> "${ms / 1_000}s"
    // Seconds are truncated, not rounded: 102_999 ms shows as "1m 42s".
    ms < 3_600_000 -> "${ms / 60_000}m ${ms / 1_000 % 60}s"
    else -> "${ms / 3_600_000}h ${ms / 60_000 % 60}m"
}

/** Short token count of at most 7 characters, e.g. "850", "1.2k", "272k", "3.4M". */
internal fun formatTokens(n: Long): String = when {
    n < 1_000 -> "$n"
    // %.1f rounds, so 99_999 shows as "100.0k".
    n < 100_000 -> String.format(Locale.ROOT, "%.1fk", n / 1_000.0)
    // Integer division truncates: 272_999 shows as "272k".
    n < 1_000_000 -> "${n / 1_000}k"
    else -> String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0)
}
