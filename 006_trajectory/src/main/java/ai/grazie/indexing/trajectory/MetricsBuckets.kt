/*
 * Sorts change sizes and edited-file counts into fixed, labelled ranges and tallies how often each
 * label occurs. Each bin list is scanned in order, and the first bin whose predicate matches
 * supplies the label. The histogram step pre-seeds the ordered labels so that empty ranges still
 * show up.
 */
package ai.grazie.indexing.trajectory

object MetricsBuckets {

    private data class Bin(val label: String, val contains: (Long) -> Boolean)

    /**
     * The ranges are contiguous and together cover every Long, so first never fails and negatives
     * fall into "0"; for example, 250 maps to "200–999".
     */
    private val PATCH_BINS = listOf(
        Bin("0") { it <= 0L },
        Bin("1–9") { it in 1..9 },
        Bin("10–49") { it in 10..49 },
        Bin("50–199") { it in 50..199 },
        Bin("200–999") { it in 200..999 },
        Bin("1000+") { it >= 1000 }
    )

    private val FILES_BINS = listOf(
        Bin("0") { it <= 0L },
        Bin("1") { it == 1L },
        Bin("2–3") { it in 2..3 },
        Bin("4–9") { it in 4..9 },
        Bin("10+") { it >= 10 }
    )

    val PATCH_LABELS: List<String> = PATCH_BINS.map { it.label }
    val FILES_LABELS: List<String> = FILES_BINS.map { it.label }

    fun patchLabel(linesChanged: Long): String =
        PATCH_BINS.first { it.contains(linesChanged) }.label

    /**
     * The Int is widened so it can use the shared Long predicates; for example, 3 maps to "2–3".
     */
    fun filesEditedLabel(files: Int): String =
        FILES_BINS.first { it.contains(files.toLong()) }.label

    // Counts values per label; the ordered labels come first, starting at zero.
    fun <T> histogram(
        orderedLabels: List<String>,
        values: List<T>,
        labelOf: (T) -> String
    ): LinkedHashMap<String, Int> {
        val out = LinkedHashMap<String, Int>()
        for (label in orderedLabels) out[label] = 0
        for (v in values) {
            val label = labelOf(v)
            // A label missing from orderedLabels is appended after them, starting at 1.
            out[label] = (out[label] ?: 0) + 1
        }
        return out
    }
}
