package ai.grazie.indexing.code.cli.command.install

import ai.grazie.indexing.code.cli.di.ApplicationDI
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.kodein.di.instance
import org.slf4j.LoggerFactory

/**
 * Downloads prompt files into the app prompts folder.
 */
object PromptsDownloader {

    private const val DEFAULT_GITHUB_URL = "https://github.com/example-org/instructions"
    private val GITHUB_URL_REGEX = Regex("""https?://github\.com/([^/]+)/([^/]+)(?:/tree/(.+))?""")

    private val logger = LoggerFactory.getLogger(PromptsDownloader::class.java)

    /**
     * Converts a GitHub URL to a raw.githubusercontent.com base URL.
     * Already-raw URLs and other formats pass through unchanged.
     */
    private fun resolveBaseUrl(url: String): String {
        val trimmed = url.trimEnd('/')
        // matchEntire rejects URLs with extra segments such as /blob/, so those pass through as
        // given, only without the trailing slash.
        val match = GITHUB_URL_REGEX.matchEntire(trimmed) ?: return trimmed
        val owner = match.groupValues[1]
        val repo = match.groupValues[2]
        // Without a /tree/ segment the branch defaults to "main"; e.g. github.com/o/r becomes
        // raw.githubusercontent.com/o/r/main.
        val branch = match.groupValues[3].ifEmpty { "main" }
        return "https://raw.githubusercontent.com/$owner/$repo/$branch"
    }

    private fun baseResourcePaths(): List<String> = buildList {
        addAll(SkillContent.SKILL_NAMES.map { "/skills/$it/SKILL.md" })
        // Core instruction variants
        for (variant in listOf("", "-mcp", "-noskills"))
            for (suffix in listOf("", "-aggressive"))
                add("/instructions/embark-instructions${variant}${suffix}.md")
        add("/mcp/tool-description.txt")
        add("/mcp/text-param-description.txt")
        add("/mcp/pathFilter-param-description.txt")
        addAll(SkillContent.HOOK_MESSAGE_NAMES.map { "/hooks/$it.txt" })
    }

    /**
     * The full list of resource paths to download for the given agents:
     * all base paths, followed by every agent-specific override path that exists
     * for the requested agents.
     */
    internal fun resourcePaths(agents: Collection<AgentType>): List<String> = buildList {
        val basePaths = baseResourcePaths()
        addAll(basePaths)
        // Deduplicating agents keeps a repeated agent from adding the same override paths twice.
        for (agent in agents.toSet()) {
            // Overrides are derived only from base paths, so an agent gets variants only for files
            // that also exist in the base set.
            for (path in basePaths) {
                SkillContent.agentOverridePath(path, agent)?.let { add(it) }
            }
        }
    }

    fun promptsDir(): Path {
        val appFolder: Path by ApplicationDI.di.instance(tag = "app-folder")
        return appFolder.resolve("prompts")
    }

    /**
     * Downloads prompts from [promptsLocation] into the app prompts folder.
     *
     * @param promptsLocation HTTP(S) base URL for prompt files. When null, the GitHub repo is used
     *   and nothing is echoed. When explicitly provided, the outcome is reported through [echo].
     * @param agents Target agent types whose overridden prompt variants should be downloaded
     *   alongside the default. Paths that do not answer with a success status are skipped.
     * @return the number of files downloaded
     */
    fun download(
        promptsLocation: String? = null,
        agents: Collection<AgentType> = emptyList(),
        echo: (String) -> Unit = {},
    ): Int {
        val baseUrl = resolveBaseUrl(promptsLocation ?: DEFAULT_GITHUB_URL)
        val dir = promptsDir()
        var count = 0
        logger.debug("Downloading prompts from {} (effective location: {}) to {} (agents: {})", baseUrl, promptsLocation, dir, agents)

        runBlocking {
            // One client is reused for every path and closed once the loop ends.
            HttpClient(CIO).use { client ->
                for (path in resourcePaths(agents)) {
                    val url = baseUrl + path
                    try {
                        val response = client.get(url)
                        if (response.status.isSuccess()) {
                            val content = response.bodyAsText()
                            // Drops the leading slash so resolve stays relative to dir; an
                            // absolute path would replace dir entirely.
                            val targetFile = dir.resolve(path.removePrefix("/"))
                            // Nested folders like skills/<name>/ may not exist yet on a fresh
                            // install.
                            Files.createDirectories(targetFile.parent)
                            targetFile.writeText(content)
                            logger.debug("Downloaded {} ({} bytes) -> {}", url, content.length, targetFile)
                            count++
                        } else {
                            logger.debug("Skipping {}: HTTP {}", url, response.status.value)
                        }
                    } catch (e: Exception) {
                        logger.debug("Failed to download {}: {}", url, e.message)
                    }
                }
            }
        }

        // Only an explicit location reports to echo; the default download stays silent.
        if (promptsLocation != null) {
            if (count > 0) echo("Downloaded $count prompt files to $dir")
            else echo("No prompt files downloaded from $baseUrl (check --verbose for details)")
        }

        return count
    }
}
