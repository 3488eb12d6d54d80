/*
 * Reads the expiry time from a JWT payload without checking its signature, giving null whenever
 * the token cannot be read.
 */
package ai.grazie.indexing.code.cli.auth

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object JwtUtils {
    private val json = Json { ignoreUnknownKeys = true }

    fun expirationMs(token: String): Long? {
        val parts = token.split(".")
        // A JWT is header, payload and signature joined by dots, so any other part count is
        // rejected.
        if (parts.size != 3) return null
        return try {
            // Bad Base64 characters, invalid JSON or a non-object payload throw here and end in
            // the catch below.
            val payloadBytes = Base64.getUrlDecoder().decode(parts[1])
            val payload = json.parseToJsonElement(payloadBytes.toString(Charsets.UTF_8)).jsonObject
            // "exp" claim is in seconds since the epoch
            payload["exp"]?.jsonPrimitive?.longOrNull?.let { it * 1000 }
        } catch (_: Exception) {
            // A missing or non-numeric exp also yields null, while exp 60 gives 60000.
            null
        }
    }
}
