/*
 * Parses an optional search query and paging options, authenticates, and asks the API gateway's
 * search client for one page of repositories in the chosen index alias. Each repository on the
 * page is printed with its snapshot count and index descriptor name. When the page reports more
 * results, the last repository on it is printed as the value to pass to --start-after for the next
 * page.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.indexing.code.cli.LogConfiguration
import ai.grazie.indexing.code.cli.command.util.IsLoggedInGuard
import ai.grazie.indexing.code.cli.command.util.handleError
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.model.cloud.paging.IterablePage
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.optional
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import kotlinx.coroutines.runBlocking
import org.kodein.di.instance

/**
 * Lists indexed repositories, one page at a time; the command form of the MCP tool find_repositories.
 */
class FindRepositoriesCommand : CliktCommand(
    name = "find-repositories",
    help = "Find indexed repositories by name, or list them without a query",
) {
    /**
     * A blank query is treated as no query, so the listing is unfiltered and the heading has no
     * 'matching' part.
     */
    private val query: String? by argument(help = "Optional repository search query").optional()

    private val limit: Int by option("--limit", help = "Maximum number of repositories to return").int().default(50)

    private val startAfter: String? by option("--start-after", help = "Repository id to start after for pagination")

    private val indexAlias: IndexAlias by option(
        "--index-alias", help = "Index alias to list (e.g., code-blocks, symbols, files)", envvar = "INDEX_ALIAS"
    ).indexAlias().default(defaultIndexAlias)

    override fun run() = runBlocking {
        LogConfiguration.ensureFileLogging()
        val config: EmbarkCliConfig by ApplicationDI.di.instance()
        // When authenticate gives null the command returns without searching or printing a
        // listing.
        val client = IsLoggedInGuard.authenticate(config) ?: return@runBlocking
        val q = query?.takeIf { it.isNotBlank() }
        val result = try {
            // A blank --start-after is passed as null, which asks for the first page; the page
            // size is --limit, 50 by default.
            SuspendableAPIGatewayClient.EmbArk(client).search()
                .getRepositories(indexAlias = indexAlias, page = IterablePage(startAfter?.takeIf { it.isNotBlank() }, limit), query = q)
        } catch (e: Exception) {
            // Gateway failures go to handleError with plain-text output, since false is passed
            // rather than a JSON flag.
            handleError(e, false)
        }
        if (result.values.isEmpty()) {
            println("No repositories found")
            return@runBlocking
        }
        println("Repositories${if (q == null) "" else " matching '$q'"}:")
        result.values.forEach { println("- ${it.repository} (${it.snapshots.size} snapshots, ${it.indexDescriptor.name})") }
        // The cursor is the last listed repository, e.g. a page ending in 'org/app' suggests
        // --start-after org/app.
        if (result.hasNext) println("More repositories are available. Use --start-after ${result.values.last().repository}")
    }
}
