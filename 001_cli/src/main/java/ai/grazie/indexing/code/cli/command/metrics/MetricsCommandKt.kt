@file:JvmName("MetricsCommandKt")

package ai.grazie.indexing.code.cli.command.metrics

import com.github.ajalt.clikt.core.subcommands

/**
 * Registered as an extension so the command can be built with or without its subcommands; apply
 * returns the same instance.
 */
internal fun MetricsCommand.withSubcommands(): MetricsCommand = apply {
    subcommands(
        MetricsOverviewCommand(),
        MetricsInsightCommand(),
        MetricsSessionCommand(),
        MetricsSessionsCommand(),
    )
}
