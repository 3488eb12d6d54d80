package ai.grazie.indexing.code.cli.command

import org.slf4j.LoggerFactory

internal val doctorLogger = LoggerFactory.getLogger(DoctorCommand::class.java)

/**
 * Keep equal to the query literal and messages in checkMcpPath.
 */
private const val SMOKE_QUERY = "function"
