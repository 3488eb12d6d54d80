/*
 * Wraps each metrics render function in a MetricsBlock lambda that captures its arguments but
 * renders nothing until it is invoked with a ViewContext receiver. The caller can therefore build
 * a list of sections up front and run them later inside print. Each factory only forwards its
 * arguments, so a block's output is whatever the wrapped renderer writes.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.AgentKind
import ai.grazie.indexing.code.cli.command.metrics.model.EmbarkUsage
import ai.grazie.indexing.code.cli.command.metrics.model.ProjectSummary
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.view.ViewContext

/** One overview section, handed to `print`. */
internal typealias MetricsBlock = suspend ViewContext.() -> Unit

/**
 * The load result is captured as it is; renderLoadError decides what of it to show.
 */
internal fun renderErrorBlock(loaded: MetricsLoadResult): MetricsBlock = { renderLoadError(loaded) }

internal fun renderNoProjectsBlock(whichAgents: String): MetricsBlock = { renderNoSessions(whichAgents) }

internal fun renderNoEmbarkBlock(withEmbark: List<SessionSummary>, minEmbarkSessions: Int): MetricsBlock =
    { renderEmbarkSkipped(withEmbark, minEmbarkSessions) }

/**
 * All eleven values are forwarded to renderHeader in the same order, so any change to
 * renderHeader's parameter list must be mirrored here.
 */
internal fun headerBlock(
    claudeDirOverridden: Boolean,
    claudeDir: String,
    agents: Set<AgentKind>,
    projectCount: Int,
    minToolCalls: Int,
    sessionsWithEmbark: Int,
    droppedByFilter: Int,
    sessionCount: Int,
    totalDur: Long,
    embark: EmbarkUsage,
    perAgentSessionCounts: Map<AgentKind, Int>,
): MetricsBlock = {
    renderHeader(
        claudeDirOverridden, claudeDir, agents, projectCount, minToolCalls, sessionsWithEmbark,
        droppedByFilter, sessionCount, totalDur, embark, perAgentSessionCounts,
    )
}

internal fun adoptionFunnelBlock(sessions: List<SessionSummary>): MetricsBlock = { renderAdoptionFunnel(sessions) }

/**
 * Takes withoutEmbark first, unlike the cohort blocks below, and passes the two lists to
 * printSessionProfile in that order.
 */
internal fun sessionProfileBlock(withoutEmbark: List<SessionSummary>, withEmbark: List<SessionSummary>): MetricsBlock =
    { printSessionProfile(withoutEmbark, withEmbark) }

internal fun cohortPhasesBlock(withEmbark: List<SessionSummary>, withoutEmbark: List<SessionSummary>): MetricsBlock =
    { renderCohortPhases(withEmbark, withoutEmbark) }

/**
 * Some renderers take the ViewContext as an explicit first argument, so this is passed in instead
 * of being used as the receiver.
 */
internal fun cohortTokensBlock(withEmbark: List<SessionSummary>, withoutEmbark: List<SessionSummary>): MetricsBlock =
    { renderCohortTokensBody(this, withEmbark, withoutEmbark) }

internal fun exploringByEditBucketBlock(withEmbark: List<SessionSummary>, withoutEmbark: List<SessionSummary>): MetricsBlock =
    { renderExploringByEditBucket(withEmbark, withoutEmbark) }

internal fun perCallRatesBlock(sessions: List<SessionSummary>): MetricsBlock = { renderPerCallRates(this, sessions) }

internal fun exploringByToolBlock(sessions: List<SessionSummary>): MetricsBlock = { renderExploringByTool(this, sessions) }

internal fun exploringByProjectBlock(
    projects: List<ProjectSummary>,
    withEmbark: List<SessionSummary>,
    withoutEmbark: List<SessionSummary>,
): MetricsBlock = { renderExploringByProject(projects, withEmbark, withoutEmbark) }

internal fun embarkDetailsBlock(embark: EmbarkUsage): MetricsBlock = { renderEmbarkDetailsBody(this, embark) }
