// Stand-in for the outside library ai.grazie.model.auth.v5 (request credentials), written from this tree's callers.
package ai.grazie.model.auth.v5

import ai.grazie.model.auth.GrazieAgent

/** Credentials attached to requests: a service token and/or a user JWT (empty or null: not sent). */
data class AuthData(
    val serviceTokenWithCustomerId: String? = null,
    val grazieAuthJWTToken: String? = null,
    val grazieAgent: GrazieAgent,
)
