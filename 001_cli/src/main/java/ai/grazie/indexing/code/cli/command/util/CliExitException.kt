/*
 * Unchecked exception carrying a process exit code, named in its message.
 */
package ai.grazie.indexing.code.cli.command.util

class CliExitException(val code: Int) : RuntimeException("Process exiting with code $code")
