/*
 * Serializable settings for one local environment; only the token configuration may be absent.
 */
package ai.grazie.indexing.code.cli.config

import kotlinx.serialization.Serializable

@Serializable
data class EmbarkLocalEnvironment(
    val apiUrl: String,
    val tokenConfiguration: EmbarkCliConfig.TokenConfiguration?,
    val serviceToken: String,
)
