package ai.grazie.indexing.code.cli.command.util

import org.slf4j.LoggerFactory

/**
 * Top-level logger keyed by the IsLoggedInGuard class name, private to this file.
 */
private val logger = LoggerFactory.getLogger(IsLoggedInGuard::class.java)
