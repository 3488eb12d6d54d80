/*
 * Reports one doctor row for a detected agent by asking AgentDetector what its user-scope install
 * holds and listing the skills and hooks it found.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.BuildInfo
import ai.grazie.indexing.code.cli.command.install.AgentDetector
import ai.grazie.indexing.code.cli.command.install.DetectedAgent
import ai.grazie.indexing.code.cli.command.install.InstallScope
import java.nio.file.Path

internal fun DoctorCommand.agentConfigCheck(agent: DetectedAgent, homeDir: Path, cwd: Path): CheckStatus {
    val status = AgentDetector.describeInstallation(agent.type, agent.configPath, homeDir, cwd, InstallScope.USER)
    val parts = buildList {
        if (status.hasSkills) add("skills")
        if (status.hasHooks) add("hooks")
    }
    // With neither found the row is skipped rather than failed; with both it reads "skills, hooks
    // configured".
    return when {
        parts.isEmpty() -> skip("Embark not configured — run: ${BuildInfo.channel} setup-agent")
        else -> ok("${parts.joinToString(", ")} configured")
    }
}
