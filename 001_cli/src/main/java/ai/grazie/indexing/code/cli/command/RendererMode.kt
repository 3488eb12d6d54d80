/*
 * Lists three renderer modes: HYBRID, CODE_SNIPPET and FILENAMES.
 */
package ai.grazie.indexing.code.cli.command

enum class RendererMode { HYBRID, CODE_SNIPPET, FILENAMES }
