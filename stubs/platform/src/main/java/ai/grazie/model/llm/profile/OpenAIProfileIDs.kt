// Stand-in for the outside library ai.grazie.model.llm.profile (LLM profile ids), written from this tree's callers.
package ai.grazie.model.llm.profile

/** The id by which the server picks a language model. */
data class LLMProfileID(val id: String)

object OpenAIProfileIDs {
    object Chat {
        val GPT5_4_Mini = LLMProfileID("openai-gpt-5.4-mini")
    }
}
