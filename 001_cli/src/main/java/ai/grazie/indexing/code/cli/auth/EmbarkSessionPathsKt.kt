@file:JvmName("EmbarkSessionPathsKt")

package ai.grazie.indexing.code.cli.auth

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The JvmName keeps this top-level logger's facade class at EmbarkSessionPathsKt.
 */
internal val sessionPathsLogger: Logger = LoggerFactory.getLogger("EmbarkSessionPaths")
