/*
 * Holds one stored OAuth token set and reports whether its access lifetime has run out.
 */
package ai.grazie.indexing.code.cli.auth

import kotlinx.serialization.Serializable

/**
 * Only idToken has a default, so serialized data without it still decodes, while every other field
 * must be present.
 */
@Serializable
data class JBAccountData(
    val accessToken: String,
    val refreshToken: String,
    val idToken: String? = null,
    val expiresIn: Long,
    val tokenType: String,
    val scope: String,
    val issuedAt: Long,
) {
    // expiresIn is in seconds, issuedAt in epoch milliseconds
    val isExpired: Boolean
        get() = System.currentTimeMillis() >= issuedAt + expiresIn * 1000
}
