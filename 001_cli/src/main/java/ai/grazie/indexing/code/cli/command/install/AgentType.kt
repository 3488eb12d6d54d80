package ai.grazie.indexing.code.cli.command.install

/**
 * Supported AI agent types for skill installation.
 *
 * Each agent has its own config directory conventions, supported instruction files,
 * and CLI availability.
 */
enum class AgentType(
    /** Config directory name without dot prefix (e.g., "claude", "codex", "ai") */
    val configDirName: String,
    /** Display name shown in interactive prompts */
    val displayName: String,
    /** CLI binary name for this agent, or null if not available */
    val cliName: String?,
    /** Whether this agent supports pre-configured hooks */
    val supportsHooks: Boolean,
    /** Primary instruction file to inject memory section into */
    val instructionFileName: String,
    /** User-scope skills subdirectory */
    val userSkillsSubPath: String,
    /** Project-scope skills subdirectory */
    val projectSkillsSubPath: String,
) {
    /**
     * Claude Code.
     */
    CLAUDE(
        configDirName = "claude",
        displayName = "Claude Code",
        cliName = "claude",
        supportsHooks = true,
        instructionFileName = "CLAUDE.md",
        userSkillsSubPath = ".claude/skills",
        projectSkillsSubPath = ".claude/skills",
    ),

    /**
     * OpenAI Codex CLI.
     */
    CODEX(
        configDirName = "codex",
        displayName = "OpenAI Codex",
        cliName = "codex",
        supportsHooks = true,
        instructionFileName = "AGENTS.md",
        userSkillsSubPath = ".agents/skills",
        projectSkillsSubPath = ".agents/skills",
    ),

    /**
     * Amp.
     */
    AMP(
        configDirName = "amp",
        displayName = "Amp",
        cliName = "amp",
        supportsHooks = false,
        instructionFileName = "AGENTS.md",
        userSkillsSubPath = ".config/agents/skills",
        projectSkillsSubPath = ".agents/skills",
    ),

    /**
     * Gemini CLI.
     */
    GEMINI(
        configDirName = "gemini",
        displayName = "Gemini CLI",
        cliName = "gemini",
        supportsHooks = false,
        instructionFileName = "AGENTS.md",
        userSkillsSubPath = ".gemini/skills",
        projectSkillsSubPath = ".gemini/skills",
    ),

    /**
     * Mistral Vibe CLI.
     */
    MISTRAL(
        configDirName = "vibe",
        displayName = "Mistral Vibe CLI",
        cliName = null,
        supportsHooks = false,
        instructionFileName = "AGENTS.md",
        userSkillsSubPath = ".agents/skills",
        projectSkillsSubPath = ".agents/skills",
    ),

    /**
     * IntelliJ IDEA ACP-based agents.
     */
    INTELLIJ(
        configDirName = "ai",
        displayName = "IntelliJ ACP Agents",
        cliName = null,
        supportsHooks = false,
        instructionFileName = "AGENTS.md",
        userSkillsSubPath = ".ai/skills",
        projectSkillsSubPath = ".ai/skills",
    ),

    /**
     * Junie CLI.
     */
    JUNIE(
        configDirName = "junie",
        displayName = "Junie CLI",
        cliName = "junie",
        supportsHooks = false,
        instructionFileName = "AGENTS.md",
        userSkillsSubPath = ".junie/skills",
        projectSkillsSubPath = ".junie/skills",
    ),

    /**
     * Generic AI agent with cross-agent conventions.
     */
    GENERIC(
        configDirName = "ai",
        displayName = "Generic AI Agent",
        cliName = null,
        supportsHooks = false,
        instructionFileName = "AGENTS.md",
        userSkillsSubPath = "ai/skills",
        projectSkillsSubPath = "ai/skills",
    );

    /** Dot-prefixed config directory name for file operations (e.g., ".claude", ".ai") */
    val configDotDirName: String
        get() = when (this) {
            // GENERIC uses "ai" with no dot prefix, like its "ai/skills" paths; every other agent
            // gets ".$configDirName", e.g. ".claude".
            GENERIC -> configDirName
            // INTELLIJ shares configDirName "ai" with GENERIC, yet its skills paths are
            // ".ai/skills" while GENERIC uses "ai/skills", so it is dotted.
            INTELLIJ -> ".$configDirName"
            else -> ".$configDirName"
        }

    /** Lowercase name used for prompt overrides */
    val promptOverrideName: String
        get() = name.lowercase()

}
