/*
 * Summarizes the logged usage data for the `stats` command and prints it either as JSON or as a
 * fixed-width text report. `run` gets a `StatsReader` from the application DI container. It loads
 * the requested days, summarizes them, and then picks the output format. `renderSummary` builds
 * the whole report inside one `print` block. The `--errors` flag decides whether error counts, the
 * recent-errors list or the tip line appear. Small helpers shorten repository URLs, turn
 * milliseconds into minutes and seconds, and right-align counts so the columns line up.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.indexing.code.cli.stats.StatsReader
import ai.grazie.indexing.code.cli.stats.model.StatsSummary
import ai.grazie.indexing.code.cli.stats.model.statsJson
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.faint
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.print
import ai.grazie.indexing.code.cli.view.text

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.check
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString

import org.kodein.di.instance

/**
 * Shows usage statistics from the CLI stats log.
 * Displays aggregated data: total searches, semantic search counts, average
 * durations, and per-repository breakdowns.
 */
class StatsCommand : CliktCommand(name = "stats", help = "Show usage statistics") {
    /**
     * Clikt rejects negative values before `run` starts, so `run` only ever sees zero or a
     * positive number of days.
     */
    private val days by option("--days", help = "Show stats for the last N days. Default 10. Use 0 for all available history.")
        .int().default(10).check("--days must be non-negative") { it >= 0 }
    private val showErrors by option("--errors", help = "Include error counts in the per-day breakdown and list recent errors.")
        .flag()
    private val jsonOutput by option("--json-output", help = "Output summarized stats as JSON").flag()

    /**
     * `runBlocking` lets the suspending `renderSummary` be called from Clikt's non-suspending
     * `run`.
     */
    override fun run() = runBlocking {
        val reader by ApplicationDI.di.instance<StatsReader>()
        // A value of 0 becomes null, which asks the reader for all available history instead of a
        // day count.
        val loadedDays = reader.loadDays(if (days > 0) days else null)
        // The summary is built before the emptiness check, so `--json-output` still prints a
        // summary when no days were loaded.
        val summary = reader.summarize(loadedDays)
        // With no loaded days, the text report is replaced by a single message and the method
        // returns early.
        if (loadedDays.isEmpty()) {
            if (jsonOutput) {
                println(statsJson.encodeToString(summary))
            } else {
                print {
                    text("No stats data found.")
                }
            }
            return@runBlocking
        }

        if (jsonOutput) {
            println(statsJson.encodeToString(summary))
        } else {
            renderSummary(summary)
        }
    }

    private suspend fun renderSummary(summary: StatsSummary) {
        print {
            bold("=== Embark CLI Stats ===")
            br()
            text("  Total Searches:      ${summary.totalSearches}")
            newline()
            text("  Semantic Searches:   ${summary.semanticSearches}")
            newline()
            // A null average means there is nothing to average, and it prints as N/A.
            text("  Avg Search Duration: ${summary.avgSearchDurationMs?.let { "${it}ms" } ?: "N/A"}")
            newline()
            text("  Total Indexings:     ${summary.totalIndexings}")
            newline()
            text("  Avg Index Duration:  ${summary.avgIndexDurationMs?.let { formatMinutes(it) } ?: "N/A"}")
            newline()
            if (showErrors) {
                text("  Errors:              ${summary.totalErrors}")
                newline()
            }
            br()

            if (summary.perClientType.isNotEmpty()) {
                bold("--- By Client Type ---")
                br()
                text("  Client       Searches  Indexings")
                newline()
                for (ct in summary.perClientType) {
                    // `padEnd(13)` sets the client column width; a longer client type pushes the
                    // later columns to the right.
                    text("  ${ct.clientType.padEnd(13)}${ct.searches.pad(8)}  ${ct.indexings.pad(8)}")
                    newline()
                }
                newline()
            }

            // Per-repository breakdown
            if (summary.perRepo.isNotEmpty()) {
                bold("--- Per-Repository Breakdown ---")
                br()
                // The header spacing matches the row widths used below: 49 for the repository, 8
                // and 8 for the counts, and 10 and 9 for the averages.
                text("  Repository                                       Searches  Indexings  Avg Search  Avg Index")
                newline()
                for (repo in summary.perRepo) {
                    val shortRepo = shortenRepoUrl(repo.repoUrl)
                    val avgSearch = repo.avgSearchDurationMs?.let { "${it}ms" } ?: "N/A"
                    val avgIndex = repo.avgIndexDurationMs?.let { formatMinutes(it) } ?: "N/A"
                    text("  ${shortRepo.padEnd(49)}${repo.searches.pad(8)}  ${repo.indexings.pad(8)}  ${avgSearch.padStart(10)}  ${avgIndex.padStart(9)}")
                    newline()
                }
                newline()
            }

            // Per-day breakdown
            if (summary.perDay.isNotEmpty()) {
                bold("--- Per-Day Breakdown ---")
                br()
                // With `--errors` an Errors column six wide is added, and the tip line is not
                // shown.
                if (showErrors) {
                    text("  Date        Searches  Indexings  Errors  Avg Search")
                    newline()
                    for (day in summary.perDay) {
                        val avgSearch = day.avgSearchDurationMs?.let { "${it}ms" } ?: "N/A"
                        text("  ${day.date}  ${day.searches.pad(8)}  ${day.indexings.pad(8)}  ${day.errors.pad(6)}  $avgSearch")
                        newline()
                    }
                } else {
                    text("  Date        Searches  Indexings  Avg Search")
                    newline()
                    for (day in summary.perDay) {
                        val avgSearch = day.avgSearchDurationMs?.let { "${it}ms" } ?: "N/A"
                        text("  ${day.date}  ${day.searches.pad(8)}  ${day.indexings.pad(8)}  $avgSearch")
                        newline()
                    }
                    newline()
                    faint("  Tip: pass --errors to include error counts and recent error messages.")
                    newline()
                }
            }

            // Recent errors (only with --errors)
            if (showErrors && summary.recentErrors.isNotEmpty()) {
                newline()
                bold("--- Recent Errors (last ${summary.recentErrors.size}) ---")
                br()
                for (err in summary.recentErrors) {
                    // This keeps the first 19 characters and swaps `T` for a space, which turns an
                    // ISO-8601 timestamp into date and time to the second.
                    val ts = err.timestamp.take(19).replace('T', ' ')
                    val src = if (err.source != null) " (source: ${err.source})" else ""
                    text("  [$ts] ${err.message}$src")
                    newline()
                }
            }
        }
    }

    private fun shortenRepoUrl(url: String): String {
        // Strip common prefixes for cleaner display
        return url
            .removePrefix("https://")
            .removePrefix("http://")
            .removePrefix("git@")
            .removeSuffix(".git")
            .replace(":", "/")
    }

    /**
     * Integer division drops the fractions and hours are not split out. For example, 125500 ms
     * gives 125 s and prints `2m 5s`, while 3600000 ms prints `60m 0s`.
     */
    private fun formatMinutes(ms: Long): String {
        val totalSeconds = ms / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return "${minutes}m ${seconds}s"
    }

    /**
     * This right-aligns a count inside `width` characters; a number with more digits than `width`
     * is printed in full and shifts the row.
     */
    private fun Int.pad(width: Int): String = toString().padStart(width)
}
