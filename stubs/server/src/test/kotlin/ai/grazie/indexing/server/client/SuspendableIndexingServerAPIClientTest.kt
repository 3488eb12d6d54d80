// No stand-in: the tests of 004_server's client, run against the stand-in indexing server (stubs/server) on a free port for each test.
@file:Suppress("DEPRECATION")

package ai.grazie.indexing.server.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexItemType.CODE_BLOCK
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.cluster.StoreClustersResult
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.indexJob.IndexJobOrderBy
import ai.grazie.code.indexing.model.indexJob.IndexJobStatus
import ai.grazie.code.indexing.model.repository.RepositoryExtended
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchPipelineType
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.indexing.stubs.server.startStubServer
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.paging.IterablePage
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

private const val SHOP = "github.com/acme/shop"

class SuspendableIndexingServerAPIClientTest {
    private val server = startStubServer(0)
    private val auth = AuthData(serviceTokenWithCustomerId = "token", grazieAgent = GrazieAgent("test", "1"))
    /**
     * The HTTP client is a parameter so the Unauthorized check at the end can build a client that
     * sends no credentials, pointed at the same server.
     */
    private fun client(http: SuspendableHTTPClient) =
        SuspendableIndexingServerAPIClient("http://127.0.0.1:${server.address.port}", AuthType.Service, http)
    /**
     * The shared client signs each request with the v5 service-token AuthData above.
     */
    private val client = client(SuspendableHTTPClient.WithV5(GrazieKtorHTTPClient(), auth))
    /**
     * Index version 1 is the one jobs and snapshots use here; tests ask for version 2 or 7 to get
     * a miss.
     */
    private val codeBlocks = IndexDescriptor(ProductionIndices.CodeBlocks, 1)

    @AfterTest
    fun stop() = server.stop(0)

    /**
     * The position spans the whole text, so "fun a() {}" becomes SourcePosition(path, 0, 10), the
     * sample the first test expects back.
     */
    private fun chunk(path: String, text: String) = ItemToIndex(SourcePosition(path, 0, text.length), CODE_BLOCK, text)

    /**
     * Stores the snapshot, indexes every chunk under cluster "all", then finalizes with the chunk
     * count, in that order; it returns the plain Snapshot so later calls can address it.
     */
    private suspend fun index(repo: String, rev: String, branch: String, vararg chunks: ItemToIndex) =
        SnapshotExtended(repo, rev, listOf(branch)).asSnapshot().also {
            client.storeSnapshot(codeBlocks, SnapshotExtended(repo, rev, listOf(branch)), clusters = 1, snapshotSizeInfo = null)
            client.indexChunks(codeBlocks, it, "all", chunks.toList())
            client.finalizeSnapshot(codeBlocks, it, SnapshotProcessedInfo(chunks.size.toLong()))
        }

    @Test
    fun `indexes a snapshot that is listed until removed`() = runBlocking {
        val extended = SnapshotExtended(SHOP, "a1", listOf("main"))
        val snapshot = extended.asSnapshot()
        // The first store of a snapshot gives true; storing the same one again after finalizing
        // gives false, as checked further down.
        assertTrue(client.storeSnapshot(codeBlocks, extended, clusters = 1, SnapshotSizeInfo(totalSizeKB = 12)))
        val cluster = FileClusterDTO("src", listOf("src/A.kt"))
        assertEquals(StoreClustersResult(1), client.storeClusters(codeBlocks, snapshot, setOf(cluster)))
        val stored = client.indexChunks(codeBlocks, snapshot, "src", listOf(chunk("src/A.kt", "fun a() {}")))
        assertEquals(listOf(SourcePosition("src/A.kt", 0, 10)), stored.chunkSample)
        // Until finalizeSnapshot runs, the snapshot is stored but not counted as completed.
        assertEquals(emptyList(), client.getCompletedSnapshots(codeBlocks, SHOP))
        client.finalizeSnapshot(codeBlocks, snapshot, SnapshotProcessedInfo(chunks = 1))
        client.awaitSnapshotCompleteness(codeBlocks, snapshot)
        assertFalse(client.storeSnapshot(codeBlocks, extended, clusters = 1, snapshotSizeInfo = null))
        val listed = client.getSnapshots(codeBlocks, SHOP, snapshots = null, query = "main").single()
        // The listing carries the cluster count and the 12 KB size given when the snapshot was
        // stored.
        assertEquals(Triple(extended, 1L, 12L), Triple(listed.snapshot, listed.clusters, listed.totalSizeKB))
        assertEquals(listOf(listed), client.getCompletedSnapshots(codeBlocks, SHOP))
        client.removeSnapshot(codeBlocks, snapshot)
        assertEquals(emptyList(), client.getSnapshots(codeBlocks, SHOP, snapshots = null, query = null))
    }

    @Test
    fun `searches by alias and by descriptor and pages the repositories`() = runBlocking {
        val cart = chunk("src/Cart.kt", "fun addToCart(item: Item)")
        val docs = chunk("docs/cart.md", "The cart holds items")
        // Kept for searchByDescriptor below; its branch is refs/heads/main, while the search asks
        // for "main" and still expects revision a1, not b2 on feature/pay.
        val old = index(SHOP, "a1", "refs/heads/main", cart, docs)
        index(SHOP, "b2", "feature/pay", chunk("src/Pay.kt", "fun pay(cart: Cart)"))
        index("github.com/acme/tools", "c3", "main", chunk("Main.kt", "fun main() {}"))
        assertTrue(codeBlocks in client.getIndexDescriptors())

        val found = client.search(
            ProductionIndices.CodeBlocks, "cart items", SHOP, revision = null, branch = "main", maxResults = 5, minScore = 0.5,
            pathFilter = "src", logAllowed = false, SearchPipelineConfig.searchOnly, step = 0, candidatesWithContent = null,
        )
        // pathFilter "src" drops docs/cart.md, and the cart hit scores exactly minScore 0.5 yet is
        // kept.
        assertEquals("a1", found.revision)
        assertEquals(listOf(SearchResultWithType(cart.position, CODE_BLOCK, 0.5)), found.res)

        // Retrieval gives the rerank pipeline more candidates than maxResults; the next step reorders those sent back.
        val rerank = SearchPipelineConfig(SearchPipelineType.RETRIEVE_RERANK, pipeline = 10)
        // With maxResults 1, step 0 still gives both candidates, docs first, and finished is false
        // because the rerank step is pending.
        val (candidates, finished) = client.searchByDescriptor(codeBlocks, old, "cart items", 1, 0.0, null, rerank, 0, null)
        assertEquals(listOf(docs.position, cart.position) to false, candidates.map { it.sourcePosition } to finished)
        // Reversing the candidates gives cart then docs, so zipping with listOf(cart, docs) pairs
        // each hit with its own content.
        val sent = candidates.reversed().zip(listOf(cart, docs)) { hit, item -> SearchResultWithContent(hit, hit.score, item.content) }
        // Step 1 takes the sent candidates back, trims them to maxResults 1 (docs) and reports the
        // pipeline done.
        val (reranked, done) = client.searchByDescriptor(codeBlocks, old, "cart items", 1, 0.0, null, rerank, 1, sent)
        assertEquals(listOf(docs.position) to true, reranked.map { it.sourcePosition } to done)

        // A null cursor and page size 1 give SHOP with its two snapshots, and hasNext true since
        // the tools repository follows.
        val first = client.getRepositories(codeBlocks, IterablePage(null, 1), query = null)
        assertEquals(listOf(SHOP to 2) to true, first.values.map { it.repository to it.snapshots.size } to first.hasNext)
        // SHOP as cursor resumes after it, and "ACME" finds the lowercase acme repository name.
        val next = client.getRepositories(codeBlocks, IterablePage(SHOP, 1), query = "ACME")
        assertEquals(listOf("github.com/acme/tools") to false, next.values.map { it.repository } to next.hasNext)
    }

    @Test
    fun `index jobs are claimed, run and completed`() = runBlocking {
        val shop = RepositoryExtended(SHOP, "https://github.com/acme/shop.git", "main")
        client.scheduleIndexJob(shop, codeBlocks, reschedulePeriod = null, revision = null)
        // A second job, for the Files index, pinned to revision b2 and left scheduled.
        client.scheduleIndexJob(shop, IndexDescriptor(ProductionIndices.Files, 1), reschedulePeriod = null, revision = "b2")
        // Both jobs use index version 1, so asking for version 2 claims nothing.
        assertNull(client.claimNextIndexJob(indexVersion = 2))
        // The codeBlocks job, scheduled first, is the one claimed, and claiming moves it to
        // RUNNING.
        val job = assertNotNull(client.claimNextIndexJob(indexVersion = 1))
        assertEquals(codeBlocks to IndexJobStatus.RUNNING, job.descriptor to job.status)
        // The revision given here is what the job listing shows as a1 below.
        client.initializeIndexJob(job.id, "a1")
        client.keepAliveIndexJob(job.id)
        client.completeIndexJob(job.id, success = true)
        val jobs = client.listIndexJobs(IterablePage(null, 10), searchQuery = "shop", descriptor = null, status = null, orderBy = IndexJobOrderBy.ID)
        // Ordered by id, the completed codeBlocks job comes before the still-scheduled Files job.
        assertEquals(listOf(IndexJobStatus.COMPLETED to "a1", IndexJobStatus.SCHEDULED to "b2"), jobs.values.map { it.status to it.revision })
        client.removeIndexJobs(listOf(job.id))
        // With the first job removed, filtering on SCHEDULED leaves only the b2 job.
        val left = client.listIndexJobs(IterablePage(null, 10), searchQuery = null, descriptor = null, status = IndexJobStatus.SCHEDULED, orderBy = null)
        assertEquals(listOf("b2"), left.values.map { it.revision })
    }

    @Test
    fun `unknown repository or index is NotFound and a request without credentials Unauthorized`(): Unit = runBlocking {
        // Indexing first makes SHOP and descriptor version 1 known, so each failure below comes
        // from the one unknown part: the repository, the version 7 or the revision "zz".
        index(SHOP, "a1", "main", chunk("A.kt", "fun a() {}"))
        assertFailsWith<HTTPStatusException.NotFound> { client.getCompletedSnapshots(codeBlocks, "github.com/acme/none") }
        assertFailsWith<HTTPStatusException.NotFound> { client.getSnapshots(IndexDescriptor(ProductionIndices.CodeBlocks, 7), SHOP, null, null) }
        assertFailsWith<HTTPStatusException.NotFound> {
            client.search(ProductionIndices.CodeBlocks, "a", SHOP, "zz", null, 5, 0.0, null, false, SearchPipelineConfig.searchOnly, 0, null)
        }
        // A bare GrazieKtorHTTPClient sends no credentials.
        assertFailsWith<HTTPStatusException.Unauthorized> { client(GrazieKtorHTTPClient()).getIndexDescriptors() }
    }

    @Test
    fun `awaiting completeness retries through 503 until the snapshot is finalized`() = runBlocking {
        val extended = SnapshotExtended(SHOP, "a1", listOf("main"))
        // Stored with no clusters and not finalized, so the snapshot is not yet complete.
        client.storeSnapshot(codeBlocks, extended, clusters = 0, snapshotSizeInfo = null)
        // The wait keeps retrying while the server reports the snapshot unavailable (503).
        val awaiting = async { client.awaitSnapshotCompleteness(codeBlocks, extended.asSnapshot()) }
        delay(500)
        // After half a second the wait is still running, showing it did not give up on the first
        // 503.
        assertTrue(awaiting.isActive)
        // Finalizing with null processed info is enough to end the wait, so await returns.
        client.finalizeSnapshot(codeBlocks, extended.asSnapshot(), snapshotProcessedInfo = null)
        awaiting.await()
    }
}
