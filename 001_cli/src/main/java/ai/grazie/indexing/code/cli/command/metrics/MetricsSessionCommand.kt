/*
 * Loads the metrics dataset for the chosen agents, selects one session by id prefix, and prints a
 * summary of it followed by a tool-call table. The summary comes from the session's aggregated
 * fields, while the table comes from rescanning the session file with SessionDetailScanner. Times
 * are shown in the system time zone, and durations and token counts use the short formats of
 * formatDuration and formatTokens.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.parser.SessionDetailScanner
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.faint
import ai.grazie.indexing.code.cli.view.model.Color
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.print
import ai.grazie.indexing.code.cli.view.text
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.option
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking

/**
 * One session in detail: its summary, then every tool call in start order. The id may be any
 * prefix that picks out exactly one session, such as the 8 characters `metrics sessions` shows.
 */
internal class MetricsSessionCommand : CliktCommand(
    name = "session",
    help = "Show one agent session and its tool-call timeline",
) {
    private val id by argument("id", help = "Session id, or a unique prefix of it as listed by `embark metrics sessions`")

    private val projectsDir by option(
        "--projects-dir",
        help = "Override the Claude Code projects directory. When set without --agent, only Claude sessions are scanned.",
    )

    private val agent by option(
        "--agent",
        help = "Restrict to one agent: claude, codex, or junie. Default: all agents.",
    )

    override fun run() = runBlocking {
        val loaded = MetricsDatasetLoader.load(projectsDir, agent)
        // A load error is printed as text and the command ends with a normal exit; a missing
        // dataset without an error ends silently.
        loaded.error?.let {
            print { text(it) }
            return@runBlocking
        }
        val dataset = loaded.dataset ?: return@runBlocking
        // Matching is a plain prefix test on effectiveSessions, so a short id such as '3f' may
        // match several sessions.
        val matches = dataset.effectiveSessions.filter { it.sessionId.startsWith(id) }
        if (matches.size != 1) {
            if (matches.isEmpty()) echo("Error: no session id starts with '$id'. See `embark metrics sessions`.", err = true)
            else echo("Error: '$id' matches ${matches.size} sessions (${matches.joinToString { it.sessionId }}); give more of the id.", err = true)
            // Both zero matches and several matches exit with code 1; with several, every matching
            // id is listed so the user can type more of it.
            throw ProgramResult(1)
        }
        val s = matches.single()
        // Falls back to the raw project folder name when no project has that dirName.
        val project = dataset.projects.firstOrNull { it.dirName == s.projectDir }?.shortName ?: s.projectDir
        // The timeline reader understands Claude Code session files only.
        val records = SessionDetailScanner.scan(Path.of(s.path))
        val zone = ZoneId.systemDefault()
        // The zone is required here, because formatting an Instant with these patterns fails
        // without one.
        val dateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone)
        val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zone)

        print {
            bold("Session ${s.sessionId}")
            br()
            text("Agent:          ${s.agentKind.displayName}"); newline()
            text("Project:        $project"); newline()
            s.cwd?.let { text("Directory:      $it"); newline() }
            s.gitBranch?.let { text("Branch:         $it"); newline() }
            text("Started:        ${dateFmt.format(Instant.ofEpochMilli(s.firstTs))}  (duration ${formatDuration(s.durationMs)}, thinking ${formatDuration(s.thinkingDurationMs)})")
            newline()
            text("User turns:     ${s.userTurns}"); newline()
            // Only the first line of the first prompt is shown, cut to 100 characters.
            s.firstUserPrompt?.let { text("First prompt:   ${it.lineSequence().first().take(100)}"); newline() }
            text("Tool calls:     ${s.toolCalls}  (errors ${s.errorCount}, files touched ${s.filesTouched})"); newline()
            text("Tokens:         ${formatTokens(s.tokens.totalBilled)}"); newline()
            text("Embark calls:   ${s.embark.totalCalls}  (mcp ${s.embark.totalMcpCalls}, cli ${s.embark.totalCliCalls})"); newline()
            if (s.embarkHookEvents.isNotEmpty()) {
                text("Embark hooks:   ${s.embarkHookEvents.entries.joinToString { "${it.key} ${it.value}" }}"); newline()
            }
            br()
            bold("Tool-call timeline")
            br()
            if (records.isEmpty()) {
                faint("  (no tool calls found; the timeline is read from Claude Code session files only)")
                newline()
                // return@print leaves only the print block, so the summary above has already been
                // written.
                return@print
            }
            // Column widths here must match the rows below: time 8, phase 9, tool 32 (longer names
            // are cut), and duration 8 right-aligned.
            text("  ${"Time".padEnd(8)}  ${"Phase".padEnd(9)}  ${"Tool".padEnd(32)}  ${"Duration".padStart(8)}  Details")
            newline()
            for (r in records) {
                // A call without a duration shows a dash.
                val dur = r.durationMs?.let(::formatDuration) ?: "—"
                text("  ${timeFmt.format(Instant.ofEpochMilli(r.timestampMs))}  ${r.phase.name.padEnd(9)}  ${r.name.take(32).padEnd(32)}  ${dur.padStart(8)}  ")
                // Tags come before the description, and a call can carry both [embark] and
                // [error].
                if (r.isEmbark) text("[embark] ", Color.GREEN)
                if (r.isError) text("[error] ", Color.RED)
                text(r.description)
                newline()
            }
        }
    }
}
