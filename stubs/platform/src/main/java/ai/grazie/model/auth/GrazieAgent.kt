// Stand-in for the outside library ai.grazie.model.auth (client identity), written from this tree's callers.
package ai.grazie.model.auth

/** Names the calling program and its version; sent with every authenticated request. */
data class GrazieAgent(val name: String, val version: String)
