/*
 * Groups the index-storage endpoints into nested objects by subject: snapshots, clusters, internal
 * calls, Raptor nodes, and two older chunk paths. Each endpoint is a PostApi built from a path and
 * typeInfo() for the request and the response. The nesting only sorts the names; the path strings
 * are flat, as /storeSnapshot under Snapshots and /metrics under Internal show. Every request
 * carries an IndexDescriptor. IndexChunks and IndexCommitChunks each appear twice, so callers must
 * qualify them by their enclosing object.
 */
package ai.grazie.indexing.server.api

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.cluster.StoreClustersResult
import ai.grazie.code.indexing.model.commit.CommitItemToIndex
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.StoredIndex
import ai.grazie.code.indexing.model.metrics.SnapshotIndexMetricsData
import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.model.raptor.RaptorNodePath
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import kotlinx.serialization.Serializable

/**
 * Endpoints that store an index: snapshots of a repository, their file clusters and chunks.
 * Endpoints without an answer body have the response type Unit.
 */
public object IndexingAPI {
    public object Snapshots {
        public object GetSnapshots : PostApi<GetSnapshots.Request, GetSnapshots.Response>("/snapshots", typeInfo(), typeInfo()) {
            /**
             * repository is a plain string here; the page of strings and the query are both
             * optional.
             */
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val repository: String, val snapshots: IterablePage<String>?, val query: String?)

            @Serializable
            public data class Response(val snapshots: List<SnapshotMetadata>)
        }

        /**
         * Returns the same answer type as GetSnapshots, but the request has no page or query.
         */
        public object GetCompletedSnapshots : PostApi<GetCompletedSnapshots.Request, GetCompletedSnapshots.Response>("/completedSnapshots", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val repository: String)

            @Serializable
            public data class Response(val snapshots: List<SnapshotMetadata>)
        }

        /** The answer tells whether the snapshot is new and its clusters must be sent. */
        public object StoreSnapshot : PostApi<StoreSnapshot.Request, StoreSnapshot.Response>("/storeSnapshot", typeInfo(), typeInfo()) {
            /**
             * clusters is a number here; the cluster set itself is sent through
             * Clusters.StoreClusters.
             */
            @Serializable
            public data class Request(val snapshot: SnapshotExtended, val clusters: Long, val indexDescriptor: IndexDescriptor, val snapshotSizeInfo: SnapshotSizeInfo?)

            @Serializable
            public data class Response(val shouldProcess: Boolean)
        }

        public object FinalizeSnapshot : PostApi<FinalizeSnapshot.Request, Unit>("/finalizeSnapshot", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val snapshot: Snapshot, val indexDescriptor: IndexDescriptor, val snapshotProcessedInfo: SnapshotProcessedInfo?)
        }

        /** Answers once the snapshot is completed; until then a retryable status (429 or 5xx), which the client retries. */
        public object AwaitSnapshotCompleteness : PostApi<AwaitSnapshotCompleteness.Request, Unit>("/awaitSnapshotCompleteness", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val snapshot: Snapshot, val indexDescriptor: IndexDescriptor)
        }

        /**
         * Commit chunks name no cluster, unlike IndexChunks below, whose clusterId ties each batch
         * to one cluster.
         */
        public object IndexCommitChunks : PostApi<IndexCommitChunks.Request, IndexCommitChunks.Response>("/indexCommitChunks", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val snapshot: Snapshot, val data: List<CommitItemToIndex>, val indexDescriptor: IndexDescriptor)

            @Serializable
            public data class Response(val index: StoredIndex)
        }

        public object IndexChunks : PostApi<IndexChunks.Request, IndexChunks.Response>("/indexChunks", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val snapshot: Snapshot, val clusterId: String, val data: List<ItemToIndex>, val indexDescriptor: IndexDescriptor)

            @Serializable
            public data class Response(val index: StoredIndex)
        }
    }

    public object Clusters {
        public object StoreClusters : PostApi<StoreClusters.Request, StoreClusters.Response>("/storeClusters", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val snapshot: Snapshot, val clusters: Set<FileClusterDTO>, val indexDescriptor: IndexDescriptor)

            @Serializable
            public data class Response(val storeClustersResult: StoreClustersResult)
        }

        /**
         * Takes the same fields as StoreClusters but answers with no body.
         */
        public object FinalizeClusters : PostApi<FinalizeClusters.Request, Unit>("/finalizeClusters", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val snapshot: Snapshot, val clusters: Set<FileClusterDTO>, val indexDescriptor: IndexDescriptor)
        }

        /** The answer lists the clusters that could not be taken over from the old revision. */
        public object ReuseClusters : PostApi<ReuseClusters.Request, ReuseClusters.Response>("/reuseClusters", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val snapshot: Snapshot, val oldRevision: String, val clusterIds: Set<String>)

            @Serializable
            public data class Response(val notReused: Set<String>)
        }

        /**
         * Like ReuseClusters, but it sends full FileClusterDTO values instead of ids; the answer
         * again lists the ids that were not reused.
         */
        public object TryReuseClusters : PostApi<TryReuseClusters.Request, TryReuseClusters.Response>("/tryReuseClusters", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val snapshot: Snapshot, val oldRevision: String, val clusters: Set<FileClusterDTO>)

            @Serializable
            public data class Response(val notReused: Set<String>)
        }

        /**
         * Pages through a snapshot's clusters using a FileClusterDTO key, and the answer comes
         * back as IterableWithNext.
         */
        public object GetClusters : PostApi<GetClusters.Request, GetClusters.Response>("/clusters", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val snapshot: Snapshot, val page: IterablePage<FileClusterDTO>)

            @Serializable
            public data class Response(val clusters: IterableWithNext<FileClusterDTO>)
        }
    }

    public object Internal {
        public object RemoveSnapshot : PostApi<RemoveSnapshot.Request, Unit>("/removeSnapshot", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val snapshot: Snapshot)
        }

        /**
         * Takes only the descriptor, with no snapshot.
         */
        public object ResetIndexDescriptor : PostApi<ResetIndexDescriptor.Request, Unit>("/resetIndexDescriptor", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor)
        }

        /**
         * The path is /metrics even though the object is named SnapshotIndexMetrics.
         */
        public object SnapshotIndexMetrics : PostApi<SnapshotIndexMetrics.Request, SnapshotIndexMetrics.Response>("/metrics", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val snapshot: Snapshot)

            @Serializable
            public data class Response(val snapshotMetrics: SnapshotIndexMetricsData)
        }
    }

    public object Raptor {
        /**
         * Fetches nodes by a list of RaptorNodePath values; the path string is plural while the
         * object name is singular.
         */
        public object FetchRaptorNode : PostApi<FetchRaptorNode.Request, FetchRaptorNode.Response>("/fetchRaptorNodes", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val snapshot: Snapshot, val paths: List<RaptorNodePath>)

            @Serializable
            public data class Response(val nodes: List<RaptorNode>)
        }

        public object StoreRaptorNode : PostApi<StoreRaptorNode.Request, StoreRaptorNode.Response>("/storeRaptorNodes", typeInfo(), typeInfo()) {
            /**
             * buildVectors is a flag sent along with the nodes, and the answer returns a list of
             * nodes.
             */
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val snapshot: Snapshot, val nodes: List<RaptorNode>, val buildVectors: Boolean)

            @Serializable
            public data class Response(val nodes: List<RaptorNode>)
        }
    }

    /** The older chunk endpoint: the answer is the stored index's fields, and benchmark indices are flagged. */
    public object Index {
        public object IndexChunks : PostApi<IndexChunks.Request, IndexChunks.Response>("/index/chunks", typeInfo(), typeInfo()) {
            /**
             * Differs from Snapshots.IndexChunks in its path and its extra benchmark flag.
             */
            @Serializable
            public data class Request(val snapshot: Snapshot, val clusterId: String, val data: List<ItemToIndex>, val indexDescriptor: IndexDescriptor, val benchmark: Boolean)

            @Serializable
            public data class Response(val vectorFetchingTime: Long, val chunkSample: List<SourcePosition>)
        }
    }

    /** The older commit endpoint, answered like [Index.IndexChunks]. */
    public object Commit {
        /**
         * Shares its simple name with Snapshots.IndexCommitChunks; only the /commit/chunks path
         * tells them apart on the wire.
         */
        public object IndexCommitChunks : PostApi<IndexCommitChunks.Request, IndexCommitChunks.Response>("/commit/chunks", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val snapshot: Snapshot, val data: List<CommitItemToIndex>, val indexDescriptor: IndexDescriptor)

            @Serializable
            public data class Response(val vectorFetchingTime: Long, val chunkSample: List<SourcePosition>)
        }
    }
}
