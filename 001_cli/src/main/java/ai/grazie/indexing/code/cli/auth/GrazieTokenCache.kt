package ai.grazie.indexing.code.cli.auth

import kotlinx.serialization.Serializable

/**
 * Cached Grazie token persisted between CLI runs, together with its expiry time.
 */
@Serializable
data class GrazieTokenCache(
    val token: String,
    val expiresAtMs: Long,
) {
    /** Treat tokens as expired 60s before the real expiry to absorb clock skew. */
    private val expirySkewMs: Long get() = 60_000

    /**
     * Valid only while now is more than 60s before expiry. With expiresAtMs 1_000_000, this
     * returns true at 939_999 and false from 940_000 on.
     */
    fun isValid(nowMs: Long = System.currentTimeMillis()): Boolean = nowMs < expiresAtMs - expirySkewMs
}
