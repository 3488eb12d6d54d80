/*
 * Tests SnapshotMatching.resolve over completed snapshot metadata listed latest first. It picks a
 * snapshot by exact revision, by branch with strict or lenient fallback, or simply the latest. It
 * also tests the helpers that convert vector ids and mark deleted revisions.
 */
package ai.grazie.indexing.storage.model

import ai.grazie.code.indexing.model.search.SearchFilter.BranchFilter
import ai.grazie.code.indexing.model.search.SearchFilter.RevisionFilter
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.utils.mpp.time.Timestamp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SnapshotMatchingTest {
    /**
     * Timestamp and sizes are fixed, so only the revision and the branch list vary between
     * entries.
     */
    private fun meta(rev: String, vararg branches: String) =
        SnapshotMetadata(SnapshotExtended("github.com/o/r", rev, branches.toList()), Timestamp(0), clusters = 1, totalSizeKB = 1)

    // Latest first, as the completed snapshots are listed.
    private val completed = listOf(meta("c3", "refs/heads/feature/Login"), meta("b2", "main"), meta("a1", "refs/heads/main", "release"))

    private fun pick(filter: BranchFilter) = SnapshotMatching.resolve(completed, filter)?.snapshot?.rev

    @Test
    fun `chooses a snapshot by revision, by branch and the latest`() {
        assertEquals("b2", SnapshotMatching.resolve(completed, RevisionFilter("b2"))?.snapshot?.rev)
        assertEquals("c3", pick(BranchFilter("LOGIN", strict = true, defaultBranch = null)))
        // Both b2 (main) and a1 (refs/heads/main) match, and b2 wins as the earlier entry in the
        // latest-first list.
        assertEquals("b2", pick(BranchFilter("refs/heads/main", strict = true, defaultBranch = null)))
        // A lenient filter on an unknown branch falls back to defaultBranch release, which only a1
        // carries.
        assertEquals("a1", pick(BranchFilter("gone", strict = false, defaultBranch = "release")))
        // With no default branch either, the lenient filter falls through to the latest snapshot,
        // c3.
        assertEquals("c3", pick(BranchFilter("gone", strict = false, defaultBranch = null)))
        assertEquals("c3", SnapshotMatching.resolve(completed, null)?.snapshot?.rev)
    }

    @Test
    fun `finds no snapshot for an unknown revision or a strict unknown branch`() {
        // Revisions compare case-sensitively: B2 finds nothing.
        assertNull(SnapshotMatching.resolve(completed, RevisionFilter("B2")))
        // A strict filter ignores defaultBranch and gives null.
        assertNull(pick(BranchFilter("gone", strict = true, defaultBranch = "main")))
        assertNull(pick(BranchFilter("bugfix/login", strict = true, defaultBranch = null)))   // not refs/heads/feature/Login
        // An empty list gives null even for a lenient filter.
        assertNull(SnapshotMatching.resolve(emptyList(), BranchFilter("main", strict = false, defaultBranch = "main")))
    }

    @Test
    fun `vector ids and deleted-revision markers convert both ways`() {
        // -1L becomes ULong.MAX_VALUE, which keeps the same 64 bits, and asLong maps it back.
        assertEquals(ULong.MAX_VALUE, (-1L).toVectorId().id)
        assertEquals(-1L, VectorId(ULong.MAX_VALUE).asLong())
        // The prefix deleted:7: is 10 characters, so a limit of 13 leaves 3 characters of the
        // revision: abc.
        val marked = deletedRevision(snapshotId = 7, revision = "abcdef", revisionMaxLength = 13)
        assertEquals("deleted:7:abc", marked)
        assertEquals("abc", originalRevision(marked, 7))
        // The marker is only recognised for the snapshot id it was made with; unmarked text gives
        // null.
        assertNull(originalRevision(marked, 8))
        assertNull(originalRevision("abcdef", 7))
        // With a limit of 10 the prefix alone fills the limit, and the call throws
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { deletedRevision(7, "abcdef", revisionMaxLength = 10) }
        assertTrue(SnapshotStatus.AWAITING_INDEX.isFilled)
        assertFalse(SnapshotStatus.STARTED.isFilled)
    }
}
