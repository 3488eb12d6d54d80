package ai.grazie.indexing.server.api

import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable

object GovernanceAPI {
  object ScheduleIndexJobs: TypedApi<ScheduleIndexJobs.Request, ScheduleIndexJobs.Response> {
    /**
     * Error payload carrying a single machine-readable code.
     */
    @Serializable
    data class Error(val code: Code)

    /**
     * Constants serialize by name, so renaming one changes what clients receive.
     */
    @Serializable
    enum class Code {
      TOO_MANY_REPOSITORIES
    }
  }
}
