package ai.grazie.indexing.code.cli.command

import org.slf4j.LoggerFactory

/**
 * File-level logger keyed to the SearchCommand class so its output shares that logger name.
 */
private val logger = LoggerFactory.getLogger(SearchCommand::class.java)
