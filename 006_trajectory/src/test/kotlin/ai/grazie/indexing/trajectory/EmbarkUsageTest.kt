/*
 * Tests EmbarkUsage.of, which counts Embark calls in a trajectory by surface: MCP tool, CLI
 * through Bash, subagent, skill, agent dispatch and hooks, together with errors and durations. It
 * also tests toSummary's totals and EmbarkInvocation's parsing of shell lines.
 */
package ai.grazie.indexing.trajectory

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class EmbarkUsageTest {
    private val cs = "mcp__embark__code_search"
    /**
     * sub fills ranBySubagentType, which routes the call to the subagent counters instead of the
     * top-level ones.
     */
    private fun embark(tool: String?, cmd: String? = null, ms: Long? = null, err: Boolean = false, sub: String? = null) =
        NormalizedToolCall(tool, cmd, isEmbark = true, durationMs = ms, isError = err, ranBySubagentType = sub)
    private fun usage(vararg calls: NormalizedToolCall, hooks: Map<String, Int> = emptyMap()) =
        NormalizedTrajectory(listOf(NormalizedTurn(calls.toList())), hooks)

    @Test
    fun `counts every surface`() {
        val t = usage(
            embark(cs, ms = 120), embark(cs, ms = 50, err = true), embark("Bash", "embark search foo", ms = 300),
            embark(cs, ms = 10, sub = "Explore"), embark("Bash", "embark status", sub = "Explore"),
            NormalizedToolCall("Skill", skillName = "embark-search"), NormalizedToolCall("Agent", agentSubtype = "embark-explorer"),
            hooks = mapOf("SessionStart" to 2),
        )
        val u = EmbarkUsage.of(t)
        // Subagent calls are keyed by MCP tool name, or by "cli:" plus the subcommand.
        assertEquals(mapOf(cs to 1, "cli:status" to 1), u.subagentCalls)
        // 430 = 120 + 300 + 10: the errored call's 50 ms is left out of the total duration.
        assertEquals(1 to 430L, u.totalErrors to u.totalDurationMs)
        val s = u.toSummary()
        // mcp 2 counts both top-level code_search calls, the errored one included; hook 2 comes
        // from SessionStart.
        assertEquals(EmbarkUsageSummary(mcp = 2, cli = 1, subagent = 2, hook = 2, subagentMcp = 1, subagentCli = 1, skill = 1, agentDispatch = 1), s)
        // total 7 = mcp 2 + cli 1 + subagent 2 + hook 2; agentInvocations 5 drops hooks;
        // totalWithIndirect 9 adds skill and agentDispatch.
        assertEquals(listOf(7, 5, 9), listOf(s.total, s.agentInvocations, s.totalWithIndirect))
        assertEquals(s, EmbarkUsageSummary.of(t))
    }

    @Test
    fun `keys, errors and subagent routing`() {
        val u = EmbarkUsage.of(usage(
            embark(null, ms = 5), embark("Bash", "embark index && embark search x", ms = 40),
            embark("Bash", "embark search y", ms = 99, err = true), embark(cs, sub = "general"),
            NormalizedToolCall("Skill", skillName = "Embark-Search", agentSubtype = "embark-explorer", ranBySubagentType = "x", isError = true),
        ))
        // A null tool counts as CLI under (unknown). index && search credits its full 40 ms to
        // each subcommand, and the errored 99 ms call adds no duration.
        assertEquals(listOf(mapOf("(unknown)" to 1, "index" to 1, "search" to 2), mapOf("search" to 1), mapOf("(unknown)" to 5L, "index" to 40L, "search" to 40L)),
            listOf(u.cliCalls, u.cliErrors, u.cliDurationMs))
        // The skill key keeps its case, Embark-Search; a skill run by a subagent with isError
        // counts under subagentSkillErrors.
        assertEquals(listOf(mapOf(cs to 1), emptyMap(), mapOf("Embark-Search" to 1), mapOf("embark-explorer" to 1)),
            listOf(u.subagentMcpCalls, u.mcpCalls, u.subagentSkillErrors, u.subagentAgentDispatches))
        // 7 = 4 CLI + 1 subagent MCP + 1 skill + 1 agent dispatch.
        assertEquals(7, u.totalCallsWithIndirect)
    }

    @Test
    fun `subagent totals fall back`() {
        // With no split maps, the MCP and CLI split is taken from subagentCalls keys, where "cli:"
        // marks CLI.
        assertEquals(EmbarkUsageSummary(subagent = 3, subagentMcp = 1, subagentCli = 2),
            EmbarkUsage(subagentCalls = mapOf("code_search" to 1, "cli:search" to 2)).toSummary())
        // Without subagentCalls, subagent is the sum of the two split maps.
        assertEquals(EmbarkUsageSummary(subagent = 3, subagentMcp = 2, subagentCli = 1),
            EmbarkUsage(subagentMcpCalls = mapOf("x" to 2), subagentCliCalls = mapOf("search" to 1)).toSummary())
    }

    @Test
    fun `invocation forms and false positives`() {
        // Recognised: bash -lc quoting, absolute paths, the jbcontext-eap binary after env,
        // command time -p and --verbose, chains with ; and $(), xargs, and backticks. Rejected:
        // text inside echo, an argument to git grep, a flag before the subcommand, and an unknown
        // subcommand.
        assertEquals(listOf("embark:search", "embark:search", "jbcontext-eap:index", "embark:status embark:login embark:index",
            "embark:update", "", "", "", ""), listOf("bash -lc 'embark search foo'", "/usr/local/bin/embark search x",
            "ENV=1 command time -p ./jbcontext-eap --verbose index .", "cd repo && embark status; \$(embark login) | xargs -n1 embark index",
            "`embark update`", "echo \"embark search\"", "git grep embark search", "embark --config x search", "embark frobnicate",
        ).map { cmd -> EmbarkInvocation.parse(cmd).joinToString(" ") { "${it.binary}:${it.subcommand}" } })
        assertTrue(EmbarkInvocation.mentionsCommand("use embark search"))
        // "embarked" is not a mention, so matching needs the whole word.
        assertFalse(EmbarkInvocation.mentionsCommand("embarked search"))
    }
}
