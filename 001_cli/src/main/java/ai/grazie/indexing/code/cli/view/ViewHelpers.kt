package ai.grazie.indexing.code.cli.view

import ai.grazie.indexing.code.cli.view.model.Color

/** Plain text, optionally colored; a null content adds empty text. */
fun ViewContext.text(content: CharSequence?, color: Color? = null) = element(ViewElement.Text(content ?: "", color))

fun ViewContext.bold(content: String) = element(ViewElement.Text.builder(content).bold().build())

fun ViewContext.faint(content: String) = element(ViewElement.Text.builder(content).faint().build())

/**
 * newline() and br() add the same element. The two names only mark where a break is used.
 */
fun ViewContext.newline() = element(ViewElement.NewLine)

/** Line break; callers put it after headings and section ends, and after a newline() for a blank line. */
fun ViewContext.br() = element(ViewElement.NewLine)
