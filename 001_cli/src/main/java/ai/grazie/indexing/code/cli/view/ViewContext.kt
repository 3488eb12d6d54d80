/*
 * Defines where view elements go: each context takes one element at a time, and elements feeds a
 * list through element in order. Container buffers elements without rendering them, Text renders
 * them into a plain string, and Printer writes them to standard output, adding ANSI escapes when
 * the console allows it.
 */
package ai.grazie.indexing.code.cli.view

import ai.grazie.indexing.code.cli.view.model.Color
import ai.grazie.indexing.code.cli.view.model.TextStyle

interface ViewContext {

    fun element(element: ViewElement)

    fun elements(elements: List<ViewElement>) {
        for (element in elements) {
            element(element)
        }
    }

    /**
     * Keeps elements in arrival order without rendering them, so a caller can later replay the
     * public list into another context with elements.
     */
    data class Container(val elements: MutableList<ViewElement> = mutableListOf()) : ViewContext {
        override fun element(element: ViewElement) {
            elements += element
        }
    }

    // Plain-text rendering: styled content is written as "[content]:[style and color ids]"
    class Text : ViewContext {
        private val builder = StringBuilder()

        override fun element(element: ViewElement) {
            when (element) {
                is ViewElement.Text ->
                    if (element.styles.isEmpty() && element.color == null || element.content.isBlank()) {
                        builder.append(element.content)
                    } else {
                        // Styled, non-blank text becomes the bracketed content, a colon, then the
                        // standard list form of the style ids followed by the color id, such as
                        // "[a, b]". Blank text is always written unmarked.
                        builder.append("[${element.content}]")
                        builder.append(":")
                        builder.append(element.styles.map { it.id } + element.color?.let { listOf(element.color.id) }.orEmpty().sorted())
                    }

                is ViewElement.NewLine ->
                    builder.append('\n')
            }
        }

        fun get(): String = builder.toString()
    }

    object Printer : ViewContext {
        private const val ANSI_RESET = "\u001B[0m"

        // ANSI styling only on an interactive console and when NO_COLOR is unset or empty
        private val styled =
            if (System.console() != null) System.getenv("NO_COLOR").isNullOrEmpty()
            else false

        override fun element(element: ViewElement) {
            when (element) {
                is ViewElement.Text -> {
                    val hasStyling = element.color != null || element.styles.isNotEmpty()
                    // styled is computed once, when Printer is first used, so later changes to
                    // NO_COLOR have no effect. The reset after each styled run stops styling from
                    // leaking into the next element.
                    if (styled && hasStyling) {
                        val prefix = ansiPrefix(element.color, element.styles)
                        print(prefix)
                        print(element.content)
                        print(ANSI_RESET)
                    } else {
                        print(element.content)
                    }
                }
                is ViewElement.NewLine -> println()
            }
        }

        private fun ansiPrefix(color: Color?, styles: Set<TextStyle>): String {
            val sb = StringBuilder()
            for (style in styles) {
                sb.append(
                    when (style) {
                        TextStyle.BOLD -> "\u001B[1m"
                        TextStyle.ITALIC -> "\u001B[3m"
                        TextStyle.FAINT -> "\u001B[2m"
                    },
                )
            }
            if (color != null) {
                // The color is resolved through the current palette and written as a 24-bit
                // foreground escape; r=255, g=0, b=0 gives ESC[38;2;255;0;0m.
                val rgb = Color.Palette.current.color(color)
                sb.append("\u001B[38;2;${rgb.r};${rgb.g};${rgb.b}m")
            }
            return sb.toString()
        }
    }

}
