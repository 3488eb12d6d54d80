/*
 * Defines the configuration keys that users can set and converts between each key and its text
 * form. get renders one field of EmbarkCliConfig as a string. set parses a string and returns a
 * modified copy of the config inside a Result, so a caller must keep the returned config to see
 * the change. find resolves a typed name or any alias to its entry.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.config.EmbarkCliConfig

enum class ConfigKey(
    val key: String,
    vararg val aliases: String,
) {
    LIMIT("limit"),
    RERANKER("reranker"),
    REMOTE_LOGGING("remote-logging"),
    AGENT_NAME("agent-name"),
    REPOSITORY_REVISION("repository-revision"),
    PROMPTS_LOCATION("prompts-location"),
    FF_MULTI_REPO("ff-multi-repo", "ff_multi_repo"),
    ;

    /**
     * Returns null when the field is unset, and the multi-repo flag is shown as "enabled" or
     * "disabled" instead of true or false.
     */
    fun get(config: EmbarkCliConfig): String? = when (this) {
        LIMIT -> config.limit?.toString()
        RERANKER -> config.reranker
        REMOTE_LOGGING -> config.remoteLogging?.toString()
        AGENT_NAME -> config.agentName
        REPOSITORY_REVISION -> config.repositoryRevision
        PROMPTS_LOCATION -> config.promptsLocation
        FF_MULTI_REPO -> config.ffMultiRepo?.let { if (it) "enabled" else "disabled" }
    }

    @Suppress("CyclomaticComplexMethod")
    fun set(config: EmbarkCliConfig, value: String): Result<EmbarkCliConfig> = when (this) {
        // Input that is not an integer, such as "ten", fails, while negative numbers are accepted
        // as they are.
        LIMIT -> value.toIntOrNull()?.let { v -> Result.success(config.copy(limit = v)) }
            ?: Result.failure(IllegalArgumentException("Invalid value for $key: $value (must be an integer)"))

        // The input is upper-cased before being compared with the RerankerMode names and is stored
        // in that upper-cased form, so "x" would be saved as "X" if it matched.
        RERANKER -> value.uppercase().takeIf { v -> v in RerankerMode.entries.map { it.name } }
            ?.let { v -> Result.success(config.copy(reranker = v)) }
            ?: Result.failure(
                IllegalArgumentException(
                    "Invalid value for $key: $value " +
                        "(must be one of ${RerankerMode.entries.joinToString { it.name.lowercase() }})",
                )
            )

        // Case is folded first, so "TRUE" parses, but "yes" or "1" produce a failure.
        REMOTE_LOGGING -> value.lowercase().toBooleanStrictOrNull()
            ?.let { v -> Result.success(config.copy(remoteLogging = v)) }
            ?: Result.failure(IllegalArgumentException("Invalid value for $key: $value (must be true or false)"))

        // These free-text keys store whatever string is given, without any validation.
        AGENT_NAME -> Result.success(config.copy(agentName = value))
        REPOSITORY_REVISION -> Result.success(config.copy(repositoryRevision = value))
        PROMPTS_LOCATION -> Result.success(config.copy(promptsLocation = value))

        // Accepts several spellings through parseFeatureFlagValue, so "On" stores true and "off"
        // stores false.
        FF_MULTI_REPO -> parseFeatureFlagValue(value)?.let { v -> Result.success(config.copy(ffMultiRepo = v)) }
            ?: Result.failure(
                IllegalArgumentException("Invalid value for $key: $value (must be enable or disable)")
            )
    }

    companion object {
        // Maps every key and each of its aliases to its entry
        private val byKey: Map<String, ConfigKey> = entries
            .flatMap { k -> sequenceOf(k.key, *k.aliases).map { s -> s to k } }
            .toMap()

        /**
         * The lookup is exact and case-sensitive, and an unknown name returns null.
         */
        fun find(key: String): ConfigKey? = byKey[key]

        /**
         * Values are compared after lowercasing, so "YES" maps to true, and any other word gives
         * null, which set turns into a failure.
         */
        private fun parseFeatureFlagValue(value: String): Boolean? = when (value.lowercase()) {
            "enabled", "enable", "on", "yes", "true" -> true
            "disabled", "disable", "off", "no", "false" -> false
            else -> null
        }
    }
}
