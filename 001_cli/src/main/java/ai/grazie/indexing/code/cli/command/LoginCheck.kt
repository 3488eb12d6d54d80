package ai.grazie.indexing.code.cli.command

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.indexing.code.cli.BuildInfo
import ai.grazie.indexing.code.cli.command.util.IsLoggedInGuard
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import kotlin.jvm.internal.Ref

internal suspend fun DoctorCommand.loginCheck(
    client: Ref.ObjectRef<SuspendableAPIGatewayClient?>,
    config: Lazy<EmbarkCliConfig>,
): CheckStatus {
    // The client is stored through the shared ref even when null, so later checks see the outcome
    // of this sign-in.
    client.element = IsLoggedInGuard.authenticate(config.value)
    return when {
        client.element != null -> ok("signed in")
        else -> fail("not signed in — run: ${BuildInfo.channel} login")
    }
}
