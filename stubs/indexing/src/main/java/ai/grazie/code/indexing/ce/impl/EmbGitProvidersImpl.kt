// Stand-in for the outside library ai.grazie.code.indexing.ce.impl (git access), written from this tree's callers.
package ai.grazie.code.indexing.ce.impl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.file.Path

/** Runs the `git` program. */
class EmbGitProvidersImpl {
    /** The standard output of `git args` run in [dir]; null when git cannot start there or exits with an error. */
    suspend fun run(dir: Path, vararg args: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val process = ProcessBuilder(listOf("git", *args)).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            process.outputStream.close()
            val output = process.inputStream.use { it.readAllBytes() }
            if (process.waitFor() == 0) output else null
        } catch (e: IOException) {
            null
        }
    }

    /** The trimmed output of `git args` in [dir]; null on failure or when it is empty. */
    suspend fun text(dir: Path, vararg args: String): String? = run(dir, *args)?.decodeToString()?.trim()?.takeIf { it.isNotEmpty() }
}
