@file:JvmName("VectorIdKt")

package ai.grazie.indexing.storage.model

/**
 * Reinterprets the bits, so negative longs map to large unsigned ids and asLong gives them back.
 */
public fun Long.toVectorId(): VectorId = VectorId(toULong())
