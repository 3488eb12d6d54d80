package ai.grazie.indexing.code.cli.stats

/**
 * Upper bound on how many recent errors the reader keeps.
 */
private const val MAX_RECENT_ERRORS = 10
