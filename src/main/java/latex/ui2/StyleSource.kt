package latex.ui2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Configuration of [latex.ui.Latex].
 *
 * @param colorScheme the colours of the content and the background.
 * @param size the font size of the formula.
 * @param measure wrapping of a long formula into rows.
 * @param highlight source ranges drawn with a box behind them.
 * @param accessibility whether the canvas gets the formula read as words as its content description.
 * @param layoutCache whether laid-out boxes are kept and reused.
 * @param onNodeClick called with the source range of the tapped span and the LaTeX string.
 * @param onHyperlinkClick called with the url of a tapped `\href`.
 */
data class StyleSource(
    val colorScheme: ColorScheme = ColorScheme.adaptive(),
    val size: TextUnit = 20.sp,
    val measure: Measure = Measure(),
    val highlight: Highlight = Highlight(),
    val accessibility: Boolean = true,
    val layoutCache: Boolean = false,
    val onNodeClick: ((start: Int, end: Int, latex: String) -> Unit)? = null,
    val onHyperlinkClick: ((url: String) -> Unit)? = null,
) {
    fun isAccessibilityEnabled(): Boolean = accessibility

    fun isCacheEnabled(): Boolean = layoutCache

    /** With [enabled], the formula wraps into rows no wider than [value] pixels. */
    data class Measure(val enabled: Boolean = false, val value: Float = 0f)

    data class Highlight(val ranges: List<SpanStyle> = emptyList())
}

/** The colour of the content and of the background. */
data class ColorSet(val content: Color, val background: Color)

/**
 * A highlight of the source range [start] to [end] (exclusive): a box filled with [color], with a
 * 1 px border in [borderColor] when it is set.
 */
data class SpanStyle(val start: Int, val end: Int, val color: Color, val borderColor: Color? = null)
