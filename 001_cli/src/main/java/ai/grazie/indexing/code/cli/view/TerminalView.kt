/*
 * print renders a block straight to the console and ends the line, while container collects a
 * block's elements for later use.
 */
package ai.grazie.indexing.code.cli.view

suspend fun print(content: suspend ViewContext.() -> Unit) {
    ViewContext.Printer.content()
    ViewContext.Printer.newline()
}

suspend fun container(content: suspend ViewContext.() -> Unit): ViewContext.Container {
    val container = ViewContext.Container()
    content(container)
    return container
}
