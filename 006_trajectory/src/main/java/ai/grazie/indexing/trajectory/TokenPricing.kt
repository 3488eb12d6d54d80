package ai.grazie.indexing.trajectory

/**
 * Token prices in USD, used for cost estimates.
 */
data class TokenPricing(
    val inputUsd: Double,
    val cachedInputUsd: Double,
    val outputUsd: Double,
    val cacheWriteUsd: Double = 0.0,
)
