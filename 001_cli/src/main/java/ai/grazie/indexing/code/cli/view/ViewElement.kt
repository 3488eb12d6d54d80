/*
 * Models renderable output as text runs and line breaks. Text carries content, an optional color
 * and a set of styles, and its Builder collects these through chained calls before build creates
 * the element.
 */
package ai.grazie.indexing.code.cli.view

import ai.grazie.indexing.code.cli.view.model.Color
import ai.grazie.indexing.code.cli.view.model.TextStyle

sealed interface ViewElement {
    data class Text(
        val content: CharSequence,
        val color: Color? = null,
        val styles: Set<TextStyle> = setOf(),
    ) : ViewElement {
        class Builder(private val content: String) {
            private var color: Color? = null
            /**
             * This set keeps insertion order and drops repeats, so bold().bold() adds BOLD once.
             * Printer writes the style escapes in the order the builder methods were called.
             */
            private val styles = linkedSetOf<TextStyle>()

            fun color(color: Color?) = apply { this.color = color }

            fun bold() = apply { styles += TextStyle.BOLD }

            fun faint() = apply { styles += TextStyle.FAINT }

            fun italic() = apply { styles += TextStyle.ITALIC }

            fun build() = Text(content, color, styles)
        }

        companion object {
            fun builder(content: String) = Builder(content)
        }
    }

    data object NewLine : ViewElement {
        override fun toString(): String = "NewLine"
    }
}
