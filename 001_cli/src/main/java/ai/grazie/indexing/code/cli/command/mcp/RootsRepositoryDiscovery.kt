package ai.grazie.indexing.code.cli.command.mcp

import ai.grazie.indexing.code.cli.command.DiscoveredRepository
import ai.grazie.indexing.code.cli.command.RepositoryDiscovery
import io.modelcontextprotocol.kotlin.sdk.types.Root
import java.net.URI
import java.nio.file.Path
import org.slf4j.LoggerFactory

/**
 * Turns the roots an MCP client reports into repositories. Only `file://` roots name local
 * folders; other roots, and folders that are not git repositories with a remote, are skipped.
 */
object RootsRepositoryDiscovery {
    private val logger = LoggerFactory.getLogger(RootsRepositoryDiscovery::class.java)

    /**
     * Several roots inside one repository give that repository once, under the first root's name.
     */
    suspend fun discover(roots: List<Root>): List<DiscoveredRepository> =
        roots.mapNotNull { root ->
            val path = root.uri.takeIf { it.startsWith("file://") }
                ?.let { runCatching { Path.of(URI(it)) }.getOrNull() }
            // Non-file roots and URIs that fail to parse or convert to a path both end up here.
            if (path == null) {
                logger.warn("Skipping MCP root that is not a local folder: {}", root.uri)
                null
            } else {
                // A folder that is not a repository with a remote gives null and is dropped;
                // duplicates by path are then removed.
                RepositoryDiscovery.discoverFromPath(path, root.name)
            }
        }.distinctBy { it.path }
}
