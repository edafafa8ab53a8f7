package latex.layout

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import latex.model.TextSpan
import latex.ui2.MathTextStyle
import latex.ui2.SpanStyle
import ui.text.draw.Box
import ui.text.draw.LayoutOptions
import ui.text.draw.Paragraph
import ui.text.draw.ParagraphPainter

/**
 * A laid-out formula: the [paragraph] drawn at ([insetX], [insetY]) inside [width] by [height],
 * and the highlight boxes, relative to the paragraph, drawn behind it.
 */
internal class ParagraphLayout(
    val paragraph: Paragraph,
    val insetX: Float,
    val insetY: Float,
    val width: Float,
    val height: Float,
    val decorations: List<Pair<Rect, SpanStyle>>,
) {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun instance(
            children: List<TextSpan>,
            context: MathTextStyle,
            scrollState: ScrollState,
            density: Density,
            highlightRanges: List<SpanStyle>,
            hitRegistry: HitRegistry?,
            layoutCache: LayoutCache?,
        ): ParagraphLayout = ParagraphPainter.build(
            children,
            context,
            Constraints(),
            density,
            highlightRanges,
            LayoutOptions(hitRegistry, layoutCache),
            context.measureOptions,
        )

        fun draw(drawScope: DrawScope, layout: ParagraphLayout, color: Color) = ParagraphPainter.draw(drawScope, layout, color)
    }
}

/** The regions of the spans of the last layout, relative to its paragraph, for taps. */
internal class HitRegistry {
    class Hit(val span: TextSpan, val bounds: Rect)

    private val hits = mutableListOf<Hit>()

    fun clear() = hits.clear()

    fun record(span: TextSpan, bounds: Rect) {
        hits += Hit(span, bounds)
    }

    /** The innermost (smallest) region that holds the point, or null. */
    fun find(x: Float, y: Float): Hit? =
        hits.filter { it.bounds.contains(Offset(x, y)) }.minByOrNull { it.bounds.width * it.bounds.height }
}

/** Laid-out boxes by span and style, reused by later layouts. */
internal class LayoutCache {
    val boxes = HashMap<Pair<TextSpan, MathTextStyle>, Box>()
}
