package ai.grazie.indexing.trajectory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Embark usage extracted from a single trajectory.
 *
 * Calls, errors and durations are kept per key (MCP tool name, CLI subcommand,
 * hook event, skill or agent type) so reports can render breakdowns without
 * re-scanning the raw trajectory.
 *
 * Produced by [EmbarkUsage.of]. Calls on the subagent surface are recorded both
 * in [subagentCalls], where CLI subcommands carry a `cli:` key prefix, and in
 * the per-surface [subagentMcpCalls] / [subagentCliCalls] maps.
 */
@Serializable
data class EmbarkUsage(
    // -- Tool-call and hook breakdown ------------------------------------------

    @SerialName("mcp_calls")              val mcpCalls: Map<String, Int> = emptyMap(),
    @SerialName("mcp_errors")             val mcpErrors: Map<String, Int> = emptyMap(),
    @SerialName("mcp_duration_ms")        val mcpDurationMs: Map<String, Long> = emptyMap(),
    @SerialName("cli_calls")              val cliCalls: Map<String, Int> = emptyMap(),
    @SerialName("cli_errors")             val cliErrors: Map<String, Int> = emptyMap(),
    @SerialName("cli_duration_ms")        val cliDurationMs: Map<String, Long> = emptyMap(),
    @SerialName("subagent_calls")         val subagentCalls: Map<String, Int> = emptyMap(),
    @SerialName("subagent_errors")        val subagentErrors: Map<String, Int> = emptyMap(),
    @SerialName("hook_events")            val hookEvents: Map<String, Int> = emptyMap(),

    // -- Subagent per-surface breakdown ----------------------------------------
    //
    // Same per-key shape as the maps above, populated from subagent-surface
    // calls and split into MCP and CLI.

    @SerialName("subagent_mcp_calls")     val subagentMcpCalls: Map<String, Int> = emptyMap(),
    @SerialName("subagent_mcp_errors")    val subagentMcpErrors: Map<String, Int> = emptyMap(),
    @SerialName("subagent_mcp_duration_ms") val subagentMcpDurationMs: Map<String, Long> = emptyMap(),
    @SerialName("subagent_cli_calls")     val subagentCliCalls: Map<String, Int> = emptyMap(),
    @SerialName("subagent_cli_errors")    val subagentCliErrors: Map<String, Int> = emptyMap(),
    @SerialName("subagent_cli_duration_ms") val subagentCliDurationMs: Map<String, Long> = emptyMap(),
    // -- Embark skill invocations ----------------------------------------------

    @SerialName("skill_calls")            val skillCalls: Map<String, Int> = emptyMap(),
    @SerialName("skill_errors")           val skillErrors: Map<String, Int> = emptyMap(),
    @SerialName("subagent_skill_calls")   val subagentSkillCalls: Map<String, Int> = emptyMap(),
    @SerialName("subagent_skill_errors")  val subagentSkillErrors: Map<String, Int> = emptyMap(),

    // -- Embark agent dispatches -----------------------------------------------

    @SerialName("agent_dispatches")       val agentDispatches: Map<String, Int> = emptyMap(),
    @SerialName("agent_dispatch_errors")  val agentDispatchErrors: Map<String, Int> = emptyMap(),
    @SerialName("subagent_agent_dispatches") val subagentAgentDispatches: Map<String, Int> = emptyMap(),
    @SerialName("subagent_agent_dispatch_errors") val subagentAgentDispatchErrors: Map<String, Int> = emptyMap(),
) {
    // -- Calls -----------------------------------------------------------------

    /** Total number of embark MCP tool calls. */
    val totalMcpCalls: Int get() = mcpCalls.values.sum()

    /** Total number of embark CLI calls. */
    val totalCliCalls: Int get() = cliCalls.values.sum()

    /**
     * Total number of embark calls on the subagent surface: the sum of
     * [subagentCalls], or, when that is not positive, the sum of the
     * per-surface MCP and CLI subagent maps.
     */
    val totalSubagentCalls: Int
        get() {
            val sumOfKeyed = subagentCalls.values.sum()
            // A positive keyed sum wins; an instance holding only per-surface maps (built directly
            // or by plus) falls back to them. Summing both would double count, since of() fills
            // both for every subagent call.
            return if (sumOfKeyed > 0) sumOfKeyed else subagentMcpCalls.values.sum() + subagentCliCalls.values.sum()
        }

    /**
     * Total MCP calls on the subagent surface. Reads [subagentMcpCalls] when
     * either per-surface map is filled.
     */
    val totalSubagentMcpCalls: Int
        get() = if (subagentMcpCalls.isNotEmpty() || subagentCliCalls.isNotEmpty())
            // Per-surface maps take precedence once either is non-empty, so a value with one
            // surface empty reports 0 for it rather than falling back to the prefix filter.
            subagentMcpCalls.values.sum()
        else
            // Fallback without per-surface maps: every key of [subagentCalls]
            // that lacks the `cli:` prefix.
            subagentCalls.filterKeys { !it.startsWith("cli:") }.values.sum()

    /** CLI twin of [totalSubagentMcpCalls]. */
    val totalSubagentCliCalls: Int
        get() = if (subagentMcpCalls.isNotEmpty() || subagentCliCalls.isNotEmpty())
            subagentCliCalls.values.sum()
        else
            subagentCalls.filterKeys { it.startsWith("cli:") }.values.sum()

    /** All embark tool calls (MCP + CLI + Subagent); excludes hook events. */
    val totalCalls: Int get() = totalMcpCalls + totalCliCalls + totalSubagentCalls

    // -- Errors ----------------------------------------------------------------

    val totalMcpErrors: Int get() = mcpErrors.values.sum()
    val totalCliErrors: Int get() = cliErrors.values.sum()
    val totalSubagentErrors: Int
        get() {
            val sumOfKeyed = subagentErrors.values.sum()
            return if (sumOfKeyed > 0) sumOfKeyed else subagentMcpErrors.values.sum() + subagentCliErrors.values.sum()
        }
    // Subagent errors follow the same keyed-or-per-surface fallback as totalSubagentCalls.
    val totalErrors: Int get() = totalMcpErrors + totalCliErrors + totalSubagentErrors

    // -- Skill + agent dispatches ---------------------------------------------

    /** All Embark-Skill invocations including those inside subagents. */
    val totalSkillCalls: Int get() = skillCalls.values.sum() + subagentSkillCalls.values.sum()

    /** All Embark-Agent dispatches including those inside subagents. */
    val totalAgentDispatches: Int get() = agentDispatches.values.sum() + subagentAgentDispatches.values.sum()

    /** Embark tool calls plus skill invocations and agent dispatches. */
    val totalCallsWithIndirect: Int get() = totalCalls + totalSkillCalls + totalAgentDispatches

    // -- Hooks + duration ------------------------------------------------------

    /** Total embark-related hook events. */
    val totalHookEvents: Int get() = hookEvents.values.sum()

    /**
     * Sum of recorded durations across MCP, CLI and the per-surface subagent
     * maps. Does not include hook events.
     */
    val totalDurationMs: Long get() =
        mcpDurationMs.values.sum() + cliDurationMs.values.sum() +
        subagentMcpDurationMs.values.sum() + subagentCliDurationMs.values.sum()

    /** Compact totals form. */
    fun toSummary(): EmbarkUsageSummary = EmbarkUsageSummary(
        mcp = totalMcpCalls,
        cli = totalCliCalls,
        subagent = totalSubagentCalls,
        hook = totalHookEvents,
        subagentMcp = totalSubagentMcpCalls,
        subagentCli = totalSubagentCliCalls,
        skill = totalSkillCalls,
        agentDispatch = totalAgentDispatches,
    )

    /**
     * Merge this event with another. All sub-maps sum per-key.
     */
    operator fun plus(other: EmbarkUsage): EmbarkUsage = EmbarkUsage(
        mcpCalls                     = mergeIntMaps(mcpCalls, other.mcpCalls),
        mcpErrors                    = mergeIntMaps(mcpErrors, other.mcpErrors),
        mcpDurationMs                = mergeLongMaps(mcpDurationMs, other.mcpDurationMs),
        cliCalls                     = mergeIntMaps(cliCalls, other.cliCalls),
        cliErrors                    = mergeIntMaps(cliErrors, other.cliErrors),
        cliDurationMs                = mergeLongMaps(cliDurationMs, other.cliDurationMs),
        subagentCalls                = mergeIntMaps(subagentCalls, other.subagentCalls),
        subagentErrors               = mergeIntMaps(subagentErrors, other.subagentErrors),
        hookEvents                   = mergeIntMaps(hookEvents, other.hookEvents),
        subagentMcpCalls             = mergeIntMaps(subagentMcpCalls, other.subagentMcpCalls),
        subagentMcpErrors            = mergeIntMaps(subagentMcpErrors, other.subagentMcpErrors),
        subagentMcpDurationMs        = mergeLongMaps(subagentMcpDurationMs, other.subagentMcpDurationMs),
        subagentCliCalls             = mergeIntMaps(subagentCliCalls, other.subagentCliCalls),
        subagentCliErrors            = mergeIntMaps(subagentCliErrors, other.subagentCliErrors),
        subagentCliDurationMs        = mergeLongMaps(subagentCliDurationMs, other.subagentCliDurationMs),
        skillCalls                   = mergeIntMaps(skillCalls, other.skillCalls),
        skillErrors                  = mergeIntMaps(skillErrors, other.skillErrors),
        subagentSkillCalls           = mergeIntMaps(subagentSkillCalls, other.subagentSkillCalls),
        subagentSkillErrors          = mergeIntMaps(subagentSkillErrors, other.subagentSkillErrors),
        agentDispatches              = mergeIntMaps(agentDispatches, other.agentDispatches),
        agentDispatchErrors          = mergeIntMaps(agentDispatchErrors, other.agentDispatchErrors),
        subagentAgentDispatches      = mergeIntMaps(subagentAgentDispatches, other.subagentAgentDispatches),
        subagentAgentDispatchErrors  = mergeIntMaps(subagentAgentDispatchErrors, other.subagentAgentDispatchErrors),
    )

    // -- Companion factory: builder --------------------------------------------

    companion object {
        // Shared all-empty value; a neutral start for folding with plus.
        val EMPTY = EmbarkUsage()

        /** Build from a pre-parsed trajectory. */
        fun of(trajectory: NormalizedTrajectory): EmbarkUsage {
            // Mutable HashMaps are handed straight to the result; nothing else keeps a reference
            // after return.
            val mCalls = HashMap<String, Int>()
            val mErrors = HashMap<String, Int>()
            val mDur = HashMap<String, Long>()
            val cCalls = HashMap<String, Int>()
            val cErrors = HashMap<String, Int>()
            val cDur = HashMap<String, Long>()
            val sCalls = HashMap<String, Int>()
            val sErrors = HashMap<String, Int>()
            val smcpCalls = HashMap<String, Int>()
            val smcpErrors = HashMap<String, Int>()
            val smcpDur = HashMap<String, Long>()
            val scliCalls = HashMap<String, Int>()
            val scliErrors = HashMap<String, Int>()
            val scliDur = HashMap<String, Long>()
            val skCalls = HashMap<String, Int>()
            val skErrors = HashMap<String, Int>()
            val sskCalls = HashMap<String, Int>()
            val sskErrors = HashMap<String, Int>()
            val adCalls = HashMap<String, Int>()
            val adErrors = HashMap<String, Int>()
            val sadCalls = HashMap<String, Int>()
            val sadErrors = HashMap<String, Int>()

            // Adds one call for key, and one error when isError; used only for skills and agent
            // dispatches, which track no duration.
            fun record(calls: HashMap<String, Int>, errors: HashMap<String, Int>, key: String, isError: Boolean) {
                calls.merge(key, 1, Int::plus)
                if (isError) errors.merge(key, 1, Int::plus)
            }

            for (turn in trajectory.turns) {
                for (call in turn.toolCalls) {
                    val surface = EmbarkUsageSummary.surfaceOf(call)
                    // Calls without an embark surface may still be embark skill
                    // invocations or agent dispatches, counted in their own maps.
                    if (surface == null) {
                        val skill = call.skillName
                        // The skill check runs before the agent check with no else, so one call
                        // can count as both a skill invocation and an agent dispatch.
                        if (isEmbarkSkill(skill)) {
                            // Any non-null subagent type sends the call to the subagent maps,
                            // whatever its value.
                            if (call.ranBySubagentType != null) {
                                // isEmbarkSkill returned true, which here is taken to mean the
                                // name is non-null.
                                record(sskCalls, sskErrors, skill!!, call.isError)
                            } else {
                                record(skCalls, skErrors, skill!!, call.isError)
                            }
                        }
                        val agent = call.agentSubtype
                        if (isEmbarkAgentType(agent)) {
                            if (call.ranBySubagentType != null) {
                                record(sadCalls, sadErrors, agent!!, call.isError)
                            } else {
                                record(adCalls, adErrors, agent!!, call.isError)
                            }
                        }
                        // Calls with no surface skip the tool-call maps entirely, so skills and
                        // dispatches never enter totalCalls.
                        continue
                    }
                    val toolName = call.toolName
                    val isMcp = toolName?.startsWith("mcp__") == true
                    // MCP calls are keyed by tool name; CLI calls by each parsed
                    // embark subcommand, falling back to "(unknown)" when none parses.
                    val keys = if (isMcp) listOf(toolName!!)
                    else EmbarkInvocation.parse(call.shellCommandBody.orEmpty()).map { it.subcommand }.ifEmpty { listOf("(unknown)") }
                    for (key in keys) {
                        when (surface) {
                            EmbarkSurface.Mcp -> {
                                mCalls.merge(key, 1, Int::plus)
                                if (call.isError) mErrors.merge(key, 1, Int::plus)
                                else call.durationMs?.let { mDur.merge(key, it, Long::plus) }
                            }
                            EmbarkSurface.Cli -> {
                                cCalls.merge(key, 1, Int::plus)
                                if (call.isError) cErrors.merge(key, 1, Int::plus)
                                else call.durationMs?.let { cDur.merge(key, it, Long::plus) }
                            }
                            EmbarkSurface.Subagent -> {
                                // Only the subagent map prefixes CLI keys, so an MCP tool and a
                                // CLI subcommand sharing a name stay separate there; the
                                // per-surface maps need no prefix.
                                val skey = if (isMcp) key else "cli:$key"
                                sCalls.merge(skey, 1, Int::plus)
                                if (call.isError) sErrors.merge(skey, 1, Int::plus)
                                // Also record per surface so [totalSubagentMcpCalls] /
                                // [totalSubagentCliCalls] can read the maps directly;
                                // only [subagentCalls] keys CLI verbs with `cli:`.
                                if (isMcp) {
                                    smcpCalls.merge(key, 1, Int::plus)
                                    if (call.isError) smcpErrors.merge(key, 1, Int::plus)
                                    else call.durationMs?.let { smcpDur.merge(key, it, Long::plus) }
                                } else {
                                    scliCalls.merge(key, 1, Int::plus)
                                    if (call.isError) scliErrors.merge(key, 1, Int::plus)
                                    else call.durationMs?.let { scliDur.merge(key, it, Long::plus) }
                                }
                            }
                            // Hook counts come from trajectory.hookEvents, not from tool calls, so
                            // hook-surface calls are dropped here.
                            EmbarkSurface.Hook -> Unit
                        }
                    }
                }
            }
            return EmbarkUsage(
                mcpCalls              = mCalls,
                mcpErrors             = mErrors,
                mcpDurationMs         = mDur,
                cliCalls              = cCalls,
                cliErrors             = cErrors,
                cliDurationMs         = cDur,
                subagentCalls         = sCalls,
                subagentErrors        = sErrors,
                hookEvents            = trajectory.hookEvents,
                subagentMcpCalls      = smcpCalls,
                subagentMcpErrors     = smcpErrors,
                subagentMcpDurationMs = smcpDur,
                subagentCliCalls      = scliCalls,
                subagentCliErrors     = scliErrors,
                subagentCliDurationMs = scliDur,
                skillCalls            = skCalls,
                skillErrors           = skErrors,
                subagentSkillCalls    = sskCalls,
                subagentSkillErrors   = sskErrors,
                agentDispatches       = adCalls,
                agentDispatchErrors   = adErrors,
                subagentAgentDispatches      = sadCalls,
                subagentAgentDispatchErrors  = sadErrors,
            )
        }

        // -- Map merge helpers ---------------------------------------------------

        private fun mergeIntMaps(a: Map<String, Int>, b: Map<String, Int>): Map<String, Int> {
            // Returns the other map itself, not a copy, so an empty side costs no allocation;
            // callers get back the same instance they passed in.
            if (a.isEmpty()) return b
            if (b.isEmpty()) return a
            // Copies a before merging so neither input is changed; a key present in both gets the
            // sum, e.g. {x=2} + {x=3, y=1} gives {x=5, y=1}.
            val out = HashMap<String, Int>(a)
            for ((k, v) in b) out.merge(k, v, Int::plus)
            return out
        }

        private fun mergeLongMaps(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> {
            // Same sharing rule as mergeIntMaps: an empty side returns the other map uncopied.
            if (a.isEmpty()) return b
            if (b.isEmpty()) return a
            val out = HashMap<String, Long>(a)
            for ((k, v) in b) out.merge(k, v, Long::plus)
            return out
        }
    }
}
