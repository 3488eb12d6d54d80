package ai.grazie.indexing.code.cli.command

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.indexing.code.cli.BuildInfo
import ai.grazie.indexing.code.cli.command.util.IsLoggedInGuard
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig

/** The client is returned with the row, even when null, so later checks see the outcome of this sign-in. */
internal suspend fun DoctorCommand.loginCheck(
    config: EmbarkCliConfig,
): Pair<CheckStatus, SuspendableAPIGatewayClient?> {
    val client = IsLoggedInGuard.authenticate(config)
    return when {
        client != null -> ok("signed in")
        else -> fail("not signed in — run: ${BuildInfo.channel} login")
    } to client
}
