/*
 * Enumerates the two install scopes, USER and PROJECT.
 */
package ai.grazie.indexing.code.cli.command.install

enum class InstallScope {
  USER,
  PROJECT,
}
