/*
 * Reads and writes the CLI's JSON config file, keeping any token out of it, and can also build a
 * config from environment variables. Loading decodes the file and then runs token migration, which
 * moves a stored token into the token store and rewrites the file. Saving reloads the disk copy
 * first, so migration has run, then merges the update over it and writes the result. File paths
 * come from the DI container by tag.
 */
package ai.grazie.indexing.code.cli.config

import ai.grazie.indexing.code.cli.auth.EmbarkSessionPaths
import ai.grazie.indexing.code.cli.auth.EmbarkTokenStore
import ai.grazie.indexing.code.cli.di.ApplicationDI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.kodein.di.instance

internal object EmbarkCliConfigManager {
  private val json = Json { ignoreUnknownKeys = true }

  fun saveLocally(config: EmbarkCliConfig) {
    val appFolder: Path by ApplicationDI.di.instance(tag = "app-folder")
    val configFile: Path by ApplicationDI.di.instance(tag = "config-file")

    Files.createDirectories(appFolder)
    // Fields that are null in the update keep their value from disk.
    writeConfig(configFile, mergeForSave(loadFromDisk(), config))
  }

  fun loadFromDisk(): EmbarkCliConfig {
    val embarkDir: Path by ApplicationDI.di.instance(tag = "embark-dir")
    val configFile: Path by ApplicationDI.di.instance(tag = "config-file")

    // A missing, unreadable or malformed file yields null, and so a default config; unknown keys
    // are ignored by the json setup.
    val config = runCatching { json.decodeFromString<EmbarkCliConfig>(configFile.readText()) }.getOrNull()
    return migrateLegacyTokenIfNeeded(configFile, embarkDir, config ?: EmbarkCliConfig())
  }

  fun tryLoadFromEnv(): EmbarkCliConfig? {
    val idesUrl = System.getenv("IDES_URL")
    val idesToken = System.getenv("IDES_TOKEN")
    // Both IDES variables must be set, and that pair wins over the platform token.
    if (idesUrl != null && idesToken != null) {
      return EmbarkCliConfig(
        token = EmbarkCliConfig.TokenConfiguration.IdesToken(url = idesUrl, token = idesToken),
        env = EmbarkCliEnvironment.of(System.getenv("GRAZIE_ENVIRONMENT")) ?: EmbarkCliEnvironment.PROD,
      )
    }
    System.getenv("JETBRAINS_AI_PLATFORM_TOKEN")?.let { token ->
      return EmbarkCliConfig(
        token = EmbarkCliConfig.TokenConfiguration.parse(token),
        env = EmbarkCliEnvironment.of(System.getenv("GRAZIE_ENVIRONMENT")) ?: EmbarkCliEnvironment.PROD,
      )
    }
    return null
  }

  internal fun mergeForSave(existing: EmbarkCliConfig, update: EmbarkCliConfig): EmbarkCliConfig {
    // env always comes from the update and the token is always dropped; for example, a disk limit
    // of 5 with an update limit of null stays 5.
    return existing.copy(
      token = null,
      env = update.env,
      embarkLocal = update.embarkLocal ?: existing.embarkLocal,
      limit = update.limit ?: existing.limit,
      reranker = update.reranker ?: existing.reranker,
      remoteLogging = update.remoteLogging ?: existing.remoteLogging,
      agentName = update.agentName ?: existing.agentName,
      repositoryRevision = update.repositoryRevision ?: existing.repositoryRevision,
      promptsLocation = update.promptsLocation ?: existing.promptsLocation,
      ffMultiRepo = update.ffMultiRepo ?: existing.ffMultiRepo
    )
  }

  private fun writeConfig(configFile: Path, config: EmbarkCliConfig) {
    configFile.parent?.let(Files::createDirectories)
    // The token is cleared here too, so this write never persists one.
    configFile.writeText(json.encodeToString(config.copy(token = null)))
  }

  // Moves a token kept in the config file into the token store and rewrites the config without it.
  internal fun migrateLegacyTokenIfNeeded(
    configFile: Path,
    embarkDir: Path,
    config: EmbarkCliConfig,
  ): EmbarkCliConfig {
    val legacyToken = config.token ?: return config.copy(token = null)
    // The token file path depends on the config's environment.
    EmbarkTokenStore.save(embarkDir, EmbarkSessionPaths.tokenFile(embarkDir, config.env), legacyToken)
    val sanitized = config.copy(token = null)
    // Rewriting without the token means later loads skip the migration.
    writeConfig(configFile, sanitized)
    return sanitized
  }
}
