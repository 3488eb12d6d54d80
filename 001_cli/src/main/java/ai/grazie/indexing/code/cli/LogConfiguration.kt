package ai.grazie.indexing.code.cli

import ai.grazie.indexing.code.cli.di.ApplicationDI
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import ch.qos.logback.core.util.FileSize
import org.slf4j.LoggerFactory
import java.nio.file.Files

internal object LogConfiguration {
    /**
     * Configures the logging system based on CLI options.
     *
     * @param verbose Enable verbose (DEBUG) logging
     * @param enableFileLogging Enable logging to `logs/embark.log` in the application folder
     */
    fun configure(verbose: Boolean, enableFileLogging: Boolean) {
        // Without a Logback context there is nothing to configure, so every option is silently
        // ignored.
        val loggerContext = LoggerFactory.getILoggerFactory() as? LoggerContext ?: return
        val rootLogger = loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)

        if (verbose) {
            // The file appender is attached before raising the level to DEBUG, so the first debug
            // lines also reach the file.
            if (enableFileLogging) {
                addFileAppender(loggerContext, rootLogger)
            }
            rootLogger.level = Level.DEBUG
        } else if (enableFileLogging) {
            // Without verbose, the level is changed only when the root logger was OFF; see
            // ensureFileLogging.
            ensureFileLogging()
        }
        // When neither flag is set, the current logging configuration is left unchanged
    }

    /**
     * Ensures file logging is active by adding a [RollingFileAppender] (if not already present)
     * writing to `logs/embark.log` in the application folder, rolling at 10 MB into up to
     * 3 gzipped files. If the root logger was OFF, the console appender is detached and the
     * root logger is set to INFO.
     */
    fun ensureFileLogging() {
        val loggerContext = LoggerFactory.getILoggerFactory() as? LoggerContext ?: return
        val rootLogger = loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)
        // The OFF check must be read before the appender is added, because the level decides
        // whether the console is detached.
        val loggingWasOff = rootLogger.level == Level.OFF
        addFileAppender(loggerContext, rootLogger)
        if (loggingWasOff) {
            // With logging previously off, output goes only to the file at INFO and never to the
            // terminal.
            rootLogger.detachAppender(CONSOLE_APPENDER_NAME)
            rootLogger.level = Level.INFO
        }
    }

    /**
     * Enables file logging and sets the root logger to DEBUG, keeping the other appenders.
     */
    fun enableVerboseFileLogging() {
        val loggerContext = LoggerFactory.getILoggerFactory() as? LoggerContext ?: return
        val rootLogger = loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)
        addFileAppender(loggerContext, rootLogger)
        rootLogger.level = Level.DEBUG
    }

    private const val FILE_APPENDER_NAME = "File"
    private const val CONSOLE_APPENDER_NAME = "Console"

    private fun addFileAppender(loggerContext: LoggerContext, rootLogger: Logger) {
        // Repeated calls are idempotent: an appender named "File" on the root logger means file
        // logging is already set up.
        if (rootLogger.getAppender(FILE_APPENDER_NAME) != null) return

        val logDir = try {
            ApplicationDI.resolveAppFolder().resolve("logs")
        } catch (_: Exception) {
            // Without a resolvable application folder, file logging is skipped rather than failing
            // the command.
            return
        }
        // Failures here are not caught and propagate to the caller.
        Files.createDirectories(logDir)

        val appender = RollingFileAppender<ILoggingEvent>().apply fileAppender@{
            name = FILE_APPENDER_NAME
            context = loggerContext
            file = logDir.resolve("embark.log").toString()

            encoder = PatternLayoutEncoder().apply {
                context = loggerContext
                pattern = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %-5level %logger{36} - %msg%n"
                start()
            }

            rollingPolicy = FixedWindowRollingPolicy().apply {
                context = loggerContext
                // The rolling policy needs its parent appender to know which active file to rename
                // when rolling.
                setParent(this@fileAppender)
                setFileNamePattern(logDir.resolve("embark-%i.log.gz").toString())
                minIndex = 1
                // With indices 1 to 3, at most three archives are kept, so about 40 MB in total:
                // 10 MB live plus three compressed rolls.
                maxIndex = 3
                start()
            }

            triggeringPolicy = SizeBasedTriggeringPolicy<ILoggingEvent>().apply {
                setMaxFileSize(FileSize.valueOf("10MB"))
                start()
            }

            // The encoder and both policies are started before the appender, since Logback expects
            // components to be started before use.
            start()
        }

        rootLogger.addAppender(appender)
    }
}
