package ai.grazie.indexing.code.cli.auth

import org.slf4j.LoggerFactory

/** Logger for the JBA authentication service. */
private val logger = LoggerFactory.getLogger(JBAAuthService::class.java)
