// Stand-in for the outside library ai.grazie.utils.mpp.time (time values), written from this tree's callers.
package ai.grazie.utils.mpp.time

import kotlinx.serialization.Serializable

/** A length of time in milliseconds. */
data class Duration(val millis: Long) {
    companion object {
        val ZERO = Duration(0)
        fun millis(millis: Long) = Duration(millis)
        fun seconds(seconds: Long) = Duration(seconds * 1000)
    }
}

/** A moment as milliseconds since the epoch. */
@Serializable
data class Timestamp(val millis: Long)
