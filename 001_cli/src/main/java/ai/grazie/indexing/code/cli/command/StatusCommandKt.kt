package ai.grazie.indexing.code.cli.command

import org.slf4j.LoggerFactory

/**
 * File-level logger keyed to the StatusCommand class.
 */
private val statusLogger = LoggerFactory.getLogger(StatusCommand::class.java)
