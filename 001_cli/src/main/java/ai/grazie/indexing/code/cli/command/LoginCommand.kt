package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.LogConfiguration
import ai.grazie.indexing.code.cli.command.util.IsLoggedInGuard
import ai.grazie.indexing.code.cli.command.util.handleError
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.di.ApplicationDI
import com.github.ajalt.clikt.core.CliktCommand
import kotlinx.coroutines.runBlocking
import org.kodein.di.instance
import java.nio.file.Path

/**
 * Signs in with a JetBrains Account in the browser, then checks the account's licence by asking for a Grazie token.
 */
class LoginCommand : CliktCommand(name = "login", help = "Sign in with your JetBrains Account") {
    override fun run() = runBlocking {
        LogConfiguration.ensureFileLogging()
        val config: EmbarkCliConfig by ApplicationDI.di.instance()
        val embarkDir: Path by ApplicationDI.di.instance(tag = "embark-dir")
        // The environment comes from the config, so login and the token cache below apply only to
        // that environment.
        val env = config.env
        try {
            IsLoggedInGuard.jbaAuthService(embarkDir, env).login()
            // A token cached for an earlier session must not stand in for this account's licence.
            IsLoggedInGuard.invalidateGrazieTokenCache(env)
            // Asking for a fresh token right after login checks the account's licence now rather
            // than at first use.
            IsLoggedInGuard.grazieToken(embarkDir, env)
        } catch (e: Exception) {
            handleError(e, false)
        }
        println("Logged in (env: ${env.id}).")
    }
}
