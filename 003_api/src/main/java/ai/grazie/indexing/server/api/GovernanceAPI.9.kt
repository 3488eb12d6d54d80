package ai.grazie.indexing.server.api

import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("MemberVisibilityCanBePrivate")
object GovernanceAPI {
    object ScheduleIndexJobs : TypedApi<ScheduleIndexJobs.Request, ScheduleIndexJobs.Response> {
        @Serializable
        sealed interface RepositoryScheduleResult {
            val requested: String

            /**
             * The SerialName values act as the polymorphic type discriminator on the wire, so
             * renaming them breaks decoding by existing clients.
             */
            @Serializable
            @SerialName("scheduled")
            data class Scheduled(
                override val requested: String,
                val repository: String,
            ) : RepositoryScheduleResult

            /**
             * Failed keeps the requested string even when no repository was resolved, so
             * repository may be null while requested is always present.
             */
            @Serializable
            @SerialName("failed")
            data class Failed(
                override val requested: String,
                val repository: String?,
                val code: FailureCode,
            ) : RepositoryScheduleResult
        }

        @Serializable
        enum class FailureCode {
            UNSUPPORTED_PROVIDER,
            MIRROR_UNAVAILABLE,
        }
    }

}
