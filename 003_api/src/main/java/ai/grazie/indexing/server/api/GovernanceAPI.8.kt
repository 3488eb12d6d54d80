package ai.grazie.indexing.server.api

import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable

/**
 * Groups request and response types for governance endpoints under one namespace.
 */
public object GovernanceAPI {
    /**
     * Declares typed request and response shapes so callers get both types from this one object.
     */
    public object ScheduleIndexJobs : TypedApi<ScheduleIndexJobs.Request, ScheduleIndexJobs.Response> {
        // Carries the scheduling result for each repository.
        @Serializable
        public data class Response(val results: List<RepositoryScheduleResult>)
    }
}
