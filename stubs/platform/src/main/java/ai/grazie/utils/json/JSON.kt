// Stand-in for the outside library ai.grazie.utils.json (JSON codec), written from this tree's callers.
package ai.grazie.utils.json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/** Encodes and decodes with [json]; [Default] skips unknown keys and writes default values. */
class JSON(val json: Json) {
    fun <T> parse(deserializer: DeserializationStrategy<T>, string: String): T = json.decodeFromString(deserializer, string)

    fun <T> bytes(serializer: SerializationStrategy<T>, value: T): ByteArray = json.encodeToString(serializer, value).encodeToByteArray()

    companion object {
        val Default = JSON(Json { ignoreUnknownKeys = true; encodeDefaults = true })
    }
}
