/*
 * Supplies the build version and channel, each read once on first use from a classpath text
 * resource, trimmed, with a fixed fallback if absent.
 */
package ai.grazie.indexing.code.cli

internal object BuildInfo {
    val version: String by lazy {
        BuildInfo::class.java.getResourceAsStream("/version.txt")
            ?.use { it.readBytes().toString(Charsets.UTF_8).trim() }
            ?: "dev"
    }

    val channel: String by lazy {
        BuildInfo::class.java.getResourceAsStream("/channel.txt")
            ?.use { it.readBytes().toString(Charsets.UTF_8).trim() }
            ?: "embark"
    }
}
