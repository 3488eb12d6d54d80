/*
 * Appends usage events to one JSON file per local day under statsDir, and StatsReader later loads
 * and summarizes these files. Each public record method builds one event with a random id, the
 * current instant and this instance's client type, then passes it to appendEvent. Any exception
 * while building or writing the event is logged and dropped, so recording stats never fails the
 * operation being measured. Each append reads the day's file, adds the event and writes the whole
 * file back.
 */
package ai.grazie.indexing.code.cli.stats

import ai.grazie.indexing.code.cli.stats.model.StatsDay
import ai.grazie.indexing.code.cli.stats.model.StatsEvent
import ai.grazie.indexing.code.cli.stats.model.statsJson
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.math.roundToInt

/**
 * clientType is stamped on every event this instance writes. It is CLI unless the caller passes
 * another value such as MCP.
 */
class StatsRecorder(
    private val statsDir: Path,
    private val clientType: String = CLIENT_TYPE_CLI,
) {
    companion object {
        const val CLIENT_TYPE_CLI = "CLI"
        const val CLIENT_TYPE_MCP = "MCP"

        // Rough estimate: about 1.3 tokens per whitespace-separated word, at least 1.
        fun estimateTokens(text: String): Int {
            val trimmed = text.trim()
            // Blank or whitespace-only text still counts as one token.
            if (trimmed.isEmpty()) return 1
            val words = trimmed.split(Regex("\\s+")).size
            // Example: "find user by id" has 4 words, and 4 × 1.3 = 5.2, which rounds to 5.
            return maxOf(1, (words * 1.3).roundToInt())
        }
    }

    private val logger = KotlinLogging.logger {}

    fun recordSearch(
        query: String,
        repositoryUrls: List<String> = emptyList(),
        revision: String? = null,
        pathFilter: String? = null,
        resultCount: Int? = null,
        durationMs: Long? = null,
        statusCode: Int? = null,
        success: Boolean,
        errorMessage: String? = null,
    ) {
        try {
            // Searches are always tagged "semantic", and the query's token estimate is stored so
            // that StatsReader can sum it.
            val event = StatsEvent.SearchEvent(
                id = UUID.randomUUID().toString(),
                timestamp = Instant.now().toString(),
                clientType = clientType,
                eventType = "semantic",
                query = query,
                queryLengthChars = query.length,
                estimatedTokens = estimateTokens(query),
                repositoryUrls = repositoryUrls,
                revision = revision,
                pathFilter = pathFilter,
                resultCount = resultCount,
                durationMs = durationMs,
                statusCode = statusCode,
                success = success,
                errorMessage = errorMessage,
            )
            appendEvent(event)
        } catch (e: Exception) {
            logger.warn { "Failed to record search stats: ${e.message}" }
        }
    }

    fun recordIndexing(
        repositoryUrl: String? = null,
        revision: String? = null,
        durationMs: Long,
        success: Boolean,
        errorMessage: String? = null,
    ) {
        try {
            // Indexing events are tagged "remote" and always carry a duration, which StatsReader
            // averages without a null check.
            val event = StatsEvent.IndexingEvent(
                id = UUID.randomUUID().toString(),
                timestamp = Instant.now().toString(),
                clientType = clientType,
                eventType = "remote",
                repositoryUrl = repositoryUrl,
                revision = revision,
                durationMs = durationMs,
                success = success,
                errorMessage = errorMessage,
            )
            appendEvent(event)
        } catch (e: Exception) {
            logger.warn { "Failed to record indexing stats: ${e.message}" }
        }
    }

    fun recordError(message: String, source: String? = null) {
        try {
            // StatsReader counts every error event as a failure, using the message and source
            // exactly as given here.
            val event = StatsEvent.ErrorEvent(
                id = UUID.randomUUID().toString(),
                timestamp = Instant.now().toString(),
                clientType = clientType,
                eventType = "error",
                errorMessage = message,
                source = source,
            )
            appendEvent(event)
        } catch (e: Exception) {
            logger.warn { "Failed to record error stats: ${e.message}" }
        }
    }

    fun recordApiCall(
        operation: String,
        endpoint: String? = null,
        durationMs: Long,
        statusCode: Int? = null,
        success: Boolean,
        errorMessage: String? = null,
    ) {
        try {
            val event = StatsEvent.ApiCallEvent(
                id = UUID.randomUUID().toString(),
                timestamp = Instant.now().toString(),
                clientType = clientType,
                operation = operation,
                endpoint = endpoint,
                durationMs = durationMs,
                statusCode = statusCode,
                success = success,
                errorMessage = errorMessage,
            )
            appendEvent(event)
        } catch (e: Exception) {
            logger.warn { "Failed to record API call stats: ${e.message}" }
        }
    }

    private fun appendEvent(event: StatsEvent) {
        // Creates the directory on first use; the call does nothing when the directory already
        // exists.
        Files.createDirectories(statsDir)
        // The file is chosen by the local date, but the event timestamp is a UTC instant. An event
        // near midnight can therefore land in a file whose date differs from the date in its
        // timestamp.
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        // The yyyy-MM-dd.json name is what lets StatsReader sort files and apply its cutoff by
        // file name alone.
        val dayFile = statsDir.resolve("$today.json")

        val day = if (dayFile.exists()) {
            try {
                statsJson.decodeFromString(StatsDay.serializer(), dayFile.readText())
            } catch (e: Exception) {
                // A file that fails to decode is replaced by an empty day, so the write below
                // overwrites it and its earlier events are lost.
                logger.warn { "Failed to read stats file, starting fresh: ${e.message}" }
                StatsDay(date = today)
            }
        } else {
            StatsDay(date = today)
        }

        // Events stay in append order within the day, and the whole file is rewritten for each new
        // event.
        val updated = day.copy(events = day.events + event)
        dayFile.writeText(statsJson.encodeToString(StatsDay.serializer(), updated))
    }
}
