/*
 * Holds an indexed chunk's source position, item type, vector id and optional text; as a plain
 * class, equality is by reference.
 */
package ai.grazie.indexing.storage.model

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition

public class StoredChunk(
    public val pos: SourcePosition,
    public val type: IndexItemType,
    public val vector: VectorId,
    public val text: String? = null,
)
