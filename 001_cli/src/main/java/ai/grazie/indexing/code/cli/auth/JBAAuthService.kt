/*
 * Signs in to JBA over OAuth with PKCE, then turns that session into a token from the endpoint
 * under apiUrl. login loads the OAuth config XML, runs a loopback callback server and opens the
 * browser. It then exchanges the returned code for tokens, which saveAccount writes to authFile.
 * Later, getGrazieToken chains getValidIdToken (which refreshes and saves an expired account),
 * getValidLicenseId (licensesFile first, then fetchLicenses, which rewrites that cache) and
 * exchangeForGrazieToken. Each network call uses a fresh CIO client that is closed after the
 * request, and unreadable cache files are logged and treated as absent.
 */
package ai.grazie.indexing.code.cli.auth

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.io.use

/** Logger for the JBA authentication service. */
private val logger = LoggerFactory.getLogger(JBAAuthService::class.java)

/**
 * embarkDir is created before either file is written. authFile holds the serialized JBAccountData
 * and licensesFile a JSON array of license objects, and deleteAccount clears both.
 */
internal class JBAAuthService(
    private val embarkDir: Path,
    private val authFile: Path,
    private val licensesFile: Path,
    private val jbaConfigUrl: String,
    private val jbaAccountUrl: String,
) {
    // Shared by every read and write in this class; ignoreUnknownKeys lets token and license
    // replies carry fields the code never reads.
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    // One SecureRandom instance supplies the bytes for both the OAuth state and the PKCE verifier.
    private val random = SecureRandom()

    // Each call builds a new client, so callers wrap it in use to close its engine; requestTimeout
    // bounds every request at 60 seconds.
    private fun newHttpClient(): HttpClient = HttpClient(CIO) {
        engine {
            requestTimeout = 60_000
        }
    }

    /**
     * Fetches OAuth configuration from JetBrains Account and parses XML.
     */
    suspend fun loadOAuthConfig(): OAuthConfig {
        // The config is downloaded on every call, so login and each refresh both cost a request to
        // jbaConfigUrl.
        val xml = newHttpClient().use { it.get(jbaConfigUrl).bodyAsText() }
        val factory = DocumentBuilderFactory.newInstance()
        // Disable external entities and external DTD loading
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isExpandEntityReferences = false
        // The builder takes its settings from the factory, so the features above must be set
        // before this call.
        val builder = factory.newDocumentBuilder()
        val doc = builder.parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))

        // Only the first oauth element and its direct children are read; unknown children are
        // ignored, and a repeated child keeps its last value.
        return doc.getElementsByTagName("oauth")
            .let { nodes ->
                if (nodes.length > 0) {
                    val oauthNode = nodes.item(0)
                    val children = oauthNode.childNodes
                    var clientId: String? = null
                    var scope: String? = null
                    var authEndpoint: String? = null
                    var tokenEndpoint: String? = null
                    for (i in 0 until children.length) {
                        val child = children.item(i)
                        when (child.nodeName) {
                            "clientId" -> clientId = child.textContent
                            "scope" -> scope = child.textContent
                            "authEndpoint" -> authEndpoint = child.textContent
                            "tokenEndpoint" -> tokenEndpoint = child.textContent
                        }
                    }
                    // Makes sure an ID token is requested: "profile email" becomes "profile email
                    // openid", while "openid profile" stays unchanged. Words are split on single
                    // spaces.
                    if (scope != null && !scope.split(" ").contains("openid")) {
                        scope = "$scope openid"
                    }
                    // The first two Triple elements are discarded; building them throws when
                    // clientId or scope is missing, and the third, the OAuthConfig, is returned.
                    Triple(
                        clientId ?: throw IllegalArgumentException("Missing clientId in OAuth config"),
                        scope ?: throw IllegalArgumentException("Missing scope in OAuth config"),
                        OAuthConfig(
                            clientId = clientId,
                            scope = scope,
                            authEndpoint = authEndpoint ?: throw IllegalArgumentException("Missing authEndpoint in OAuth config"),
                            tokenEndpoint = tokenEndpoint ?: throw IllegalArgumentException("Missing tokenEndpoint in OAuth config"),
                        )
                    ).third
                } else {
                    throw IllegalArgumentException("OAuth configuration not found in JetBrains Account XML")
                }
            }
    }

    /**
     * Performs the full OAuth login flow:
     * 1. Load OAuth config from JBA
     * 2. Generate PKCE code verifier and challenge
     * 3. Start local callback server on the first available port
     * 4. Open browser for OAuth authorization
     * 5. Wait for callback with authorization code
     * 6. Exchange code for tokens
     */
    suspend fun login(): JBAccountData {
        val config = loadOAuthConfig()

        // Generate unpredictable state and PKCE code_verifier using a cryptographically strong RNG
        val stateBytes = ByteArray(16).also { random.nextBytes(it) }
        // 16 random bytes become 32 lowercase hex characters, and the callback must echo exactly
        // this value.
        val state = stateBytes.joinToString("") { "%02x".format(it) }

        val verifierBytes = ByteArray(32).also { random.nextBytes(it) }
        // 32 bytes encode to a 43-character base64url string without padding, the shortest
        // verifier length PKCE allows.
        val codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(verifierBytes)

        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.UTF_8))
        // S256 challenge: the base64url SHA-256 of the verifier, also 43 characters. Only the
        // challenge goes to the browser; the verifier is sent later in exchangeCodeForToken.
        val codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)

        // Start local callback server on first available port in 62350-62369
        val callbackPorts = (62350..62369).toList()
        var port: Int? = null
        var server: com.sun.net.httpserver.HttpServer? = null
        // Tries 20 ports in order and keeps the first that binds on the loopback address. create
        // binds at once, so a taken port throws and the loop moves on.
        for (p in callbackPorts) {
            try {
                server = com.sun.net.httpserver.HttpServer.create(
                    java.net.InetSocketAddress("127.0.0.1", p), 0
                )
                port = p
                break
            } catch (_: Exception) {
                // Port in use, try next
            }
        }
        if (server == null) {
            throw IllegalArgumentException(
                "No available ports for OAuth callback (tried ${callbackPorts.first()}-${callbackPorts.last()})"
            )
        }
        // port is set together with server, so this only narrows the nullable var to a non-null
        // Int for redirectUri.
        requireNotNull(port)

        // This string must match exactly the redirect_uri that exchangeCodeForToken later sends to
        // the token endpoint.
        val redirectUri = "http://localhost:$port"

        // authCode and authError are written on the server's handler thread and read here only
        // after latch.await. The latch hand-off makes those writes visible to this thread.
        var authCode: String? = null
        var authError: String? = null
        val latch = java.util.concurrent.CountDownLatch(1)

        // Any request to any path runs this handler and releases the latch, so the first request
        // decides the outcome. A request without a query leaves both values null, and login then
        // fails with No authorization code received.
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.query
            if (query != null) {
                // Splits on & and splits each pair at its first =, URL-decoding the value; a
                // repeated key keeps its last value.
                val params = query.split("&").associate {
                    val parts = it.split("=", limit = 2)
                    parts[0] to java.net.URLDecoder.decode(parts[1], "UTF-8")
                }
                // A missing or different state never records a code, so a callback not tied to
                // this login attempt fails.
                if (params["state"] == state) {
                    authCode = params["code"]
                    authError = params["error"]
                } else {
                    authError = "state mismatch"
                }
            }
            val response = if (authCode != null) {
                "Authorization successful! You can close this tab and return to the terminal."
            } else {
                "Authorization failed: ${authError ?: "no code received"}"
            }
            val responseBytes = response.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            // Status 200 is sent even on failure. The text tells the browser user what happened,
            // while the CLI learns the outcome through authCode and authError.
            exchange.sendResponseHeaders(200, responseBytes.size.toLong())
            exchange.responseBody.use { it.write(responseBytes) }
            latch.countDown()
        }

        server.executor = null // default executor
        server.start()

        // Build authorization URL
        val authUrl = buildString {
            // Only scope and redirect_uri are URL-encoded. state and codeChallenge need no
            // encoding because hex and base64url use only URL-safe characters.
            append("${config.authEndpoint}?")
            append("client_id=${config.clientId}")
            append("&scope=${java.net.URLEncoder.encode(config.scope, "UTF-8")}")
            append("&state=$state")
            append("&code_challenge_method=S256")
            append("&code_challenge=$codeChallenge")
            append("&redirect_uri=${java.net.URLEncoder.encode(redirectUri, "UTF-8")}")
            append("&request_credentials=required")
        }

        // The URL is printed before any browser launch, so the user can finish login by hand when
        // no browser starts.
        openBrowser(authUrl)

        // Wait for callback
        latch.await()
        // stop(1) waits up to one second for the callback response to finish before freeing the
        // port.
        server.stop(1)

        // The error is checked first, so a callback carrying both a code and an error still fails.
        if (authError != null) {
            throw IllegalStateException("OAuth error: $authError")
        }
        if (authCode == null) {
            throw IllegalStateException("No authorization code received")
        }

        // Exchange authorization code for tokens
        return exchangeCodeForToken(config, authCode!!, redirectUri, codeVerifier)
    }

    // Redeems the one-time code, together with the PKCE verifier, at tokenEndpoint. It builds
    // JBAccountData from the JSON reply and saves it before returning it. Any non-2xx status
    // throws, with the response body in the message.
    private suspend fun exchangeCodeForToken(
        config: OAuthConfig,
        code: String,
        redirectUri: String,
        codeVerifier: String,
    ): JBAccountData {
        val account = newHttpClient().use { client ->
            val response = client.submitForm(
                url = config.tokenEndpoint,
                formParameters = io.ktor.http.parameters {
                    append("grant_type", "authorization_code")
                    append("code", code)
                    append("redirect_uri", redirectUri)
                    append("client_id", config.clientId)
                    append("code_verifier", codeVerifier)
                }
            )
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw IllegalStateException("Token exchange failed with ${response.status}: $body")
            }
            val tokenResponse = json.parseToJsonElement(body).jsonObject
            // access_token is the only required field. refresh_token defaults to an empty string,
            // id_token may stay null, token_type defaults to Bearer and scope to empty.
            val accessToken = tokenResponse["access_token"]?.jsonPrimitive?.content
                ?: throw IllegalStateException("No access_token in token response")
            val refreshToken = tokenResponse["refresh_token"]?.jsonPrimitive?.content ?: ""
            val idToken = tokenResponse["id_token"]?.jsonPrimitive?.contentOrNull
            // When expires_in is absent, the token is assumed to live 3600 seconds, measured from
            // issuedAt.
            val expiresIn = tokenResponse["expires_in"]?.jsonPrimitive?.long ?: 3600L
            val tokenType = tokenResponse["token_type"]?.jsonPrimitive?.content ?: "Bearer"
            val scope = tokenResponse["scope"]?.jsonPrimitive?.content ?: ""

            // issuedAt comes from the local clock when the reply is parsed, not from any time the
            // server sends.
            JBAccountData(
                accessToken = accessToken,
                refreshToken = refreshToken,
                idToken = idToken,
                expiresIn = expiresIn,
                tokenType = tokenType,
                scope = scope,
                issuedAt = System.currentTimeMillis(),
            )
        }

        // The account is saved only after a successful reply, so a failed exchange leaves the
        // previous authFile untouched.
        saveAccount(account)
        return account
    }

    /**
     * Refreshes an expired access token using the refresh token.
     */
    suspend fun refreshToken(account: JBAccountData): JBAccountData {
        // Refresh needs the current tokenEndpoint and clientId, so the config XML is fetched again
        // first.
        val config = loadOAuthConfig()
        val newAccount = newHttpClient().use { client ->
            val response = client.submitForm(
                url = config.tokenEndpoint,
                formParameters = io.ktor.http.parameters {
                    append("grant_type", "refresh_token")
                    append("refresh_token", account.refreshToken)
                    append("client_id", config.clientId)
                }
            )
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw IllegalStateException("Token refresh failed with ${response.status}: $body")
            }
            val refreshResponse = json.parseToJsonElement(body).jsonObject
            val newAccessToken = refreshResponse["access_token"]?.jsonPrimitive?.content
                ?: throw IllegalStateException("No access_token in refresh response")
            // Missing reply fields keep the old refresh token, ID token and scope. expires_in
            // still falls back to 3600 and token_type to Bearer rather than to the old values.
            val newRefreshToken = refreshResponse["refresh_token"]?.jsonPrimitive?.content
                ?: account.refreshToken
            val newIdToken = refreshResponse["id_token"]?.jsonPrimitive?.contentOrNull
                ?: account.idToken
            val newExpiresIn = refreshResponse["expires_in"]?.jsonPrimitive?.long ?: 3600L
            val newTokenType = refreshResponse["token_type"]?.jsonPrimitive?.content ?: "Bearer"
            val newScope = refreshResponse["scope"]?.jsonPrimitive?.content ?: account.scope

            JBAccountData(
                accessToken = newAccessToken,
                refreshToken = newRefreshToken,
                idToken = newIdToken,
                expiresIn = newExpiresIn,
                tokenType = newTokenType,
                scope = newScope,
                issuedAt = System.currentTimeMillis(),
            )
        }

        // The refreshed account replaces authFile, so the next readAccount sees the new tokens.
        saveAccount(newAccount)
        return newAccount
    }

    /**
     * Gets a valid ID token, refreshing if necessary.
     * Returns null if not authenticated.
     */
    suspend fun getValidIdToken(): String? {
        // A missing or unparsable authFile counts as not logged in.
        val account = readAccount() ?: return null

        // Expiry is decided by JBAccountData.isExpired. A failed refresh throws rather than
        // returning null.
        val currentAccount = if (account.isExpired) {
            logger.info("JBA access token expired, attempting refresh")
            refreshToken(account)
        } else {
            account
        }
        // The result can still be null when the saved or refreshed account has no ID token.
        return currentAccount.idToken
    }

    /**
     * Fetches licenses from JetBrains Account and caches them.
     */
    suspend fun fetchLicenses(idToken: String): List<JsonObject> {
        // The ID token is sent as a bearer credential, and any non-2xx status throws with the
        // body.
        val responseText = newHttpClient().use { client ->
            val response = client.get(jbaAccountUrl) {
                header("Authorization", "Bearer $idToken")
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw IllegalStateException("Failed to fetch licenses with ${response.status}: $body")
            }
            body
        }

        // A missing assets key and an empty array throw the same message; an element that is not a
        // JSON object throws during the map.
        val assets = json.parseToJsonElement(responseText).jsonObject["assets"]?.jsonArray
            ?: throw IllegalStateException("No assets found for your JetBrains Account")
        val assetList = assets.map { it.jsonObject }
        if (assetList.isEmpty()) {
            throw IllegalStateException("No assets found for your JetBrains Account")
        }

        // Cache licenses
        Files.createDirectories(embarkDir)
        // Every asset, usable or not, overwrites licensesFile, so getValidLicenseId can filter the
        // cache on later runs without a request.
        licensesFile.writeText(json.encodeToString(kotlinx.serialization.json.JsonArray.serializer(), JsonArray(assetList)))

        return assetList
    }

    /**
     * Exchanges the JetBrains Account ID token for a Grazie token.
     */
    suspend fun exchangeForGrazieToken(idToken: String, licenseId: String, apiUrl: String): String {
        // The return inside use still closes the client before the token leaves this method.
        newHttpClient().use { client ->
            val response = client.post("$apiUrl/auth/jetbrains-jwt/provide-access/license/v2") {
                header("Authorization", "Bearer $idToken")
                contentType(ContentType.Application.Json)
                // For licenseId L1 the body is {"licenseId":"L1"}; JsonPrimitive handles quoting
                // and escaping.
                setBody(JsonObject(mapOf("licenseId" to JsonPrimitive(licenseId))).toString())
            }
            val responseBody = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw IllegalStateException("Grazie token exchange failed with ${response.status}: $responseBody")
            }
            val tokenResponse = json.parseToJsonElement(responseBody).jsonObject
            // Only the token field is read. Nothing is cached here, so each call performs a new
            // exchange.
            val token = tokenResponse["token"]?.jsonPrimitive?.content
                ?: throw IllegalStateException("Failed to get Grazie token from exchange response")

            return token
        }
    }

    // Each call runs the whole chain: a valid ID token, then a license ID, then the exchange. A
    // missing session throws with a hint to log in.
    suspend fun getGrazieToken(apiUrl: String): String {
        val idToken = getValidIdToken() ?: throw IllegalStateException(
            "No valid JetBrains Account session. Please run `embark login`."
        )

        val licenseId = getValidLicenseId(idToken)
        return exchangeForGrazieToken(idToken, licenseId, apiUrl)
    }

    // Cached licenses are tried first. If the cache is missing, unreadable or has no usable
    // license, licenses are fetched, which also rewrites the cache.
    private suspend fun getValidLicenseId(idToken: String): String {
        // Try cache first
        val cached = readLicensesFromCache()
        if (cached != null) {
            val valid = findValidLicense(cached)
            if (valid != null) return valid
        }

        // Cache miss or no valid license -- fetch from API
        val licenses = fetchLicenses(idToken)
        return findValidLicense(licenses)
            ?: throw IllegalStateException("No valid license found for your JetBrains Account")
    }

    // Returns the licenseId of the first license whose suspended and cancelled flags are both
    // false; a missing or non-boolean flag counts as false. That first match decides the result,
    // so if it lacks a licenseId the method returns null without checking later entries.
    private fun findValidLicense(licenses: List<JsonObject>): String? {
        for (license in licenses) {
            val suspended = license["suspended"]?.jsonPrimitive?.booleanOrNull ?: false
            val cancelled = license["cancelled"]?.jsonPrimitive?.booleanOrNull ?: false
            if (!suspended && !cancelled) {
                return license["licenseId"]?.jsonPrimitive?.contentOrNull
            }
        }
        return null
    }

    // Returns null for a missing or unparsable file, and also when any element is not a JSON
    // object, because the map runs inside the try.
    private fun readLicensesFromCache(): List<JsonObject>? {
        if (!Files.exists(licensesFile)) return null
        return try {
            val jsonArray = json.parseToJsonElement(licensesFile.readText()).jsonArray
            jsonArray.map { it.jsonObject }
        } catch (e: Exception) {
            logger.debug("Failed to parse cached licenses from {}: {}", licensesFile, e.message)
            null
        }
    }

    // Decode failures, such as a missing required field, are logged at debug level and yield null.
    fun readAccount(): JBAccountData? {
        if (!Files.exists(authFile)) return null
        return try {
            json.decodeFromString(JBAccountData.serializer(), authFile.readText())
        } catch (e: Exception) {
            logger.debug("Failed to parse account from {}: {}", authFile, e.message)
            null
        }
    }

    // The directory is created before writing, and permissions are narrowed to owner read/write
    // only after the write.
    fun saveAccount(account: JBAccountData) {
        Files.createDirectories(embarkDir)
        authFile.writeText(json.encodeToString(JBAccountData.serializer(), account))
        setPosixPermissions(authFile)
    }

    // Removes both the account and the license cache. A file that is already gone is skipped,
    // while other I/O failures propagate as IOException.
    @Throws(IOException::class)
    fun deleteAccount() {
        Files.deleteIfExists(authFile)
        Files.deleteIfExists(licensesFile)
    }

    // Only UnsupportedOperationException is swallowed; any other failure while setting permissions
    // reaches the caller of saveAccount.
    private fun setPosixPermissions(path: Path) {
        try {
            val perms = setOf(
                java.nio.file.attribute.PosixFilePermission.OWNER_READ,
                java.nio.file.attribute.PosixFilePermission.OWNER_WRITE,
            )
            Files.setPosixFilePermissions(path, perms)
        } catch (_: UnsupportedOperationException) {
            // Non-POSIX file system: skip POSIX permissions
        }
    }

    private fun openBrowser(url: String) {
        println("If the browser doesn't open automatically, visit this URL:")
        println(url)
        // The mac check must come first: "darwin" contains "win" and would otherwise reach the
        // Windows branch.
        val os = System.getProperty("os.name").lowercase()
        val cmd = when {
            os.contains("mac") || os.contains("darwin") -> arrayOf("open", url)
            os.contains("win") -> arrayOf("rundll32", "url.dll,FileProtocolHandler", url)
            else -> arrayOf("xdg-open", url)
        }
        try {
            // The launcher process is started but never waited on, and its exit status is not
            // checked.
            ProcessBuilder(*cmd).start()
        } catch (e: Exception) {
            // Ignore -- user can manually open the URL
        }
    }
}
