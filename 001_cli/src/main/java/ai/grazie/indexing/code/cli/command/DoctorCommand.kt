/*
 * Implements the "doctor" CLI command, whose blocking run hands control to DoctorCommandRun with
 * this command as its host. The class supplies helpers for that run: runRow executes one check,
 * converts a thrown exception into a Fail status, prints an aligned row and returns the status;
 * skipRow prints a Skip row without running anything; renderSummary counts a list of statuses and
 * prints one colored totals line.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.view.model.Color
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.print
import ai.grazie.indexing.code.cli.view.text

import com.github.ajalt.clikt.core.CliktCommand

import java.nio.file.Path

import kotlinx.coroutines.runBlocking

import org.slf4j.LoggerFactory

class DoctorCommand(
) : CliktCommand(
    name = "doctor",
    help = "Run end-to-end self-tests: version, auth, repository, index, and search.",
) {
    companion object {
        private const val NAME_WIDTH = 16
    }

    override fun run(): Unit = runBlocking {
        DoctorCommandRun(this@DoctorCommand)()
    }

    /**
     * A failed discovery is logged at debug level and yields null rather than propagating.
     */
    suspend fun discoverRepository(cwd: Path): DiscoveredRepository? = try {
        RepositoryDiscovery.discoverFromPath(cwd)
    } catch (e: Exception) {
        doctorLogger.debug("Repository discovery failed: {}", e.message, e)
        null
    }

    suspend fun runRow(name: String, block: suspend () -> CheckStatus): CheckStatus {
        val status = try { block() }
        catch (e: Exception) {
            doctorLogger.debug("Check '{}' threw: {}", name, e.message, e)
            // The failure detail falls back from the exception message to its class name, then to
            // "error".
            CheckStatus.Fail(e.message ?: e::class.simpleName ?: "error")
        }
        renderRow(name, status)
        return status
    }

    suspend fun skipRow(name: String, reason: String): CheckStatus =
        CheckStatus.Skip(reason).also { renderRow(name, it) }

    private suspend fun renderRow(name: String, status: CheckStatus) {
        print {
            // "[LABEL]" followed by padding so the name column lines up
            text("[")
            text(status.label, status.color)
            text("]")
            // Pads so bracket, label and spaces span nine columns for labels up to six characters;
            // "OK" gets five spaces, and longer labels get one.
            text(" ".repeat(maxOf(1, 7 - status.label.length)))
            // Names over sixteen characters are not truncated and push the detail right.
            text(name.padEnd(NAME_WIDTH, ' '))
            text(" ")
            text(status.detail)
        }
    }

    suspend fun renderSummary(results: List<CheckStatus>) {
        val passed = results.count { it is CheckStatus.Ok }
        val warned = results.count { it is CheckStatus.Warn }
        val failed = results.count { it is CheckStatus.Fail }
        val skipped = results.count { it is CheckStatus.Skip }

        print {
            newline()
            val parts = buildList {
                // The passed count is always shown, even at zero; other counts appear only when
                // nonzero.
                add("$passed passed")
                if (warned > 0) add("$warned warning${if (warned == 1) "" else "s"}")
                if (failed > 0) add("$failed failed")
                if (skipped > 0) add("$skipped skipped")
            }
            // Any failure makes the line red even if warnings exist.
            val color = when {
                failed > 0 -> Color.RED
                warned > 0 -> Color.YELLOW
                else -> Color.GREEN
            }
            text(parts.joinToString(", ") + ".", color)
        }
    }

    fun ok(detail: String) = CheckStatus.Ok(detail)
    fun warn(detail: String) = CheckStatus.Warn(detail)
    fun fail(detail: String) = CheckStatus.Fail(detail)
    fun skip(detail: String) = CheckStatus.Skip(detail)
}

internal val doctorLogger = LoggerFactory.getLogger(DoctorCommand::class.java)
