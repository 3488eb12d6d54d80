package ai.grazie.indexing.code.cli.config

import java.net.URI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Environment for EmbARK backend.
 *
 * @param id unique identifier for an environment.
 * @param apiUrl API URL for the environment.
 * @param aliases optional alternative IDs for the environment.
 */
@Serializable
@Suppress("EnumEntryName", "InvalidEnumValue")
enum class EmbarkCliEnvironment(
  val id: String,
  apiUrl: String,
  rerankUrl: String?,
  val docsUrl: String,
  jbaConfigUrl: String,
  jbaAccountUrl: String,
  vararg val aliases: String
) {
  /**
   * Serial names match the ids, so a stored env round-trips through the same strings that of()
   * accepts.
   */
  @SerialName("prod")
  PROD(
    id = "prod",
    apiUrl = "https://api.jetbrains.ai",
    rerankUrl = null,
    docsUrl = "https://platform.jetbrains.ai/",
    jbaConfigUrl = "https://www.jetbrains.com/config/JetBrainsAccount.xml",
    jbaAccountUrl = "https://account.jetbrains.com/services/account/assetsByIdToken",
    "production"
  ),

  @SerialName("stgn")
  STGN(
    id = "stgn",
    apiUrl = "https://api.staging.example",
    rerankUrl = "https://rerank.staging.example/service/v5/rerank",
    docsUrl = "https://docs.staging.example/",
    jbaConfigUrl = "https://account.staging.example/testservices/JetBrainsAccount.xml",
    jbaAccountUrl = "https://account.staging.example/services/account/assetsByIdToken",
    "staging",
  );

  // The fixed service URLs follow EMBARK_SERVICES_URL when it is set.
  val apiUrl: String = servicesUrl(apiUrl)
  val rerankUrl: String? = rerankUrl?.let { servicesUrl(it) }
  val jbaConfigUrl: String = servicesUrl(jbaConfigUrl)
  val jbaAccountUrl: String = servicesUrl(jbaAccountUrl)

  companion object {
    /**
     * Matching ignores case by lowercasing the input; ids and aliases must themselves be lowercase
     * to match. Unknown or null input returns null so callers pick a default.
     */
    fun of(id: String?): EmbarkCliEnvironment? {
      if (id == null) {
        return null
      }
      for (entry in entries) {
        if (entry.id == id.lowercase()) {
          return entry
        }
        if (id.lowercase() in entry.aliases) {
          return entry
        }
      }
      return null
    }
  }
}

/**
 * With a base (environment variable EMBARK_SERVICES_URL) set, a fixed service URL keeps its path and goes to
 * that base instead: https://api.example/a/b with base http://127.0.0.1:8080 gives http://127.0.0.1:8080/a/b.
 */
fun servicesUrl(url: String): String =
  System.getenv("EMBARK_SERVICES_URL")?.takeIf { it.isNotBlank() }?.let { it.trimEnd('/') + URI(url).rawPath.orEmpty() } ?: url
