package ai.grazie.indexing.code.cli.command.install

/**
 * Describes the installation state of Embark skills and hooks for a single agent.
 *
 * Computed by [AgentDetector.describeInstallation] with independent per-item checks,
 * unlike [AgentDetector.checkEmbarkInstalled] which uses an OR shortcut.
 *
 * @property hasSkills Whether Embark skill files exist in the agent's skills directory.
 * @property hasHooks Whether Embark hooks are installed in the agent's settings.
 */
data class AgentInstallationStatus(
    val hasSkills: Boolean,
    val hasHooks: Boolean,
)
