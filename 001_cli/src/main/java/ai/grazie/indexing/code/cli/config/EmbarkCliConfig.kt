/*
 * Holds the CLI's serializable settings, each optional or defaulting to the production
 * environment, plus a sealed token type. Every token variant exposes its secret as a one-element
 * list, and parse builds a user or application token from a command-line string.
 */
package ai.grazie.indexing.code.cli.config

import kotlinx.serialization.Serializable

@Serializable
data class EmbarkCliConfig(
    val token: TokenConfiguration? = null,
    val env: EmbarkCliEnvironment = EmbarkCliEnvironment.PROD,
    var embarkLocal: EmbarkLocalEnvironment? = null,
    val limit: Int? = null,
    val reranker: String? = null,
    val remoteLogging: Boolean? = null,
    val agentName: String? = null,
    val repositoryRevision: String? = null,
    val promptsLocation: String? = null,
    val ffMultiRepo: Boolean? = null,
) {

    @Serializable
    sealed interface TokenConfiguration {
        val tokens: List<String>

        companion object {
            // Accepts "<token>", "user:<token>" or "app:<token>"
            fun parse(config: String): TokenConfiguration {
                // For "app:abc", parts is ["app", "abc"], which yields ApplicationToken("abc").
                // Any text after a second colon is dropped.
                val parts = config.split(":")
                if (parts.size == 1) return UserToken(parts[0])
                // An unrecognized prefix throws IllegalStateException through error.
                return when (val type = parts[0]) {
                    "user" -> UserToken(parts[1])
                    "app" -> ApplicationToken(parts[1])
                    else -> error("Unknown token type (should start with user: or app:): $type")
                }
            }
        }

        @Serializable
        data class UserToken(val token: String) : TokenConfiguration {
            override val tokens: List<String> = listOf(token)
        }

        @Serializable
        data class ApplicationToken(val token: String) : TokenConfiguration {
            override val tokens: List<String> = listOf(token)
        }

        @Serializable
        data class IdesToken(val url: String, val token: String) : TokenConfiguration {
            override val tokens: List<String> = listOf(token)
        }
    }
}
