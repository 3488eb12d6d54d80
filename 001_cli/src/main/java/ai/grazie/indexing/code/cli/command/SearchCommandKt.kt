package ai.grazie.indexing.code.cli.command

import org.slf4j.LoggerFactory

/**
 * File-level logger keyed to the SearchCommand class so its output shares that logger name.
 */
internal val searchLogger = LoggerFactory.getLogger(SearchCommand::class.java)
