/*
 * Holds one found repository's path, remote URL, id and optional name.
 */
package ai.grazie.indexing.code.cli.command

import java.nio.file.Path

data class DiscoveredRepository(
    val path: Path,
    val remoteUrl: String,
    val repositoryId: String,
    val name: String?
)
