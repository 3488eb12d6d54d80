/*
 * Runs a stored suspending block as a client extension, ignoring the receiver.
 */
package ai.grazie.indexing.server.client

internal class BackoffBody(private val body: suspend () -> Any?) {
    suspend fun SuspendableIndexingServerAPIClient.invoke() = body()
}
