package ai.grazie.indexing.code.cli.command.metrics.model

import ai.grazie.indexing.trajectory.Phase

/** A structured summary of one agent session. */
data class SessionSummary(
    val sessionId: String,
    val path: String,
    val projectDir: String,
    val cwd: String?,
    val gitBranch: String?,
    val firstTs: Long,
    val lastTs: Long,
    val durationMs: Long,                 // wall-clock session span
    val userTurns: Int,
    val firstUserPrompt: String?,
    // Tools
    val toolCalls: Int,
    val toolCounts: Map<String, Int>,
    val toolDurationsMs: Map<String, Long>,
    val toolErrors: Map<String, Int>,
    // Phases — see [Phase]
    val phaseDurationsMs: Map<Phase, Long>,    // wall-time per phase
    val phaseToolCalls: Map<Phase, Int>,       // tool calls emitted in each phase
    val exploringDurationsByToolMs: Map<String, Long>, // Exploring split per tool
    val exploringCallsByTool: Map<String, Int>,        // call count per tool in Exploring
    val phaseTokens: Map<Phase, TokenUsage>,           // per-phase tokens
    val thinkingDurationMs: Long,              // thinking wall-time
    val tokens: TokenUsage,
    val errorCount: Int,
    val embark: EmbarkUsage,
    val filesTouched: Int,
    val embarkAvailable: Boolean,
    // Embark session-lifecycle hook events fired in this session, counted per kind.
    val embarkHookEvents: Map<String, Int>,
    val agentKind: AgentKind = AgentKind.CLAUDE,   // which agent produced the session
)
