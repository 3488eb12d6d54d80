/*
 * Defines the `mcp` subcommand, which reads its options (each with an environment-variable
 * fallback), signs in, and then serves MCP over stdio until the runner returns. Options and
 * injected config values are merged into one McpServerRunner. File logging is set up first, and
 * the runner is built only after sign-in succeeds.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.indexing.code.cli.LogConfiguration
import ai.grazie.indexing.code.cli.command.mcp.McpServerRunner
import ai.grazie.indexing.code.cli.command.util.IsLoggedInGuard
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.indexing.code.cli.stats.StatsRecorder
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.kodein.di.instance

/**
 * Starts a Model Context Protocol (MCP) server over stdio.
 */
class McpCommand : CliktCommand(name = "mcp", help = "Start an MCP server over stdio for AI agent integration") {

    /**
     * Stays null when neither the option nor GIT_REMOTE_URL is set.
     */
    internal val gitRemoteUrl by option(
        "--git-remote-url",
        help = "Repository URL (overrides repository discovery from MCP roots)",
        envvar = "GIT_REMOTE_URL",
    )

    internal val indexAlias: IndexAlias by option(
        "--index-alias",
        help = "Index alias to search (e.g., code-blocks, symbols, files)",
        envvar = "INDEX_ALIAS",
    ).indexAlias().default(defaultIndexAlias)

    /**
     * Input is matched case-insensitively against enum constant names, so lowercase `fast` selects
     * FAST.
     */
    internal val reranker by option("--reranker", help = "Reranker mode: off, fast (default), or best", envvar = "EMBARK_RERANKER")
        .choice(RerankerMode.values().associateBy { it.name }, ignoreCase = true)
        .default(RerankerMode.FAST)

    /**
     * Defaults to false. It is OR-ed with the config setting at construction, so either source can
     * turn remote logging on.
     */
    internal val enableRemoteLogging by option("--enable-remote-logging", help = "Allow search operations to be logged on the server", envvar = "EMBARK_REMOTE_LOGGING").flag()

    override fun run(): Unit = runBlocking {
        LogConfiguration.ensureFileLogging()
        val config by ApplicationDI.di.instance<EmbarkCliConfig>()
        // A null client makes the command return quietly without starting the server.
        val client = IsLoggedInGuard.authenticate(config) ?: return@runBlocking
        val statsDir by ApplicationDI.di.instance<Path>(tag = "stats-dir")
        val statsRecorder = StatsRecorder(statsDir, clientType = StatsRecorder.CLIENT_TYPE_MCP)
        // Nullable config flags are compared with `true`, so a missing value counts as disabled.
        val runner = McpServerRunner(
            apiGatewayClient = client,
            environment = config.env,
            statsRecorder = statsRecorder,
            gitRemoteUrlOverride = gitRemoteUrl,
            indexAlias = indexAlias,
            searchPipelineConfig = reranker.toSearchPipelineConfig(SearchDefaults.TOP_K),
            enableRemoteLogging = enableRemoteLogging || (config.remoteLogging == true),
            repositoryRevision = config.repositoryRevision,
            multiRepoEnabled = config.ffMultiRepo == true,
        )
        // Because this runs inside runBlocking, the command blocks its thread until the server
        // stops.
        runner.run()
    }
}
