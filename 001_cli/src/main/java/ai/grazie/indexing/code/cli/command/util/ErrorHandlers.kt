/*
 * Reports a command failure on stderr, as one JSON error event or a plain "Error:" line, then
 * throws CliExitException(1). An unauthorized HTTP error first drops the cached Grazie token of
 * the configured environment. printError sends plain messages down the same path.
 */
package ai.grazie.indexing.code.cli.command.util

import ai.grazie.code.indexing.model.cli.CliEvent
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import kotlinx.serialization.json.Json
import org.kodein.di.instance
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("ErrorHandlers")

fun handleError(e: Exception, jsonOutput: Boolean): Nothing {
    // An exit raised by printError has been reported already.
    if (e is CliExitException) throw e
    // Runs before formatting, and its failures are only logged at debug, so the original error is
    // still reported.
    if (e is HTTPStatusException.Unauthorized) invalidateGrazieTokenCacheOnUnauthorized()

    val text = if (jsonOutput) {
        // HTTP errors keep their status; both kinds carry the full stack trace as body.
        val errorEvent = when (e) {
            is HTTPStatusException -> CliEvent.Error(e.description ?: "An HTTP error occurred", status = e.status, body = e.stackTraceToString())
            else -> CliEvent.Error(e.message ?: "An unexpected error occurred", body = e.stackTraceToString())
        }
        val json = Json { prettyPrint = false }
        json.encodeToString(CliEvent.serializer(), errorEvent)
    } else {
        "Error: ${e.message ?: "An unexpected error occurred"}"
    }
    System.err.println(text)
    System.err.flush()
    throw CliExitException(1)
}

private fun invalidateGrazieTokenCacheOnUnauthorized() {
    try {
        // The DI lookup happens inside the try, so a missing binding is swallowed too.
        val config by ApplicationDI.di.instance<EmbarkCliConfig>()
        IsLoggedInGuard.invalidateGrazieTokenCache(config.env)
        logger.debug("Invalidated Grazie token cache for env={} after 401", config.env)
    } catch (t: Throwable) {
        logger.debug("Failed to invalidate Grazie token cache on 401: {}", t.message)
    }
}

fun printError(message: String, jsonOutput: Boolean): Nothing {
    handleError(IllegalStateException(message), jsonOutput)
}
