// Stand-in for the outside library ai.grazie.code.indexing.model (code-indexing data model), written from this tree's callers.
package ai.grazie.code.indexing.model

import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A family of indices ("code-blocks", "symbols", "files"), independent of any version; written as its id. */
@Serializable(with = IndexAliasSerializer::class)
data class IndexAlias(val id: String) {
    companion object {
        val knownIds: Collection<String> get() = ProductionIndices.all.map { it.id }

        fun fromId(id: String): IndexAlias? = ProductionIndices.all.firstOrNull { it.id == id }
    }
}

object IndexAliasSerializer : KSerializer<IndexAlias> {
    override val descriptor = PrimitiveSerialDescriptor("ai.grazie.code.indexing.model.IndexAlias", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: IndexAlias) = encoder.encodeString(value.id)

    override fun deserialize(decoder: Decoder): IndexAlias =
        decoder.decodeString().let { IndexAlias.fromId(it) ?: throw SerializationException("Unknown index alias '$it'") }
}

object ProductionIndices {
    val CodeBlocks = IndexAlias("code-blocks")
    val Symbols = IndexAlias("symbols")
    val Files = IndexAlias("files")
    val all: List<IndexAlias> = listOf(CodeBlocks, Symbols, Files)
}

/** One concrete index: an alias in a version, in an environment. */
@Serializable
data class IndexDescriptor(val alias: IndexAlias, val version: Int, val env: IndexEnvironment = IndexEnvironment.Production) {
    val name: String get() = "${alias.id}-v$version"
}

@Serializable
sealed interface IndexEnvironment {
    @Serializable @SerialName("production")
    data object Production : IndexEnvironment

    @Serializable @SerialName("benchmark")
    data object Benchmark : IndexEnvironment
}

/** What an indexed chunk is, one kind per alias. */
@Serializable
enum class IndexItemType { CODE_BLOCK, SYMBOL, FILE }

/** A chunk's place: a path relative to the repository root and a [startOffset, endOffset) range of characters. */
@Serializable
data class SourcePosition(val relativePath: String, val startOffset: Int, val endOffset: Int)

/** An index that exists for a repository, with its completed snapshots. */
@Serializable
data class IndexAvailability(val indexAlias: IndexAlias, val snapshots: List<SnapshotMetadata>)
