package ai.grazie.indexing.code.cli.stats.model

import kotlinx.serialization.json.Json

/**
 * Shared by the day files and the `stats --json-output` summary; unknown keys are skipped so older
 * and newer day files still load.
 */
val statsJson: Json = Json { ignoreUnknownKeys = true }
