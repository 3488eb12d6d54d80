package ai.grazie.indexing.code.cli.config

import kotlinx.serialization.SerialName

/**
 * Environment for EmbARK backend.
 *
 * @param id unique identifier for an environment.
 * @param apiUrl API URL for the environment.
 * @param aliases optional alternative IDs for the environment.
 */
@Suppress("EnumEntryName", "InvalidEnumValue")
enum class EmbarkCliEnvironment(
  val id: String,
  val apiUrl: String,
  val rerankUrl: String?,
  val docsUrl: String,
  val jbaConfigUrl: String,
  val jbaAccountUrl: String,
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
