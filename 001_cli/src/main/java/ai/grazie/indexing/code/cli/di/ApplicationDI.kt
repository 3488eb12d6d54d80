/*
 * Builds the Kodein container for the CLI. Its tagged path singletons all derive from one app
 * folder, and the config singleton merges settings loaded from disk with either environment values
 * or a stored session token. Stats recorder and reader share the "stats" subfolder. The
 * local-environment override mutates that same config singleton.
 */
package ai.grazie.indexing.code.cli.di

import ai.grazie.indexing.code.cli.EmbarkPaths
import ai.grazie.indexing.code.cli.auth.EmbarkSessionPaths
import ai.grazie.indexing.code.cli.auth.EmbarkTokenStore
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.config.EmbarkCliConfigManager
import ai.grazie.indexing.code.cli.config.EmbarkLocalEnvironment
import ai.grazie.indexing.code.cli.stats.StatsReader
import ai.grazie.indexing.code.cli.stats.StatsRecorder
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import java.nio.file.Path

object ApplicationDI {
    const val APP_NAME = "embark"
    const val CONFIG_JSON = "config.json"

    /**
     * Legacy app data is migrated before the folder path is resolved; the app-folder singleton
     * calls this at most once.
     */
    fun resolveAppFolder(): Path {
        EmbarkPaths.migrateLegacyAppData()
        return EmbarkPaths.resolveAppFolder()
    }

    /**
     * With silent override disabled, binding the same type and tag twice fails unless the override
     * is explicit.
     */
    var di: DI = DI(allowSilentOverride = false) {
        bindSingleton(tag = "user-home") {
            // HOME wins over the user.home property; startup fails only when both are missing.
            val home = System.getenv("HOME") ?: System.getProperty("user.home")
                ?: error("Cannot determine home directory. Set the EMBARK_HOME environment variable.")
            Path.of(home).toAbsolutePath().normalize()
        }
        bindSingleton(tag = "app-folder") {
            resolveAppFolder()
        }
        bindSingleton(tag = "config-file") {
            instance<Path>(tag = "app-folder").resolve(CONFIG_JSON)
        }
        bindSingleton(tag = "embark-dir") {
            instance<Path>(tag = "app-folder")
        }
        bindSingleton(tag = "stats-dir") {
            instance<Path>(tag = "app-folder").resolve("stats")
        }
        // Token and environment from the process environment win; otherwise the stored session token is used.
        bindSingleton<EmbarkCliConfig> {
            val base = EmbarkCliConfigManager.loadFromDisk()
            val envConfig = EmbarkCliConfigManager.tryLoadFromEnv()
            if (envConfig != null) {
                // Only token and env come from the environment; every other field keeps its
                // on-disk value.
                base.copy(token = envConfig.token, env = envConfig.env)
            } else {
                val embarkDir = instance<Path>(tag = "embark-dir")
                // The token file depends on base.env, so each environment reads its own stored
                // token.
                val tokenFile = EmbarkSessionPaths.tokenFile(embarkDir, base.env)
                val tokenFromStore = EmbarkTokenStore.read(tokenFile)
                base.copy(token = tokenFromStore)
            }
        }
        bindSingleton { StatsRecorder(instance(tag = "stats-dir")) }
        bindSingleton { StatsReader(instance(tag = "stats-dir")) }
    }

    fun overrideLocalEnvironment(localApiUrl: String, localServiceToken: String) {
        val config: EmbarkCliConfig by di.instance()
        // This sets a field on the shared singleton, so later injections see it, and it reuses the
        // current token.
        config.embarkLocal = EmbarkLocalEnvironment(
            localApiUrl,
            config.token,
            localServiceToken,
        )
    }
}
