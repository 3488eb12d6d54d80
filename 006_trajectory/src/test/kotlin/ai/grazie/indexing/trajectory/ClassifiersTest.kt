/*
 * Tests the trajectory classifiers, which map a normalized tool call to a phase and to explore,
 * edit and run stage keys. It also tests the bash helpers that find the first command, or the
 * exploring command, inside a shell line.
 */
package ai.grazie.indexing.trajectory

import ai.grazie.indexing.trajectory.BashCommandClassifier.explorationCommand
import ai.grazie.indexing.trajectory.BashCommandClassifier.firstCommand
import kotlin.test.Test
import kotlin.test.assertEquals

class ClassifiersTest {
    /**
     * Joins the phase and the three stage values of one ToolClassifier result, so a single string
     * checks all four; stages that do not apply read as other_*.
     */
    private fun detail(tool: String, cmd: String? = null, patch: Boolean = false, agent: String? = null) =
        ToolClassifier.classify(NormalizedToolCall(tool, cmd, isApplyPatch = patch, agentSubtype = agent)).run { "$phase $exploreStage $editStage $runStage" }

    @Test
    fun `tool and phase classifiers`() {
        // rg is Exploring with stage search_text, yet its run stage still becomes shell_other
        // rather than other_run.
        assertEquals("Exploring search_text other_edit shell_other", detail("Bash", "rg foo src"))
        assertEquals("Editing other_explore apply_patch other_run", detail("apply_patch", patch = true))
        assertEquals("Exploring subagent_explore other_edit other_run", detail("Task", agent = "Explore"))
        // Agent with no subtype gets Other and the default value for every stage.
        assertEquals("Other other_explore other_edit other_run", detail("Agent"))
        val c = PhaseClassifier
        // exec_command with a command is Exploring and without one is Running;
        // classifyAgent("Plan") gives Thinking.
        assertEquals("Exploring Running Thinking", listOf(c.classify("exec_command", "ls -la"), c.classify("exec_command"),
            c.classifyAgent("Plan")).joinToString(" "))
    }

    @Test
    fun `bash classifier unwraps shells and ranks stages`() {
        // firstCommand unwraps bash -lc quoting, keeps git plus its subcommand, skips FOO=1
        // assignments, returns null for an empty line and takes the first command of a pipe.
        assertEquals(listOf("git log", "rg", null, "cat"), listOf("bash -lc \"git log --oneline | head\"",
            "FOO=1 rg x", "", "cat f | grep x").map { firstCommand(it) })
        // explorationCommand looks past xargs to grep and keeps gh search and git status. It gives
        // null for git push, for grep inside a quoted string, and for make build || grep.
        assertEquals(listOf("grep", "gh search", "git status", null, null, null), listOf(
            "find . -name '*.kt' | xargs -n 1 grep foo", "gh search repos x", "git status", "git push", "echo 'a|grep b'",
            "make build || grep -r TODO src",
        ).map { explorationCommand(it) })
    }

    @Test
    fun `explore and edit stages`() {
        val e = ExploreStageClassifier
        // isEmbark yields embark regardless of tool; a Plan subagent and an unknown Junie action
        // both fall to other_explore.
        assertEquals("embark other_explore read_file other_explore", listOf(e.classify("Read", isEmbark = true),
            e.classify("Agent", subagentType = "Plan"), e.classifyJunieAction("action_open"), e.classifyJunieAction("nope")).joinToString(" ") { it.key })
        assertEquals("list_glob git_inspect other_explore", listOf("tree -L 2", "git diff", "/bin/cat x").joinToString(" ") { e.classify("Bash", it).key })
        val d = EditStageClassifier
        // isApplyPatch outranks the Bash tool name; lowercase edit gives other_edit, while
        // PhaseAggregatorTest shows Edit giving edit_file.
        assertEquals("apply_patch write_file other_edit write_file", listOf(
            d.classify("Bash", isApplyPatch = true), d.classify("Write"), d.classify("edit"), d.classifyJunieAction("action_create"),
        ).joinToString(" ") { it.key })
    }

    @Test
    fun `run stages in order`() {
        val c = RunStageClassifier
        // npm install && npm test ranks as tests, above package_install; cd x && pytest ends as
        // shell_other; and git status counts as git_write here.
        assertEquals("git_write tests tests lint package_install build shell_other", listOf("git status", "./gradlew :app:testDebug",
            "npm install && npm test", "npm run lint", "npm install", "mvn -q package", "cd x && pytest").joinToString(" ") { c.classify("Bash", it).key })
        // Monitor gives task_control whatever its command; exec_command without a command is
        // shell_other; Read is other_run.
        assertEquals("task_control shell_other other_run tests other_run", listOf(c.classify("Monitor", "pytest"), c.classify("exec_command"),
            c.classify("Read"), c.classifyJunieAction("action_tests"), c.classifyJunieAction("unknown")).joinToString(" ") { it.key })
    }
}
