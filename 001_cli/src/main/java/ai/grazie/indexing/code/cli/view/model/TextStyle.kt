/*
 * Lists three text styles, each paired with a lowercase string id.
 */
package ai.grazie.indexing.code.cli.view.model

enum class TextStyle(val id: String) {

    BOLD("bold"),
    FAINT("faint"),
    ITALIC("italic"),
}
