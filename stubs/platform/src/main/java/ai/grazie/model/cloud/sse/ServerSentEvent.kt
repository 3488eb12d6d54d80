// Stand-in for the outside library ai.grazie.model.cloud.sse (server-sent events), written from this tree's callers.
package ai.grazie.model.cloud.sse

/** One event of a text/event-stream: its `data` lines joined by newlines, with its `event` and `id` fields. */
data class ServerSentEvent(val data: String?, val event: String? = null, val id: String? = null)
