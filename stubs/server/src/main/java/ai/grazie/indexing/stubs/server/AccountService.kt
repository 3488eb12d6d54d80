// Stand-in for the account sign-in service (its OAuth XML, authorize and token endpoints) and for the licence server
// (the asset list and the licence exchange), which refuses every request: no licence is ever valid here.
package ai.grazie.indexing.stubs.server

import com.sun.net.httpserver.Headers
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/** OAuth with PKCE: codes remember their S256 challenge, refresh tokens are single-use, id_tokens are unsigned JWTs. */
class AccountService {
    private val challenges = mutableMapOf<String, String>()
    private val refreshTokens = mutableSetOf<String>()

    val routes = listOf("/config/JetBrainsAccount.xml", "/testservices/JetBrainsAccount.xml").map { Route("GET", it, ::config) } +
        listOf(
            Route("GET", "/oauth/authorize", ::authorize),
            Route("POST", "/oauth/token", ::token),
            Route("GET", "/services/account/assetsByIdToken", ::refuse),
            Route("POST", "/auth/jetbrains-jwt/provide-access/license/v2", ::refuse),
        )

    private fun config(headers: Headers, query: String): ByteArray {
        val self = "http://${headers.getFirst("Host")}"
        return ("<oauth><clientId>stand-in-client</clientId><scope>profile email</scope>" +
            "<authEndpoint>$self/oauth/authorize</authEndpoint><tokenEndpoint>$self/oauth/token</tokenEndpoint></oauth>").encodeToByteArray()
    }

    /** The browser's step: sends it back to `redirect_uri` with a fresh code and the caller's state. */
    private fun authorize(headers: Headers, query: String): ByteArray {
        val params = form(query)
        val redirectUri = params["redirect_uri"] ?: throw HttpError(400, "redirect_uri missing")
        val code = UUID.randomUUID().toString()
        // The challenge is always stored as an S256 one and code_challenge_method is ignored,
        // though RFC 7636 also allows plain.
        challenges[code] = params["code_challenge"] ?: throw HttpError(400, "code_challenge missing")
        throw HttpError(302, "$redirectUri?code=$code&state=${URLEncoder.encode(params["state"].orEmpty(), "UTF-8")}")
    }

    /**
     * Unlike RFC 6749, this never checks a code against the client_id or redirect_uri it was
     * issued for.
     */
    private fun token(headers: Headers, body: String): ByteArray {
        val params = form(body)
        when (params["grant_type"]) {
            "authorization_code" -> {
                val challenge = challenges.remove(params["code"]) ?: throw HttpError(400, "invalid_grant: unknown code")
                val verifier = params["code_verifier"].orEmpty().encodeToByteArray()
                val s256 = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier))
                if (s256 != challenge) throw HttpError(400, "invalid_grant: code_verifier does not match the challenge")
            }
            "refresh_token" -> if (!refreshTokens.remove(params["refresh_token"])) throw HttpError(400, "invalid_grant: unknown refresh_token")
            else -> throw HttpError(400, "unsupported_grant_type")
        }
        val refreshToken = UUID.randomUUID().toString().also { refreshTokens += it }
        return buildJsonObject {
            put("access_token", UUID.randomUUID().toString())
            put("refresh_token", refreshToken)
            put("id_token", idToken())
            put("expires_in", 3600)
            put("token_type", "Bearer")
        }.toString().encodeToByteArray()
    }

    private fun idToken(): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = """{"alg":"none","typ":"JWT"}"""
        // OpenID Connect also requires iss, aud and iat claims and a signed token, and this
        // id_token has neither.
        val payload = """{"sub":"stand-in-user","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        return "${encoder.encodeToString(header.encodeToByteArray())}.${encoder.encodeToString(payload.encodeToByteArray())}."
    }

    private fun refuse(headers: Headers, body: String): ByteArray = throw HttpError(403, "No licence: the licence server refuses every request")

    private fun form(text: String) = text.split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
}
