/*
 * Deletes every session file that EmbarkSessionPaths lists under the embark directory and reports
 * the outcome.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.auth.EmbarkSessionPaths
import ai.grazie.indexing.code.cli.di.ApplicationDI
import com.github.ajalt.clikt.core.CliktCommand
import org.kodein.di.instance
import java.nio.file.Files
import java.nio.file.Path

/**
 * Removes the stored session of every environment: tokens, account, licences and cached Grazie tokens.
 */
class LogoutCommand : CliktCommand(name = "logout", help = "Sign out and remove the stored session") {
    override fun run() {
        val embarkDir: Path by ApplicationDI.di.instance(tag = "embark-dir")
        val files = EmbarkSessionPaths.allSessionFiles(embarkDir)
        // deleteIfExists skips files that are already gone; the message depends only on whether
        // any paths were listed, not on what was deleted.
        files.forEach(Files::deleteIfExists)
        println(if (files.isEmpty()) "Not logged in." else "Logged out.")
    }
}
