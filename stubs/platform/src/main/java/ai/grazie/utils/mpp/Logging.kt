// Stand-in for the outside library ai.grazie.utils.mpp (logging), written from this tree's callers.
package ai.grazie.utils.mpp

import kotlin.reflect.KClass

/** A logger on the JDK's System.Logger. */
class MPPLogger(private val logger: System.Logger) {
    fun debug(message: () -> String) {
        if (logger.isLoggable(System.Logger.Level.DEBUG)) logger.log(System.Logger.Level.DEBUG, message())
    }
}

object LoggerFactory

fun LoggerFactory.create(kClass: KClass<*>): MPPLogger = MPPLogger(System.getLogger(kClass.qualifiedName ?: "ai.grazie"))
