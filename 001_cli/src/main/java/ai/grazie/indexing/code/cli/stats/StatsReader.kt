/*
 * Loads per-day stats files from a directory and condenses their events into one summary for
 * reporting. loadDays reads each dated JSON file, newest name first, can keep only the last N
 * days, and skips files that fail to parse. summarize then splits the events by type and builds
 * totals, per-day, per-repository and per-client-type breakdowns, plus the latest failures.
 * Failures come from explicit error events and from search, indexing and API-call events marked
 * unsuccessful, so every error count covers all four sources. The reader keeps no state beyond the
 * directory, so its calls can repeat in any order.
 */
package ai.grazie.indexing.code.cli.stats

import ai.grazie.indexing.code.cli.stats.model.StatsDay
import ai.grazie.indexing.code.cli.stats.model.StatsEvent
import ai.grazie.indexing.code.cli.stats.model.StatsSummary
import ai.grazie.indexing.code.cli.stats.model.statsJson
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText

/**
 * Caps how many failures summarize lists in recentErrors; totalErrors still counts every failure.
 */
private const val MAX_RECENT_ERRORS = 10

@Suppress("TooManyFunctions")
class StatsReader(private val statsDir: Path) {

    private val logger = KotlinLogging.logger {}

    fun loadDays(lastNDays: Int? = null): List<StatsDay> {
        // A missing directory means nothing has been recorded yet, so it yields an empty list
        // rather than an error.
        if (!statsDir.exists()) return emptyList()

        // File names are ISO dates, so sorting them by name in descending order puts the newest
        // day first.
        val files = statsDir
            .listDirectoryEntries("*.json")
            .sortedByDescending { it.name }

        // The cutoff counts today as the first day: lastNDays = 7 goes back 6 days and lastNDays =
        // 1 keeps only today. A value of 0 puts the cutoff at tomorrow, so no file passes, and
        // null keeps every file.
        val cutoffDate = lastNDays?.let {
            LocalDate.now().minusDays(it.toLong() - 1).format(DateTimeFormatter.ISO_LOCAL_DATE)
        }

        return files.mapNotNull { file ->
            val fileName = file.nameWithoutExtension
            // Comparing yyyy-MM-dd strings gives the same order as comparing the dates, so files
            // older than the cutoff are dropped before their content is read.
            if (cutoffDate != null && fileName < cutoffDate) return@mapNotNull null

            try {
                statsJson.decodeFromString<StatsDay>(file.readText())
            } catch (e: Exception) {
                logger.warn("Failed to read stats file ${file.name}: ${e.message}")
                null
            }
        }
    }

    /**
     * Builds every figure from the given days only, so passing a filtered list from loadDays
     * narrows the whole summary.
     */
    @Suppress("LongMethod")
    fun summarize(days: List<StatsDay>): StatsSummary {
        val allEvents = days.flatMap { it.events }
        val searchEvents = allEvents.filterIsInstance<StatsEvent.SearchEvent>()
        val indexingEvents = allEvents.filterIsInstance<StatsEvent.IndexingEvent>()
        val apiCallEvents = allEvents.filterIsInstance<StatsEvent.ApiCallEvent>()
        val errorEvents = allEvents.filterIsInstance<StatsEvent.ErrorEvent>()
        val failures = buildFailures(searchEvents, indexingEvents, apiCallEvents, errorEvents)

        // Search durations may be null and are skipped, so this average covers only timed
        // searches; every indexing event has a duration.
        val allSearchDurations = searchEvents.mapNotNull { it.durationMs }
        val allIndexingDurations = indexingEvents.map { it.durationMs }

        val perDay = days.map { day ->
            val daySearches = day.events.filterIsInstance<StatsEvent.SearchEvent>()
            val dayIndexings = day.events.filterIsInstance<StatsEvent.IndexingEvent>()
            val dayApiCalls = day.events.filterIsInstance<StatsEvent.ApiCallEvent>()
            val dayErrors = day.events.filterIsInstance<StatsEvent.ErrorEvent>()
            // The day average mixes search and indexing durations: searches of 100 and 300 ms plus
            // an indexing of 2000 ms give 2400 / 3 = 800.
            val dayDurations = daySearches.mapNotNull { it.durationMs } + dayIndexings.map { it.durationMs }
            val dayFailedSearches = daySearches.count { !it.success }
            val dayFailedIndexings = dayIndexings.count { !it.success }
            val dayFailedApiCalls = dayApiCalls.count { !it.success }
            // Adds up the same four sources that buildFailures uses, so the per-day error counts
            // sum to totalErrors.
            val totalErrors = dayErrors.size + dayFailedSearches + dayFailedIndexings + dayFailedApiCalls

            StatsSummary.DaySummary(
                date = day.date,
                searches = daySearches.size,
                indexings = dayIndexings.size,
                errors = totalErrors,
                avgDurationMs = dayDurations.averageOrNull(),
                avgSearchDurationMs = daySearches.mapNotNull { it.durationMs }.averageOrNull(),
            )
        }

        val perRepo = buildRepoSummaries(searchEvents, indexingEvents)
        val perClientType = buildClientTypeSummaries(searchEvents, indexingEvents)

        // Sorts the merged failures by their timestamp text in descending order before cutting the
        // list to the cap.
        val recentErrors = failures
            .sortedByDescending { it.timestamp }
            .take(MAX_RECENT_ERRORS)
            .map { StatsSummary.ErrorInfo(it.timestamp, it.message, it.source) }

        return StatsSummary(
            totalSearches = searchEvents.size,
            semanticSearches = searchEvents.count { it.eventType == "semantic" },
            avgSearchDurationMs = allSearchDurations.averageOrNull(),
            totalIndexings = indexingEvents.size,
            avgIndexDurationMs = allIndexingDurations.averageOrNull(),
            totalErrors = failures.size,
            estimatedTokens = searchEvents.sumOf { it.estimatedTokens }.toLong(),
            perDay = perDay,
            perRepo = perRepo,
            perClientType = perClientType,
            recentErrors = recentErrors,
        )
    }

    /**
     * A common shape for failures from any event type, so that they can be counted and sorted
     * together.
     */
    private data class FailureInfo(
        val timestamp: String,
        val message: String,
        val source: String?,
    )

    private fun buildFailures(
        searchEvents: List<StatsEvent.SearchEvent>,
        indexingEvents: List<StatsEvent.IndexingEvent>,
        apiCallEvents: List<StatsEvent.ApiCallEvent>,
        errorEvents: List<StatsEvent.ErrorEvent>,
    ): List<FailureInfo> {
        val failures = mutableListOf<FailureInfo>()
        errorEvents.forEach {
            failures += FailureInfo(
                timestamp = it.timestamp,
                message = it.errorMessage,
                source = it.source,
            )
        }
        /**
         * Failed events without a message get a fixed fallback text, and a failed search with no
         * tool name uses "search" as its source.
         */
        searchEvents.filterNot { it.success }.forEach {
            failures += FailureInfo(
                timestamp = it.timestamp,
                message = it.errorMessage ?: "Search failed",
                source = it.toolName ?: "search",
            )
        }
        indexingEvents.filterNot { it.success }.forEach {
            failures += FailureInfo(
                timestamp = it.timestamp,
                message = it.errorMessage ?: "Indexing failed",
                source = "indexing",
            )
        }
        /**
         * Failed API calls use their operation name as the source.
         */
        apiCallEvents.filterNot { it.success }.forEach {
            failures += FailureInfo(
                timestamp = it.timestamp,
                message = it.errorMessage ?: "API call failed",
                source = it.operation,
            )
        }
        return failures
    }

    private fun buildRepoSummaries(
        searchEvents: List<StatsEvent.SearchEvent>,
        indexingEvents: List<StatsEvent.IndexingEvent>,
    ): List<StatsSummary.RepoSummary> {
        val searchesByRepo = mutableMapOf<String, MutableList<StatsEvent.SearchEvent>>()
        // A search across several repositories counts once under each URL, so per-repository
        // search counts can add up to more than totalSearches.
        searchEvents.forEach { event ->
            event.repositoryUrls.forEach { url ->
                searchesByRepo.getOrPut(url) { mutableListOf() }.add(event)
            }
        }

        val indexingsByRepo = mutableMapOf<String, MutableList<StatsEvent.IndexingEvent>>()
        // Indexing events without a repository URL appear in no repository summary.
        indexingEvents.forEach { event ->
            event.repositoryUrl?.let { url ->
                indexingsByRepo.getOrPut(url) { mutableListOf() }.add(event)
            }
        }

        // The union of both key sets is sorted alphabetically. A repository seen by only one event
        // kind gets a count of zero and a null average for the other kind.
        return (searchesByRepo.keys + indexingsByRepo.keys)
            .sorted()
            .map { repoUrl ->
                val searches = searchesByRepo[repoUrl] ?: emptyList()
                val indexings = indexingsByRepo[repoUrl] ?: emptyList()
                StatsSummary.RepoSummary(
                    repoUrl = repoUrl,
                    searches = searches.size,
                    indexings = indexings.size,
                    avgSearchDurationMs = searches.mapNotNull { it.durationMs }.averageOrNull(),
                    avgIndexDurationMs = indexings.map { it.durationMs }.averageOrNull(),
                )
            }
    }

    private fun buildClientTypeSummaries(
        searchEvents: List<StatsEvent.SearchEvent>,
        indexingEvents: List<StatsEvent.IndexingEvent>,
    ): List<StatsSummary.ClientTypeSummary> {
        // Events with no client type are grouped under "Unknown".
        val searchesByClient = searchEvents.groupBy { it.clientType ?: "Unknown" }
        val indexingsByClient = indexingEvents.groupBy { it.clientType ?: "Unknown" }

        return (searchesByClient.keys + indexingsByClient.keys)
            .sorted()
            .map { clientType ->
                StatsSummary.ClientTypeSummary(
                    clientType = clientType,
                    searches = searchesByClient[clientType]?.size ?: 0,
                    indexings = indexingsByClient[clientType]?.size ?: 0,
                )
            }
    }

    /**
     * The integer average truncates: [1, 2] gives 1 and [100, 150] gives 125. An empty list gives
     * null, so callers can show no value instead of zero.
     */
    private fun List<Long>.averageOrNull(): Long? =
        if (isEmpty()) null else sum() / size
}
