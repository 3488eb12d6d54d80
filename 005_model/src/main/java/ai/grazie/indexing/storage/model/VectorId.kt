/*
 * Wraps an unsigned vector id and converts it to and from a signed Long.
 */
package ai.grazie.indexing.storage.model

import kotlin.jvm.JvmInline

@JvmInline public value class VectorId(public val id: ULong) {
    /**
     * The bits are kept, so ids above Long.MAX_VALUE become negative: ULong.MAX_VALUE gives -1.
     */
    public fun asLong(): Long = id.toLong()
}

/**
 * This is the inverse of asLong, so -1L maps back to ULong.MAX_VALUE.
 */
public fun Long.toVectorId(): VectorId = VectorId(toULong())
