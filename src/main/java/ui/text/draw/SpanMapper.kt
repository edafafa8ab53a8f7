package ui.text.draw

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import latex.layout.HitRegistry
import latex.layout.LayoutCache
import latex.model.TextSpan
import latex.model.TextSpan.FontCommand.Variant
import latex.model.childSpans
import latex.ui2.MathTextStyle
import latex.ui2.MeasureOptions
import latex.ui2.SpanStyle

internal object SpanMapper {
    /** Maps each span inside a font command to the variant of the innermost one around it. */
    fun collectFonts(spans: List<TextSpan>): Map<TextSpan, Variant> {
        val fonts = HashMap<TextSpan, Variant>()
        fun walk(span: TextSpan, variant: Variant?) {
            val inner = (span as? TextSpan.FontCommand)?.variant ?: variant
            if (variant != null) fonts[span] = variant
            span.childSpans().forEach { walk(it, inner) }
        }
        spans.forEach { walk(it, null) }
        return fonts
    }
}

/** Answers the font variant of a span; equal maps make equal resolvers, so cached layouts are found again. */
internal data class FontResolver(val fontMap: Map<TextSpan, Variant>) {
    fun variantOf(span: TextSpan): Variant? = fontMap[span]
}

/** Where a layout records its hit regions, and where it keeps its boxes; either may be absent. */
internal data class LayoutOptions(val hitRegistry: HitRegistry?, val layoutCache: LayoutCache?)

internal object DecorationBuilder {
    /**
     * For each highlight, the union of the regions whose span's source lies inside its range, paired
     * with it; a highlight with no such region gives none.
     */
    @Suppress("UNUSED_PARAMETER")
    fun build(
        spans: List<TextSpan>,
        spanStyles: List<SpanStyle>,
        style: MathTextStyle,
        constraints: Constraints,
        density: Density,
        paragraph: Paragraph,
        measureOptions: MeasureOptions?,
    ): List<Pair<Rect, SpanStyle>> = spanStyles.mapNotNull { highlight ->
        paragraph.regions
            .filter { (span, _) -> span.sourceRange.let { it != null && it.start >= highlight.start && it.end <= highlight.end } }
            .map { it.second }
            .reduceOrNull { a, b -> Rect(minOf(a.left, b.left), minOf(a.top, b.top), maxOf(a.right, b.right), maxOf(a.bottom, b.bottom)) }
            ?.let { it to highlight }
    }
}
