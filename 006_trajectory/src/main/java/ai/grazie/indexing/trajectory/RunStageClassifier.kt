/*
 * Sorts one Run-phase tool call into a RunStage, going first by a fixed set of task-control tool
 * names, then by the first command of the shell body, then by the tool name alone. For shell
 * bodies the checks run in a fixed order: git/gh, then tests, lint, package install and build,
 * then ShellOther. Binaries such as npm, cargo and go sit in several sets, so that order decides
 * their stage. The private regex helpers match words within the lowercased full body, not just the
 * first command.
 */
package ai.grazie.indexing.trajectory

/**
 * Splits a Run-phase tool call into [RunStage] sub-buckets by looking at the
 * tool name and, for shell calls, at the actual command body.
 */
object RunStageClassifier {

    /**
     * Classify a single Run-phase tool into a [RunStage]. `shellCommandBody` is
     * optional and only matters for shell-named tools where we want to look at
     * the actual command (`pytest`, `git commit`, `pip install`, …).
     */
    fun classify(toolName: String?, shellCommandBody: String? = null): RunStage {
        // This runs before the body is read, so a BashOutput call that carries a command body is
        // still TaskControl.
        if (toolName != null && toolName in TASK_CONTROL_TOOLS) {
            return RunStage.TaskControl
        }

        // Look at the shell command body first.
        val first = shellCommandBody?.let(BashCommandClassifier::firstCommand)
        // Null here means there was no body or no first command was found, and the tool name
        // decides.
        if (first != null) {
            val full = shellCommandBody.lowercase()
            val firstLower = first.lowercase()
            val firstBin = firstLower.substringBefore(' ')
            // For "npm run test" this gives binary "npm" and subcommand "run test". For a bare
            // "pytest" the subcommand is "" because there is no space.
            val firstSub = firstLower.substringAfter(' ', missingDelimiterValue = "")
            when {
                firstBin == "git" || firstBin == "gh" -> return RunStage.GitWrite
                isTestCommand(firstBin, firstSub, full) -> return RunStage.Tests
                isLintCommand(firstBin, full) -> return RunStage.Lint
                isPackageInstall(firstBin, full) -> return RunStage.PackageInstall
                isBuildCommand(firstBin, full) -> return RunStage.Build
                else -> return RunStage.ShellOther
            }
        }

        // Fall back to the tool name: shell-named tools and `Bash` are shell,
        // anything else lands in OtherRun.
        return when {
            // This is reached only when the body gave no first command.
            PhaseClassifier.isShellName(toolName) || toolName == "Bash" -> RunStage.ShellOther
            else -> RunStage.OtherRun
        }
    }

    /** Classify a Junie `action_*` key into a [RunStage]. */
    fun classifyJunieAction(actionKey: String): RunStage {
        // Keys without the prefix pass through unchanged, so "tests" and "action_tests" both map
        // to Tests.
        val key = actionKey.removePrefix("action_")
        return when (key) {
            "tests" -> RunStage.Tests
            "lint" -> RunStage.Lint
            "build" -> RunStage.Build
            "bash_git" -> RunStage.GitWrite
            "bash_pip" -> RunStage.PackageInstall
            "submit" -> RunStage.Submit
            // Other Junie shell commands are generic shell calls.
            "bash_oth", "bash_rm" -> RunStage.ShellOther
            else -> RunStage.OtherRun
        }
    }

    /** Binaries that may run tests. */
    private val TEST_COMMANDS = setOf(
        "pytest", "tox", "jest", "vitest", "rspec", "go", "cargo", "gradle",
        "gradlew", "./gradlew", "mvn", "npm", "pnpm", "yarn", "bun", "dotnet",
    )

    /** Single-purpose lint/type-check binaries. */
    private val LINT_COMMANDS = setOf(
        "eslint", "ruff", "flake8", "mypy", "pyright", "tsc", "ktlint",
        "detekt", "checkstyle", "pylint", "rubocop", "black", "prettier",
        "shellcheck",
    )

    private val BUILD_COMMANDS = setOf(
        "make", "cmake", "bazel", "buck", "pants", "ninja", "gradle", "gradlew",
        "./gradlew", "mvn", "npm", "pnpm", "yarn", "bun", "cargo", "go", "dotnet",
    )

    private val PACKAGE_COMMANDS = setOf(
        "pip", "pip3", "uv", "poetry", "npm", "pnpm", "yarn", "bun", "bundle",
        "gem", "cargo", "go", "composer",
    )

    private val TASK_CONTROL_TOOLS = setOf(
        "Monitor", "TaskCreate", "TaskUpdate", "TaskStop", "BashOutput", "KillShell",
    )

    /**
     * Binaries with no branch of their own, such as pytest or jest, always count as tests. For
     * "cargo test --release" the subcommand is "test --release", so the exact match fails and the
     * token match decides.
     */
    private fun isTestCommand(binary: String, subcommand: String, body: String): Boolean = when {
        binary !in TEST_COMMANDS -> false
        binary == "go" -> subcommand == "test" || bodyContainsToken(body, "test")
        binary == "cargo" -> subcommand == "test" || bodyContainsToken(body, "test")
        binary == "dotnet" -> subcommand == "test" || bodyContainsToken(body, "test")
        binary == "npm" || binary == "pnpm" || binary == "yarn" || binary == "bun" ->
            bodyContainsToken(body, "test") || bodyContainsTask(body, "test")
        binary == "gradle" || binary == "gradlew" || binary == "./gradlew" ->
            bodyContainsTask(body, "test")
        binary == "mvn" -> bodyContainsToken(body, "test")
        else -> true
    }

    /**
     * A listed binary is not required, so "npm run lint" is Lint. It only gets here because it
     * failed the test check first.
     */
    private fun isLintCommand(binary: String, body: String): Boolean =
        binary in LINT_COMMANDS ||
            bodyContainsToken(body, "lint") ||
            bodyContainsToken(body, "typecheck") ||
            bodyContainsToken(body, "format:check")

    /**
     * For "npm install" the test and lint checks fail first, and then "install" matches here,
     * giving PackageInstall.
     */
    private fun isPackageInstall(binary: String, body: String): Boolean {
        if (binary !in PACKAGE_COMMANDS) return false
        return bodyContainsToken(body, "install") ||
            bodyContainsToken(body, "add") ||
            bodyContainsToken(body, "sync") ||
            bodyContainsToken(body, "get")
    }

    /**
     * Gradle counts only when a task name contains "build", so "./gradlew assemble" falls through
     * to ShellOther.
     */
    private fun isBuildCommand(binary: String, body: String): Boolean = when {
        binary !in BUILD_COMMANDS -> false
        binary == "go" || binary == "cargo" || binary == "dotnet" ->
            bodyContainsToken(body, "build")
        binary == "npm" || binary == "pnpm" || binary == "yarn" || binary == "bun" ->
            bodyContainsToken(body, "build") || bodyContainsTask(body, "build")
        binary == "gradle" || binary == "gradlew" || binary == "./gradlew" ->
            bodyContainsTask(body, "build")
        binary == "mvn" ->
            bodyContainsToken(body, "package") ||
                bodyContainsToken(body, "install") ||
                bodyContainsToken(body, "compile")
        else -> true
    }

    /**
     * The token must stand alone between the delimiters, so "test" matches in "npm run test:unit"
     * and "pre-test" but not in "testing".
     */
    private fun bodyContainsToken(body: String, token: String): Boolean =
        Regex("(^|[\\s:/\"'&|;=-])${Regex.escape(token)}($|[\\s:/\"'&|;=-])").containsMatchIn(body)

    /**
     * Word characters may surround the task name, so "./gradlew :app:testdebugunittest" matches
     * "test", and "rebuild" matches "build".
     */
    private fun bodyContainsTask(body: String, task: String): Boolean =
        Regex("(^|[\\s:/\"'&|;])[:\\w.-]*${Regex.escape(task)}[:\\w.-]*($|[\\s:/\"'&|;])")
            .containsMatchIn(body)
}
