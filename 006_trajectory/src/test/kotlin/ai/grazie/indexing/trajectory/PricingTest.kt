/*
 * Checks EstimatedModelPricing: how token usage is costed, how model names are normalized, and how
 * exact lookups differ from family-level lookups for unlisted models.
 */
package ai.grazie.indexing.trajectory

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PricingTest {
    @Test
    fun `costs usage at per-million prices`() {
        // The !! makes a null cost, meaning an unpriced model, fail the test, and the 1e-9 delta
        // allows for floating-point rounding.
        assertEquals(3.0, EstimatedModelPricing.costUsd("gpt-5.5", TokenUsage(200_000, 50_000, 1_000_000))!!, 1e-9)
        assertEquals(6.6, EstimatedModelPricing.costUsd("anthropic/claude-sonnet-4-5-20250929", TokenUsage(1_000_000, 100_000, 2_000_000, 400_000))!!, 1e-9)
    }

    @Test
    fun `names and family fallback`() {
        val p = EstimatedModelPricing
        assertEquals("gpt-5.4", p.normalizeModelName("OpenAI/GPT-5.4-latest"))
        assertEquals("claude-haiku-4-5", p.normalizeModelName("claude-haiku-4-5-20991231"))
        // An unlisted model gets null from both the exact lookup and costUsd, while
        // familyPricingFor below still maps it to a listed relative.
        assertNull(p.pricingFor("claude-opus-9"))
        assertNull(p.costUsd("claude-opus-9", TokenUsage(1)))
        assertEquals(p.pricingFor("claude-opus-4-8"), p.familyPricingFor("claude-opus-9"))
        assertEquals(p.pricingFor("claude-haiku-4-5"), p.familyPricingFor("claude-haiku-sonnet"))
        assertEquals(p.pricingFor("gpt-5.5"), p.familyPricingFor("gpt-9"))
        assertNull(p.familyPricingFor("llama-3"))
    }
}
