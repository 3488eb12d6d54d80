/*
 * Declares the server's index-job endpoints as singleton PostApi objects. Each is built from its
 * path under /index-job and two typeInfo() calls, one for the request type and one for the
 * response type. The nested serializable data classes are the bodies, and Unit is used where a
 * side carries no data.
 */
package ai.grazie.indexing.server.api

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.indexJob.IndexJob
import ai.grazie.code.indexing.model.indexJob.IndexJobOrderBy
import ai.grazie.code.indexing.model.indexJob.IndexJobStatus
import ai.grazie.code.indexing.model.repository.RepositoryExtended
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import kotlinx.serialization.Serializable

/**
 * Endpoints for indexing jobs run by the server: scheduled for a repository, claimed by a worker
 * for an index version, kept alive while running and completed.
 */
public object IndexJobAPI {
    /**
     * reschedulePeriod and snapshotRevision are nullable, so a job can be scheduled with either
     * one sent as null.
     */
    public object ScheduleIndexJob : PostApi<ScheduleIndexJob.Request, Unit>("/index-job/schedule", typeInfo(), typeInfo()) {
        @Serializable
        public data class Request(val repository: RepositoryExtended, val indexDescriptor: IndexDescriptor, val reschedulePeriod: Int?, val snapshotRevision: String?)
    }

    /** The answer's job is null when none is waiting. */
    public object ClaimNextIndexJob : PostApi<ClaimNextIndexJob.Request, ClaimNextIndexJob.Response>("/index-job/claim-next", typeInfo(), typeInfo()) {
        @Serializable
        public data class Request(val indexVersion: Int)

        @Serializable
        public data class Response(val job: IndexJob?)
    }

    /**
     * Initialize, KeepAlive and Complete identify the job only by its UInt id.
     */
    public object InitializeIndexJob : PostApi<InitializeIndexJob.Request, Unit>("/index-job/initialize", typeInfo(), typeInfo()) {
        @Serializable
        public data class Request(val jobId: UInt, val snapshotRevision: String)
    }

    public object KeepAliveIndexJob : PostApi<KeepAliveIndexJob.Request, Unit>("/index-job/keep-alive", typeInfo(), typeInfo()) {
        @Serializable
        public data class Request(val jobId: UInt)
    }

    public object CompleteIndexJob : PostApi<CompleteIndexJob.Request, Unit>("/index-job/complete", typeInfo(), typeInfo()) {
        /**
         * success is nullable, so a completion can be reported with no result.
         */
        @Serializable
        public data class Request(val jobId: UInt, val success: Boolean?)
    }

    /**
     * Unit on both sides: the call carries no data in either direction.
     */
    public object ResetStaleIndexJobs : PostApi<Unit, Unit>("/index-job/reset-stale", typeInfo(), typeInfo())

    /**
     * The page is keyed by UInt job ids, and each nullable filter can be left null.
     */
    public object ListIndexJobs : PostApi<ListIndexJobs.Request, ListIndexJobs.Response>("/index-job/list", typeInfo(), typeInfo()) {
        @Serializable
        public data class Request(
            val page: IterablePage<UInt>,
            val searchQuery: String?,
            val descriptor: IndexDescriptor?,
            val status: IndexJobStatus?,
            val orderBy: IndexJobOrderBy?,
        )

        @Serializable
        public data class Response(val jobs: IterableWithNext<IndexJob>)
    }

    /**
     * Removes several jobs by id in one call.
     */
    public object RemoveIndexJob : PostApi<RemoveIndexJob.Request, Unit>("/index-job/remove", typeInfo(), typeInfo()) {
        @Serializable
        public data class Request(val jobIds: List<UInt>)
    }
}
