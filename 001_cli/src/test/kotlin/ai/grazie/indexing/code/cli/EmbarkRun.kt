package ai.grazie.indexing.code.cli

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** What one run of the program printed and how it ended. */
class EmbarkRun(val exitCode: Int, val stdout: String, val stderr: String)

/**
 * The program as `main` joins it (`embarkCli().main(args)`), to start in a fresh JVM in [cwd], with HOME, `user.home`
 * and EMBARK_HOME inside [home], so each test has its own app folder and agent folders. Service settings of the outer
 * environment are dropped; [env] sets the ones a test needs.
 */
fun embarkProcess(home: Path, vararg args: String, env: Map<String, String> = emptyMap(), cwd: Path = home): ProcessBuilder {
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    /**
     * user.home is set as well as HOME because the JVM takes it from the system, not from HOME.
     * The test classpath is reused.
     */
    val command = listOf(java, "-Duser.home=$home", "-cp", System.getProperty("java.class.path"),
        "ai.grazie.indexing.code.cli.MainKt") + args
    return ProcessBuilder(command).directory(cwd.toFile()).apply {
        // Removing these keeps a developer's own settings from reaching the program.
        environment().keys.removeAll { it.startsWith("EMBARK_") || it.startsWith("JETBRAINS_") || it == "GRAZIE_ENVIRONMENT" }
        environment()["HOME"] = home.toString()
        environment()["EMBARK_HOME"] = home.resolve(".embark").toString()
        // Applied last, so a test's [env] overrides anything set above.
        environment().putAll(env)
    }
}

/** Runs [embarkProcess] to its end with [stdin] as its input. */
fun runEmbark(
    home: Path,
    vararg args: String,
    env: Map<String, String> = emptyMap(),
    stdin: String? = null,
    cwd: Path = home,
): EmbarkRun {
    val process = embarkProcess(home, *args, env = env, cwd = cwd).start()
    var stdout = ""
    var stderr = ""
    // Both streams are drained concurrently, so a full pipe buffer cannot block the child before
    // it exits.
    val readers = listOf(
        thread { stdout = process.inputStream.bufferedReader().readText() },
        thread { stderr = process.errorStream.bufferedReader().readText() },
    )
    // Stdin is closed even when [stdin] is null, so the program sees end of input instead of
    // waiting.
    process.outputStream.use { out -> stdin?.let { out.write(it.toByteArray()) } }
    check(process.waitFor(120, TimeUnit.SECONDS)) { "embark ${args.joinToString(" ")} did not finish" }
    // Readers are joined after exit so both strings hold the complete output.
    readers.forEach { it.join() }
    return EmbarkRun(process.exitValue(), stdout, stderr)
}
