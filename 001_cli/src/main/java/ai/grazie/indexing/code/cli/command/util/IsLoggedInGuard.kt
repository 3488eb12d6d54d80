package ai.grazie.indexing.code.cli.command.util

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.indexing.model.cli.CliEvent
import ai.grazie.indexing.code.cli.BuildInfo
import ai.grazie.indexing.code.cli.auth.EmbarkSessionPaths
import ai.grazie.indexing.code.cli.auth.GrazieTokenCache
import ai.grazie.indexing.code.cli.auth.GrazieTokenCacheStore
import ai.grazie.indexing.code.cli.auth.JBAAuthService
import ai.grazie.indexing.code.cli.auth.JwtUtils
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.config.EmbarkCliEnvironment
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.AuthType
import kotlinx.serialization.json.Json
import org.kodein.di.instance
import org.slf4j.LoggerFactory
import java.nio.file.Path

/**
 * Top-level logger keyed by the IsLoggedInGuard class name, private to this file.
 */
private val logger = LoggerFactory.getLogger(IsLoggedInGuard::class.java)

/**
 * Turns the configuration and the stored session into an API Gateway client. Sources, first match wins: the local
 * environment (service token), the configured token (environment variables or the token store), a still valid
 * cached Grazie token, and last the JetBrains Account session with its licence.
 */
object IsLoggedInGuard {
    /**
     * Returns null when no source gives a token; the failure is then already reported on stderr (as one
     * [CliEvent.Error] line when [jsonOutput]), since stdout may carry the MCP stream.
     */
    suspend fun authenticate(config: EmbarkCliConfig, jsonOutput: Boolean = false): SuspendableAPIGatewayClient? {
        config.embarkLocal?.let { local ->
            return gatewayClient(
                local.apiUrl, AuthType.Service,
                AuthData(local.serviceToken, local.tokenConfiguration?.tokens?.firstOrNull() ?: "", agent()),
            )
        }
        config.token?.let { token ->
            val url = (token as? EmbarkCliConfig.TokenConfiguration.IdesToken)?.url ?: config.env.apiUrl
            return gatewayClient(url, AuthType.User, AuthData(grazieAuthJWTToken = token.tokens.first(), grazieAgent = agent()))
        }
        return try {
            val token = grazieToken(embarkDir(), config.env)
            gatewayClient(config.env.apiUrl, AuthType.User, AuthData(grazieAuthJWTToken = token, grazieAgent = agent()))
        } catch (e: Exception) {
            logger.debug("Authentication failed: {}", e.message, e)
            val message = "Authentication failed: ${e.message}"
            System.err.println(if (jsonOutput) Json.encodeToString(CliEvent.serializer(), CliEvent.Error(message)) else "Error: $message")
            null
        }
    }

    /** Drops the cached Grazie token of [env], so the next run asks the licence path again. */
    fun invalidateGrazieTokenCache(env: EmbarkCliEnvironment) {
        GrazieTokenCacheStore.delete(EmbarkSessionPaths.grazieTokenCacheFile(embarkDir(), env))
    }

    /**
     * The cached Grazie token while it is valid; otherwise a new one from the JetBrains Account session and its
     * licence, cached until the token's own expiry (a token without one is not cached).
     */
    internal suspend fun grazieToken(embarkDir: Path, env: EmbarkCliEnvironment): String {
        val cacheFile = EmbarkSessionPaths.grazieTokenCacheFile(embarkDir, env)
        GrazieTokenCacheStore.read(cacheFile)?.takeIf { it.isValid() }?.let { return it.token }
        val token = jbaAuthService(embarkDir, env).getGrazieToken(env.apiUrl)
        JwtUtils.expirationMs(token)?.let { GrazieTokenCacheStore.write(cacheFile, GrazieTokenCache(token, it)) }
        return token
    }

    internal fun jbaAuthService(embarkDir: Path, env: EmbarkCliEnvironment) = JBAAuthService(
        embarkDir,
        EmbarkSessionPaths.authFile(embarkDir, env),
        EmbarkSessionPaths.licensesFile(embarkDir, env),
        env.jbaConfigUrl,
        env.jbaAccountUrl,
    )

    private fun embarkDir(): Path {
        val embarkDir: Path by ApplicationDI.di.instance(tag = "embark-dir")
        return embarkDir
    }

    private fun agent() = GrazieAgent("embark", BuildInfo.version)

    private fun gatewayClient(url: String, authType: AuthType, authData: AuthData) = SuspendableAPIGatewayClient(
        url, authType, SuspendableHTTPClient.WithV5(GrazieKtorHTTPClient.Client.withOneMinuteTimeout, authData),
    )
}
