/*
 * Estimates the dollar cost of model calls from token counts, using two fixed tables of
 * per-million-token rates. A name is normalized first: the provider prefix is stripped, the name
 * is lowercased, and a trailing "-latest" or eight-digit tail is removed. It is then looked up
 * exactly in the CODEX table and then in the CLAUDE table. The cost methods need an exact hit and
 * return null otherwise, while familyPricingFor falls back to one representative entry chosen by
 * substrings of the name.
 */
package ai.grazie.indexing.trajectory

object EstimatedModelPricing {
    /**
     * familyPricingFor falls back to this for any name containing "gpt" or "codex". It must stay a
     * key of CODEX_PRICE_TABLE, or those names get null.
     */
    const val DEFAULT_CODEX_MODEL = "gpt-5.5"

    /**
     * Rates are in USD per one million tokens, because costUsd divides each count by a million.
     * Keys must be lowercase and must not end in "-latest", since lookups only use normalized
     * names.
     */
    private val CODEX_PRICE_TABLE: Map<String, TokenPricing> = mapOf(
        "gpt-5.6-sol" to TokenPricing(
            inputUsd = 5.00,
            cachedInputUsd = 0.50,
            outputUsd = 30.00,
        ),
        "gpt-5.6-terra" to TokenPricing(
            inputUsd = 2.00,
            cachedInputUsd = 0.20,
            outputUsd = 12.00,
        ),
        "gpt-5.6-luna" to TokenPricing(
            inputUsd = 0.20,
            cachedInputUsd = 0.02,
            outputUsd = 1.20,
        ),

        "gpt-5.5" to TokenPricing(
            inputUsd = 5.00,
            cachedInputUsd = 0.50,
            outputUsd = 30.00,
        ),
        "gpt-5.5-pro" to TokenPricing(
            inputUsd = 30.00,
            cachedInputUsd = 3.00,
            outputUsd = 180.00,
        ),

        "gpt-5.4" to TokenPricing(
            inputUsd = 2.50,
            cachedInputUsd = 0.25,
            outputUsd = 15.00,
        ),
        "gpt-5.4-codex" to TokenPricing(
            inputUsd = 2.50,
            cachedInputUsd = 0.25,
            outputUsd = 15.00,
        ),
        "gpt-5.4-mini" to TokenPricing(
            inputUsd = 0.25,
            cachedInputUsd = 0.025,
            outputUsd = 2.00,
        ),

        "gpt-5.3-codex" to TokenPricing(
            inputUsd = 1.75,
            cachedInputUsd = 0.175,
            outputUsd = 14.00,
        ),
    )

    /**
     * Dated keys match exactly, because normalizeModelName keeps a name unchanged once it is a
     * key. An unlisted dated name loses its tail and so reaches the undated key. The CODEX table
     * is searched first, so a key present in both tables would get the CODEX price.
     */
    private val CLAUDE_PRICE_TABLE: Map<String, TokenPricing> = mapOf(
        "claude-fable-5" to TokenPricing(
            inputUsd = 10.00,
            cachedInputUsd = 1.00,
            outputUsd = 50.00,
            cacheWriteUsd = 12.50,
        ),
        "claude-mythos-5" to TokenPricing(
            inputUsd = 10.00,
            cachedInputUsd = 1.00,
            outputUsd = 50.00,
            cacheWriteUsd = 12.50,
        ),

        "claude-opus-4-8" to TokenPricing(
            inputUsd = 5.00,
            cachedInputUsd = 0.50,
            outputUsd = 25.00,
            cacheWriteUsd = 6.25,
        ),
        "claude-opus-4-7" to TokenPricing(
            inputUsd = 5.00,
            cachedInputUsd = 0.50,
            outputUsd = 25.00,
            cacheWriteUsd = 6.25,
        ),
        "claude-opus-4-6" to TokenPricing(
            inputUsd = 5.00,
            cachedInputUsd = 0.50,
            outputUsd = 25.00,
            cacheWriteUsd = 6.25,
        ),
        "claude-opus-4-5" to TokenPricing(
            inputUsd = 5.00,
            cachedInputUsd = 0.50,
            outputUsd = 25.00,
            cacheWriteUsd = 6.25,
        ),

        "claude-opus-4-1" to TokenPricing(
            inputUsd = 15.00,
            cachedInputUsd = 1.50,
            outputUsd = 75.00,
            cacheWriteUsd = 18.75,
        ),
        "claude-opus-4" to TokenPricing(
            inputUsd = 15.00,
            cachedInputUsd = 1.50,
            outputUsd = 75.00,
            cacheWriteUsd = 18.75,
        ),
        "claude-opus-4-20250514" to TokenPricing(
            inputUsd = 15.00,
            cachedInputUsd = 1.50,
            outputUsd = 75.00,
            cacheWriteUsd = 18.75,
        ),
        "claude-3-opus-20240229" to TokenPricing(
            inputUsd = 15.00,
            cachedInputUsd = 1.50,
            outputUsd = 75.00,
            cacheWriteUsd = 18.75,
        ),

        "claude-sonnet-5" to TokenPricing(
            inputUsd = 2.00,
            cachedInputUsd = 0.20,
            outputUsd = 10.00,
            cacheWriteUsd = 2.50,
        ),
        "claude-sonnet-4-6" to TokenPricing(
            inputUsd = 3.00,
            cachedInputUsd = 0.30,
            outputUsd = 15.00,
            cacheWriteUsd = 3.75,
        ),
        "claude-sonnet-4-5" to TokenPricing(
            inputUsd = 3.00,
            cachedInputUsd = 0.30,
            outputUsd = 15.00,
            cacheWriteUsd = 3.75,
        ),
        "claude-sonnet-4" to TokenPricing(
            inputUsd = 3.00,
            cachedInputUsd = 0.30,
            outputUsd = 15.00,
            cacheWriteUsd = 3.75,
        ),
        "claude-sonnet-4-20250514" to TokenPricing(
            inputUsd = 3.00,
            cachedInputUsd = 0.30,
            outputUsd = 15.00,
            cacheWriteUsd = 3.75,
        ),
        "claude-sonnet-4-5-20250929" to TokenPricing(
            inputUsd = 3.00,
            cachedInputUsd = 0.30,
            outputUsd = 15.00,
            cacheWriteUsd = 3.75,
        ),
        "claude-3-5-sonnet-20241022" to TokenPricing(
            inputUsd = 3.00,
            cachedInputUsd = 0.30,
            outputUsd = 15.00,
            cacheWriteUsd = 3.75,
        ),

        "claude-haiku-4-5" to TokenPricing(
            inputUsd = 1.00,
            cachedInputUsd = 0.10,
            outputUsd = 5.00,
            cacheWriteUsd = 1.25,
        ),
        "claude-haiku-4-5-20251001" to TokenPricing(
            inputUsd = 1.00,
            cachedInputUsd = 0.10,
            outputUsd = 5.00,
            cacheWriteUsd = 1.25,
        ),
        "claude-haiku-3-5" to TokenPricing(
            inputUsd = 0.80,
            cachedInputUsd = 0.08,
            outputUsd = 4.00,
            cacheWriteUsd = 1.00,
        ),
        "claude-3-5-haiku-20241022" to TokenPricing(
            inputUsd = 0.80,
            cachedInputUsd = 0.08,
            outputUsd = 4.00,
            cacheWriteUsd = 1.00,
        ),

        "claude-haiku-3" to TokenPricing(
            inputUsd = 0.25,
            cachedInputUsd = 0.03,
            outputUsd = 1.25,
            cacheWriteUsd = 0.3125,
        ),
    )

    fun normalizeModelName(model: String): String {
        // substringAfter keeps the whole string when there is no '/', and drops only the text up
        // to the first '/'. For example, "provider/Claude-Haiku-4-5-LATEST" becomes
        // "claude-haiku-4-5-latest" and then "claude-haiku-4-5".
        val withoutProvider = model.substringAfter('/').trim().lowercase()
        val withoutLatest = withoutProvider.removeSuffix("-latest")
        // This exact-key check runs before the digit strip, so listed dated keys stay intact.
        if (withoutLatest in CODEX_PRICE_TABLE || withoutLatest in CLAUDE_PRICE_TABLE) return withoutLatest

        // Only unlisted names get here. For example, "claude-opus-4-1-12345678" becomes
        // "claude-opus-4-1", and the result may still match no key.
        return withoutLatest.replace(Regex("-\\d{8}$"), "")
    }

    fun pricingFor(model: String): TokenPricing? {
        val key = normalizeModelName(model)
        return CODEX_PRICE_TABLE[key] ?: CLAUDE_PRICE_TABLE[key]
    }

    fun familyPricingFor(model: String): TokenPricing? {
        val m = normalizeModelName(model)
        // Branch order matters. Names containing "haiku" or "sonnet" usually also contain
        // "claude", so they are tested first. For example, "claude-sonnet-9" resolves to the
        // claude-sonnet-4-6 price.
        val family = when {
            m.contains("haiku") -> "claude-haiku-4-5"
            m.contains("sonnet") -> "claude-sonnet-4-6"

            m.contains("opus") || m.contains("claude") -> "claude-opus-4-8"
            // A name that matches no branch reaches the else, which returns null from the function
            // itself.
            m.contains("gpt") || m.contains("codex") -> DEFAULT_CODEX_MODEL
            else -> return null
        }
        return CODEX_PRICE_TABLE[family] ?: CLAUDE_PRICE_TABLE[family]
    }


    /**
     * Unknown models give null even when familyPricingFor would find a price; there is no fallback
     * here.
     */
    fun computeTokenCostUsd(
        model: String,
        nonCachedInputTokens: Long,
        cacheReadTokens: Long,
        outputTokens: Long,
        cacheWriteTokens: Long = 0L,
    ): Double? {
        val pricing = pricingFor(model) ?: return null
        return costUsd(pricing, nonCachedInputTokens, cacheReadTokens, outputTokens, cacheWriteTokens)
    }

    /**
     * usage.inputTokens is charged at the full input rate and cacheReadTokens at the cached rate,
     * each on its own.
     */
    fun costUsd(model: String, usage: TokenUsage): Double? =
        computeTokenCostUsd(
            model = model,
            nonCachedInputTokens = usage.inputTokens,
            cacheReadTokens = usage.cacheReadTokens,
            outputTokens = usage.outputTokens,
            cacheWriteTokens = usage.cacheWriteTokens,
        )

    /**
     * Example with "gpt-5.5" rates: 2,000,000 input, 1,000,000 cache-read and 500,000 output
     * tokens give 2×5.00 + 1×0.50 + 0.5×30.00 = 25.50 USD. Counts are not checked.
     */
    fun costUsd(
        pricing: TokenPricing,
        nonCachedInputTokens: Long,
        cacheReadTokens: Long,
        outputTokens: Long,
        cacheWriteTokens: Long = 0L,
    ): Double {
        // Dividing a Long by this Double gives a Double, so 500 tokens become 0.0005 rather than
        // 0.
        val million = 1_000_000.0
        return (nonCachedInputTokens / million) * pricing.inputUsd +
            (cacheReadTokens / million) * pricing.cachedInputUsd +
            (cacheWriteTokens / million) * pricing.cacheWriteUsd +
            (outputTokens / million) * pricing.outputUsd
    }
}
