/*
 * Serializable holder wrapping a single token configuration for persistence.
 */
package ai.grazie.indexing.code.cli.auth

import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import kotlinx.serialization.Serializable

@Serializable
data class StoredTokenData(val token: EmbarkCliConfig.TokenConfiguration)
