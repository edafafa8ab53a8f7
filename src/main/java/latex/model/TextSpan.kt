package latex.model

/** Where a span's source stands in the LaTeX string: [start] inclusive, [end] exclusive. */
internal data class SourceRange(val start: Int, val end: Int)

/**
 * The parsed formula: a tree of spans, each knowing the range of the source it came from.
 */
internal sealed class TextSpan {
    abstract val sourceRange: SourceRange?

    data class Root(val children: List<TextSpan>, override val sourceRange: SourceRange? = null) : TextSpan()

    /** One atom: a letter, a run of digits or a symbol. Letters are math italic unless a font command says otherwise. */
    data class Text(val text: String, override val sourceRange: SourceRange? = null) : TextSpan()

    /** A command the parser does not know, by its name without the backslash. */
    data class Unknown(val name: String, override val sourceRange: SourceRange? = null) : TextSpan()

    data class Group(val children: List<TextSpan>, override val sourceRange: SourceRange? = null) : TextSpan()

    data class Scripts(
        val base: TextSpan,
        val sup: TextSpan?,
        val sub: TextSpan?,
        override val sourceRange: SourceRange? = null,
    ) : TextSpan()

    data class Fraction(
        val numerator: TextSpan,
        val denominator: TextSpan,
        override val sourceRange: SourceRange? = null,
    ) : TextSpan()

    data class Radical(val radicand: TextSpan, val index: TextSpan?, override val sourceRange: SourceRange? = null) : TextSpan()

    data class BigOperator(val symbol: String, override val sourceRange: SourceRange? = null) : TextSpan()

    /** `\left … \right`; an empty delimiter (`.`) is drawn as none. */
    data class Delimited(
        val left: String,
        val right: String,
        val children: List<TextSpan>,
        override val sourceRange: SourceRange? = null,
    ) : TextSpan()

    /** A space of [em] ems; negative for `\!`. */
    data class Space(val em: Float, override val sourceRange: SourceRange? = null) : TextSpan()

    data class Link(val url: String, val children: List<TextSpan>, override val sourceRange: SourceRange? = null) : TextSpan()

    data class ColorCommand(val name: String, val children: List<TextSpan>, override val sourceRange: SourceRange? = null) : TextSpan()

    data class FontCommand(val variant: Variant, val children: List<TextSpan>, override val sourceRange: SourceRange? = null) : TextSpan() {
        enum class Variant { ROMAN, BOLD, ITALIC, BOLD_ROMAN, BLACKBOARD_BOLD, CALLIGRAPHIC, SCRIPT, FRAKTUR, SANS_SERIF, TYPEWRITER }
    }

    data class StyleCommand(val level: Level, val children: List<TextSpan>, override val sourceRange: SourceRange? = null) : TextSpan() {
        enum class Level { DISPLAY, TEXT, SCRIPT, SCRIPT_SCRIPT }
    }

    data class SizeCommand(val step: Step, val children: List<TextSpan>, override val sourceRange: SourceRange? = null) : TextSpan() {
        enum class Step { TINY, SCRIPT_SIZE, FOOTNOTE, SMALL, NORMAL, LARGE, LARGER, LARGEST, HUGE, HUGER }
    }
}

/** The spans directly inside this one, in source order. */
internal fun TextSpan.childSpans(): List<TextSpan> = when (this) {
    is TextSpan.Root -> children
    is TextSpan.Group -> children
    is TextSpan.Scripts -> listOfNotNull(base, sup, sub)
    is TextSpan.Fraction -> listOf(numerator, denominator)
    is TextSpan.Radical -> listOfNotNull(index, radicand)
    is TextSpan.Delimited -> children
    is TextSpan.Link -> children
    is TextSpan.ColorCommand -> children
    is TextSpan.FontCommand -> children
    is TextSpan.StyleCommand -> children
    is TextSpan.SizeCommand -> children
    is TextSpan.Text, is TextSpan.Unknown, is TextSpan.BigOperator, is TextSpan.Space -> emptyList()
}
