/*
 * Groups the client ID, scope and authorization and token endpoints for an OAuth flow.
 */
package ai.grazie.indexing.code.cli.auth

data class OAuthConfig(
    val clientId: String,
    val scope: String,
    val authEndpoint: String,
    val tokenEndpoint: String,
)
