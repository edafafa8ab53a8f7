package latex.color

import androidx.compose.ui.graphics.Color

/** Reads the colour names of `\color` and `\textcolor`: the usual LaTeX names and `#RRGGBB`. */
internal object ColorParser {
    private val names = mapOf(
        "black" to 0x000000, "white" to 0xFFFFFF, "red" to 0xFF0000, "green" to 0x00FF00, "blue" to 0x0000FF,
        "cyan" to 0x00FFFF, "magenta" to 0xFF00FF, "yellow" to 0xFFFF00, "gray" to 0x808080, "grey" to 0x808080,
        "darkgray" to 0x404040, "lightgray" to 0xBFBFBF, "orange" to 0xFF8000, "purple" to 0xBF0040,
        "brown" to 0xBF8040, "lime" to 0xBFFF00, "olive" to 0x808000, "pink" to 0xFFBFBF, "teal" to 0x008080,
        "violet" to 0x800080,
    )
    private val hex = Regex("#[0-9a-fA-F]{6}")

    /** The colour for [name], or null when it is not one. */
    fun parse(name: String): Color? {
        val key = name.trim()
        val rgb = if (hex.matches(key)) key.substring(1).toInt(16) else names[key.lowercase()] ?: return null
        return Color(0xFF000000.toInt() or rgb)
    }
}
