/*
 * Names eight terminal colors, each with a string id, and maps each color to an RGB triple through
 * a Palette. Dark and Light map the same color to different triples. In Dark, BLACK is light grey
 * and WHITE is near-black, so text stays readable on a dark background. Callers pick a palette
 * through Palette.current.
 */
package ai.grazie.indexing.code.cli.view.model

enum class Color(val id: String) {
    BLACK("black"),
    RED("red"),
    GREEN("green"),
    YELLOW("yellow"),
    BLUE("blue"),
    MAGENTA("magenta"),
    CYAN("cyan"),
    WHITE("white");

    /**
     * The components are plain Ints with no range check, and both palettes only pass values from
     * 0x00 to 0xff.
     */
    data class RGB(val r: Int, val g: Int, val b: Int)

    interface Palette {
        fun color(color: Color): RGB

        object Dark : Palette {
            /**
             * The when lists every Color with no else branch, so adding an entry fails to compile
             * until both palettes map it.
             */
            override fun color(color: Color): RGB = when (color) {
                BLACK -> RGB(0xab, 0xb2, 0xbf)
                RED -> RGB(0xe0, 0x6c, 0x75)
                GREEN -> RGB(0x98, 0xc3, 0x79)
                YELLOW -> RGB(0xe5, 0xc0, 0x7b)
                BLUE -> RGB(0x61, 0xaf, 0xef)
                MAGENTA -> RGB(0xc6, 0x78, 0xdd)
                CYAN -> RGB(0x56, 0xb6, 0xc2)
                WHITE -> RGB(0x28, 0x2c, 0x34)
            }
        }

        object Light : Palette {
            override fun color(color: Color): RGB = when (color) {
                BLACK -> RGB(0x28, 0x2c, 0x34)
                RED -> RGB(0xe0, 0x6c, 0x75)
                GREEN -> RGB(0x50, 0xa1, 0x4f)
                YELLOW -> RGB(0xe5, 0xc0, 0x7b)
                BLUE -> RGB(0x61, 0xaf, 0xef)
                MAGENTA -> RGB(0xc6, 0x78, 0xdd)
                CYAN -> RGB(0x56, 0xb6, 0xc2)
                WHITE -> RGB(0xdc, 0xdf, 0xe4)
            }
        }

        companion object {
            /**
             * Fixed to Light, so Dark is used only where code names it directly.
             */
            val current = Light
        }
    }
}
