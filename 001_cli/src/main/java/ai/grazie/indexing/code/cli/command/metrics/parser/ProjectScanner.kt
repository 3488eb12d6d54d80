/*
 * Builds per-project usage summaries from local session logs of three agent kinds, found under the
 * user's home directory. scanAll first lists every candidate file for the requested agents so one
 * ScanProgress can be sized to the total, then scans each agent's files concurrently on the IO
 * dispatcher and steps progress once per file. Scanned sessions are grouped into ProjectSummary
 * values: Claude sessions by their project directory, Codex and Junie sessions by each session's
 * projectDir. The combined list is sorted by most recent activity, and short display names come
 * from stripping the home prefix and common parent folder names.
 */
package ai.grazie.indexing.code.cli.command.metrics.parser

import ai.grazie.indexing.code.cli.command.metrics.model.AgentKind
import ai.grazie.indexing.code.cli.command.metrics.model.ProjectSummary
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.command.metrics.model.TokenUsage
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object ProjectScanner {
    /**
     * The home directory comes from the HOME variable, then the user.home property, then the
     * filesystem root.
     */
    fun claudeProjectsDir(): Path = Path.of(System.getenv("HOME") ?: System.getProperty("user.home") ?: "/")
        .resolve(".claude/projects")

    fun codexSessionsDir(): Path = Path.of(System.getenv("HOME") ?: System.getProperty("user.home") ?: "/")
        .resolve(".codex/sessions")

    fun junieSessionsDir(): Path = Path.of(System.getenv("HOME") ?: System.getProperty("user.home") ?: "/")
        .resolve(".junie/sessions")

    suspend fun scanAll(
        claudeDir: Path = claudeProjectsDir(),
        agents: Set<AgentKind> = AgentKind.entries.toSet(),
    ): List<ProjectSummary> {
        // Listing is done before any scanning so the progress total is known up front; agents not
        // in the set contribute no files.
        val claudeListing = if (AgentKind.CLAUDE in agents) listClaudeSessions(claudeDir) else emptyList()
        val codexFiles = if (AgentKind.CODEX in agents) listCodexFiles(codexSessionsDir()) else emptyList()
        val junieFiles = if (AgentKind.JUNIE in agents) listJunieSessions(junieSessionsDir()) else emptyList()

        // Progress counts files, not sessions, and each file steps it even when its scan yields
        // null, so the count reaches the total.
        val totalFiles = claudeListing.sumOf { it.files.size } + codexFiles.size + junieFiles.size
        val progress = ScanProgress(totalFiles)
        try {
            val projects = mutableListOf<ProjectSummary>()
            if (AgentKind.CLAUDE in agents) projects += scanClaude(claudeListing, progress)
            if (AgentKind.CODEX in agents) projects += scanCodex(codexFiles, progress)
            if (AgentKind.JUNIE in agents) projects += scanJunie(junieSessionsDir(), junieFiles, progress)
            return projects.sortedByDescending { it.lastActive }
        } finally {
            // Runs on success, exception or cancellation, so progress is always closed.
            progress.finish()
        }
    }

    private data class ClaudeProjectListing(val dir: Path, val files: List<Path>)

    private fun listClaudeSessions(claudeDir: Path): List<ClaudeProjectListing> {
        if (!claudeDir.exists() || !claudeDir.isDirectory()) return emptyList()
        return claudeDir.listDirectoryEntries()
            .filter { it.isDirectory() }
            .sortedBy { it.name }
            .mapNotNull { projectDir ->
                val files = projectDir.listDirectoryEntries("*.jsonl")
                    .sortedByDescending { it.getLastModifiedTime().toMillis() }
                // Project directories with no .jsonl files are dropped; the remaining files are
                // ordered newest-modified first.
                if (files.isEmpty()) null else ClaudeProjectListing(projectDir, files)
            }
    }

    private fun listCodexFiles(sessionsDir: Path): List<Path> {
        if (!sessionsDir.exists() || !sessionsDir.isDirectory()) return emptyList()
        // Codex logs may sit at any depth, so the tree is walked and only rollout-*.jsonl files
        // are kept.
        return collectJsonlRecursive(sessionsDir, namePrefix = "rollout-")
    }

    private fun listJunieSessions(sessionsDir: Path): List<Path> {
        if (!sessionsDir.exists() || !sessionsDir.isDirectory()) return emptyList()
        // Only session-* directories that hold an events.jsonl count; that file is what gets
        // scanned.
        return sessionsDir.listDirectoryEntries("session-*")
            .filter { it.isDirectory() }
            .mapNotNull { dir ->
                val events = dir.resolve("events.jsonl")
                if (events.exists()) events else null
            }
    }

    private suspend fun scanClaude(
        listings: List<ClaudeProjectListing>,
        progress: ScanProgress,
    ): List<ProjectSummary> {
        if (listings.isEmpty()) return emptyList()

        val allFiles: List<Path> = listings.flatMap { it.files }

        val homePrefix = encodedHomePrefix()
        // Each file is scanned in its own async; awaitAll keeps input order, and a failing scan
        // cancels the rest of the scope.
        val allSessions = coroutineScope {
            withContext(Dispatchers.IO) {
                allFiles.map { file ->
                    async {
                        SessionScanner.scan(file).also { progress.step() }
                    }
                }.awaitAll()
            }
        }

        // Results are keyed by path string, so a session is matched below only when its path
        // equals file.toString().
        val byPath: Map<String, SessionSummary> = allSessions
            .filterNotNull()
            .associateBy { it.path }

        return listings.mapNotNull { (projectDir, files) ->
            val sessions = files.mapNotNull { byPath[it.toString()] }
            if (sessions.isEmpty()) return@mapNotNull null
            val raw = projectDir.name
            val shortName = decodeClaudeShortName(raw, homePrefix)
            projectFrom(raw, shortName, projectDir.toString(), sessions)
        }
    }

    private suspend fun scanCodex(
        files: List<Path>,
        progress: ScanProgress,
    ): List<ProjectSummary> {
        if (files.isEmpty()) return emptyList()
        val sessions = coroutineScope {
            withContext(Dispatchers.IO) {
                files.map { file ->
                    async {
                        CodexSessionScanner.scan(file).also { progress.step() }
                    }
                }.awaitAll()
            }
        }.filterNotNull()
        // The session's projectDir string serves as the raw name and the full path; groupBy never
        // produces an empty bucket.
        return sessions.groupBy { it.projectDir }.map { (cwdKey, bucket) ->
            projectFrom(cwdKey, projectShortNameFromPath(cwdKey), cwdKey, bucket)
        }
    }

    private suspend fun scanJunie(
        sessionsDir: Path,
        eventsFiles: List<Path>,
        progress: ScanProgress,
    ): List<ProjectSummary> {
        if (eventsFiles.isEmpty()) return emptyList()
        // The index is read once and shared by all scans; an id absent from it passes null to the
        // scanner.
        val index = JunieSessionScanner.loadIndex(sessionsDir.resolve("index.jsonl"))
        val sessions = coroutineScope {
            withContext(Dispatchers.IO) {
                eventsFiles.map { file ->
                    // The session directory name is the session id used as the index key.
                    val sessionId = file.parent.name
                    async {
                        JunieSessionScanner.scan(file, index[sessionId]).also { progress.step() }
                    }
                }.awaitAll()
            }
        }.filterNotNull()
        return sessions.groupBy { it.projectDir }.map { (proj, bucket) ->
            projectFrom(proj, projectShortNameFromPath(proj), proj, bucket)
        }
    }

    private fun projectFrom(
        dirName: String,
        shortName: String,
        fullPath: String,
        sessions: List<SessionSummary>,
    ): ProjectSummary {
        // The first element of sorted gives lastActive; every caller passes a non-empty list, so
        // first() does not throw.
        val sorted = sessions.sortedByDescending { it.lastTs }
        // Token totals start from an empty TokenUsage and add each session's usage.
        val totalTokens = sessions.fold(TokenUsage()) { acc, s -> acc + s.tokens }
        val totalDuration = sessions.sumOf { it.durationMs }
        val totalToolCalls = sessions.sumOf { it.toolCalls }
        return ProjectSummary(
            dirName,
            shortName,
            fullPath,
            sessions.size,
            totalDuration,
            totalToolCalls,
            totalTokens,
            sorted.first().lastTs,
            sorted,
        )
    }

    private fun collectJsonlRecursive(root: Path, namePrefix: String): List<Path> {
        if (!root.exists()) return emptyList()
        val out = mutableListOf<Path>()
        // use closes the walk stream; the root itself is visited too but passes only if it is a
        // matching regular file.
        Files.walk(root).use { stream ->
            stream.forEach { p ->
                if (Files.isRegularFile(p) && p.fileName.toString().endsWith(".jsonl") &&
                    p.fileName.toString().startsWith(namePrefix)
                ) {
                    out.add(p)
                }
            }
        }
        return out
    }

    private fun encodedHomePrefix(): String {
        // With no home available the prefix is empty and decodeClaudeShortName skips home
        // stripping.
        val home = System.getenv("HOME") ?: System.getProperty("user.home") ?: return ""
        // Mirrors the directory encoding: for example "/home/me.x" becomes "-home-me-x" and then
        // "home-me-x".
        return home.replace("/", "-").replace(".", "-").trimStart('-')
    }

    private fun decodeClaudeShortName(dirName: String, homePrefix: String): String {
        // Example: "-home-me-x-Projects-app" trims to "home-me-x-Projects-app", loses the prefix
        // to give "Projects-app", then the marker to give "app".
        var s = dirName.trimStart('-')
        if (homePrefix.isNotEmpty() && s.startsWith(homePrefix)) {
            s = s.substring(homePrefix.length).trimStart('-')
        }
        // At most one marker is removed, the first in list order that prefixes the string.
        for (marker in listOf("Projects-", "projects-", "src-", "code-", "work-", "dev-")) {
            if (s.startsWith(marker)) {
                s = s.substring(marker.length)
                break
            }
        }
        // If stripping leaves nothing, as when the name is just the encoded home, the raw
        // directory name is returned.
        return s.ifEmpty { dirName }
    }

    /**
     * Turns a project path into a short label: strips the home prefix
     * and drops common parent directories, joining the rest with '-'.
     */
    private fun projectShortNameFromPath(path: String): String {
        if (path.isBlank() || path == "(unknown)") return path
        // Unlike the other helpers this reads only the user.home property, not HOME.
        val home = System.getProperty("user.home") ?: ""
        // Requiring "$home/" stops a home of "/home/me" from matching "/home/mex/app".
        val withoutHome = if (home.isNotEmpty() && (path == home || path.startsWith("$home/"))) {
            path.substring(home.length).trimStart('/')
        } else path
        val parts = withoutHome.split('/').filter { it.isNotEmpty() }
        // A path equal to home or made only of slashes leaves no segments, so the original path is
        // returned.
        if (parts.isEmpty()) return path
        // Prefer the segment after a known parent (Projects/, src/, etc.) if present;
        // otherwise fall back to the last segment.
        for (marker in listOf("Projects", "projects", "src", "code", "work", "dev")) {
            val idx = parts.indexOf(marker)
            if (idx >= 0 && idx < parts.size - 1) {
                return parts.drop(idx + 1).joinToString("-")
            }
        }
        return parts.last()
    }
}
