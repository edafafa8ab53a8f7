/*
 * Lays out a tree of formula spans as nested boxes and wraps the result into a Paragraph that
 * draws it later. ParagraphFactory.layout asks a Builder for the boxes of the top-level spans,
 * packs them greedily into rows, stacks the rows and hands their hit regions to the Paragraph and
 * to an optional hit registry. Builder.box memoises build in an optional cache keyed by span and
 * style. Each compound span kind recurses through box or row and joins its children in compose,
 * which derives ascent and descent from the placed children and chains their draw lambdas. Every
 * box's origin is the left end of its baseline with y growing downward, so a raised part has a
 * negative dy.
 */
package ui.text.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import fonts.FontRegistry
import latex.layout.LayoutCache
import latex.model.TextSpan
import latex.model.childSpans
import latex.ui2.FontSizeLevel
import latex.ui2.MathTextStyle
import latex.ui2.MeasureOptions
import latex.ui2.getLocale
import latex.ui2.withFontSizeLevel
import latex.ui2.withFontVariant
import latex.ui2.withNamedColor
import latex.ui2.withScriptScriptSize
import latex.ui2.withScriptSize
import latex.ui2.withSizeStep
import latex.ui2.withTextSize

/**
 * A laid-out piece of the formula: [ascent] above and [descent] below its baseline. [draw] takes
 * the left end of the baseline, and [regions] are relative to that point.
 */
internal class Box(
    val width: Float,
    val ascent: Float,
    val descent: Float,
    val regions: List<Pair<TextSpan, Rect>> = emptyList(),
    val draw: DrawScope.(x: Float, y: Float) -> Unit = { _, _ -> },
) {
    // The box's full vertical extent; a fraction with ascent 12.5 and descent 6 has height 18.5.
    val height: Float get() = ascent + descent
}

/** The laid-out formula. [render] draws it with its top left at (x, y); [regions] are relative to that corner. */
internal class Paragraph(
    val width: Float,
    val height: Float,
    val regions: List<Pair<TextSpan, Rect>>,
    val render: (DrawScope, Float, Float) -> Unit,
)

/** A box placed at [dx] and its baseline [dy] below the baseline of the box that holds it. */
private class Placed(val box: Box, val dx: Float, val dy: Float)

/**
 * In row, a span whose text is a single character from this set is classed as a relation and gets
 * a thick space on each side.
 */
private const val RELATIONS = "=<>:≤≥≠≈≡∼≃≅∝≪≫∈∉∋⊂⊃⊆⊇∣∥⊥→←↔⇒⇐⇔⟹⟺↦↑↓"
/**
 * A single character from this set is classed as a binary operator, which gets a medium space on
 * each side unless row demotes it to an ordinary atom.
 */
private const val BINARIES = "+−*±∓×÷⋅∗⋆∘∙∖∧∨⊕⊗∪∩"
/**
 * In scripts, these operators keep their scripts beside them even at display level instead of
 * stacking them as limits.
 */
private const val INTEGRALS = "∫∬∮"

/**
 * The entry point that turns spans into a Paragraph.
 */
internal object ParagraphFactory {
    @Suppress("UNUSED_PARAMETER")
    fun layout(
        spans: List<TextSpan>,
        style: MathTextStyle,
        constraints: Constraints,
        density: Density,
        layoutOptions: LayoutOptions?,
        measureOptions: MeasureOptions?,
    ): Paragraph {
        // A new Builder is made for each layout, but its cache comes from layoutOptions, so a
        // caller that passes the same LayoutCache reuses boxes across layouts.
        val builder = Builder(density, layoutOptions?.layoutCache)
        // Wrapping applies only when measuring is enabled and a captured width exists; otherwise
        // maxWidth is null and every box goes into a single row.
        val maxWidth = measureOptions?.capturedMaxWidth?.takeIf { measureOptions.enabled }
        // Top-level children are packed greedily into rows no wider than maxWidth, one at least each.
        val rows = mutableListOf<MutableList<Box>>()
        var rowWidth = 0f
        for (box in builder.row(spans, style)) {
            // A box that alone is wider than maxWidth still gets a row, so a line can exceed the
            // limit. For example, with maxWidth 100 and widths 40, 40 and 30, the rows are [40,
            // 40] and [30].
            if (rows.isEmpty() || (maxWidth != null && rowWidth + box.width > maxWidth)) {
                rows += mutableListOf<Box>()
                rowWidth = 0f
            }
            rows.last() += box
            rowWidth += box.width
        }
        // top is the running top edge of the next line. Each line's baseline sits at top plus its
        // ascent, then top grows by its height. For example, heights 10+4 and 12+5 give dy 10 and
        // 26, and a total of 31.
        var top = 0f
        val lines = rows.map { row ->
            val line = builder.hbox(null, row)
            Placed(line, 0f, top + line.ascent).also { top += line.height }
        }
        // Line regions are measured from each line's baseline; shifting them by the line's dy
        // makes them relative to the paragraph's top-left corner.
        val regions = shifted(lines)
        // Regions are recorded only after the whole layout is done, so the registry sees final
        // paragraph coordinates.
        layoutOptions?.hitRegistry?.let { registry -> regions.forEach { (span, bounds) -> registry.record(span, bounds) } }
        // Width is that of the widest line, or 0 when there are no spans. Height is the
        // accumulated top.
        return Paragraph(lines.maxOfOrNull { it.box.width } ?: 0f, top, regions) { scope, x, y ->
            lines.forEach { it.box.draw(scope, x + it.dx, y + it.dy) }
        }
    }
}

/**
 * Moves each part's regions from that part's own frame into its parent's frame; compose and layout
 * both rely on this.
 */
private fun shifted(parts: List<Placed>): List<Pair<TextSpan, Rect>> =
    parts.flatMap { part -> part.box.regions.map { (span, bounds) -> span to bounds.translate(part.dx, part.dy) } }

/**
 * Builds boxes for one layout; its measurer and density are shared by every box that it makes.
 */
private class Builder(private val density: Density, private val cache: LayoutCache?) {
    /**
     * Text is measured left to right with fonts from FontRegistry.resolver; the layout never
     * mirrors for right-to-left text.
     */
    private val measurer = TextMeasurer(FontRegistry.resolver, density, LayoutDirection.Ltr)

    /**
     * One em in pixels: the style's font size at this density.
     */
    private fun em(style: MathTextStyle) = with(density) { style.size.toPx() }

    /**
     * The cache key pairs a span with its style, so the same span at a script size is built
     * separately. Without a cache, every call builds again.
     */
    fun box(span: TextSpan, style: MathTextStyle): Box =
        cache?.boxes?.getOrPut(span to style) { build(span, style) } ?: build(span, style)

    /** The boxes of a list, each after the space that TeX puts between it and the one before. */
    fun row(children: List<TextSpan>, style: MathTextStyle): List<Box> {
        // Each child is classed as 'o' (ordinary), 'r' (relation) or 'b' (binary). Only
        // single-character text spans can be 'r' or 'b'; longer text and compound spans are always
        // 'o'.
        val kinds = children.map { child ->
            val symbol = (child as? TextSpan.Text)?.text?.singleOrNull()
            if (symbol == null) 'o' else if (symbol in RELATIONS) 'r' else if (symbol in BINARIES) 'b' else 'o'
        }.toMutableList()
        // A binary operator without an operand on each side is an ordinary sign, as in -x.
        for (i in kinds.indices) {
            // The loop runs left to right and changes the list in place, so an earlier demotion
            // affects the next check. In x++y the first + keeps 'b', while the second sees a 'b'
            // before it and becomes 'o'.
            if (kinds[i] == 'b' && (i == 0 || kinds[i - 1] != 'o' || i == kinds.lastIndex || kinds[i + 1] == 'r')) kinds[i] = 'o'
        }
        // Spacing applies only at display and text level; script and scriptscript rows are packed
        // tight.
        val spaced = style.sizeLevel == FontSizeLevel.DISPLAY || style.sizeLevel == FontSizeLevel.TEXT
        return children.mapIndexed { i, child ->
            val box = box(child, style)
            // The space goes before each box and depends on its own kind and the kind of the box
            // before it; the first box never gets one.
            val pair = if (i == 0 || !spaced) "" else "${kinds[i - 1]}${kinds[i]}"
            // For a relation beside an ordinary atom the gap is 5/18 em, and for a binary beside
            // an ordinary atom 4/18 em. With em 20 px, each side of = in x=y gets about 5.56 px.
            val gap = em(style) * if (pair == "or" || pair == "ro") 5f / 18 else if (pair == "ob" || pair == "bo") 4f / 18 else 0f
            // The gap becomes leading space inside a wrapper whose width includes it. The wrapper
            // has a null span, so it adds no region of its own.
            if (gap == 0f) box else hbox(null, listOf(box), gap, box.width + gap)
        }
    }

    /** Places [parts] side by side from [start]. */
    fun hbox(span: TextSpan?, parts: List<Box>, start: Float = 0f, width: Float? = null): Box {
        // Parts are placed left to right on a shared baseline; x ends at start plus their widths,
        // and that is the box width unless width is given.
        var x = start
        val placed = parts.map { box -> Placed(box, x, 0f).also { x += box.width } }
        // Passing span lets the resulting hbox carry a region for the whole group.
        return compose(span, width ?: x, placed)
    }

    /**
     * One box of [parts], with a region for [span] when it has a source range; a link lists no
     * regions of its children, so it is hit as one.
     */
    private fun compose(
        span: TextSpan?,
        width: Float,
        parts: List<Placed>,
        minAscent: Float = 0f,
        minDescent: Float = 0f,
        extra: DrawScope.(x: Float, y: Float) -> Unit = { _, _ -> },
    ): Box {
        // An ascent is the highest point above the baseline, so a raised part counts its ascent
        // minus its dy. A part with ascent 8 at dy -5 reaches 13. With no parts, the minimum
        // applies.
        val ascent = parts.maxOfOrNull { it.box.ascent - it.dy }?.coerceAtLeast(minAscent) ?: minAscent
        // A descent is the lowest point below the baseline: a part's descent plus its dy.
        val descent = parts.maxOfOrNull { it.box.descent + it.dy }?.coerceAtLeast(minDescent) ?: minDescent
        // Dropping the children's regions leaves only the link's own rectangle, so a tap anywhere
        // on it resolves to the link.
        val inner = if (span is TextSpan.Link) emptyList() else shifted(parts)
        // The span's own region is listed after its children's regions.
        return Box(width, ascent, descent, inner + regionOf(span, width, ascent, descent)) { x, y ->
            extra(x, y)
            parts.forEach { it.box.draw(this, x + it.dx, y + it.dy) }
        }
    }

    /**
     * The rectangle runs from the origin's x to the width and from -ascent up to descent below the
     * baseline; spans without a source range give no region.
     */
    private fun regionOf(span: TextSpan?, width: Float, ascent: Float, descent: Float) =
        if (span?.sourceRange == null) emptyList() else listOf(span to Rect(0f, -ascent, width, descent))

    private fun text(text: String, style: MathTextStyle, span: TextSpan?): Box {
        // softWrap is false, so the text is measured as one unbroken line.
        val result = measurer.measure(
            text,
            TextStyle(
                color = style.color,
                fontSize = style.size,
                fontWeight = style.fontWeight,
                fontStyle = style.fontStyle,
                fontFamily = style.fontFamily,
                localeList = getLocale(style),
            ),
            softWrap = false,
        )
        // The ascent is the distance from the text's top to its first baseline. The width is its
        // widest line, and the descent is whatever height remains below the baseline.
        val ascent = result.firstBaseline
        val width = result.multiParagraph.intrinsics.maxIntrinsicWidth
        val descent = result.size.height - ascent
        return Box(width, ascent, descent, regionOf(span, width, ascent, descent)) { x, y ->
            drawText(result, topLeft = Offset(x, y - ascent))
        }
    }

    /**
     * Forces normal style and weight, and swaps in family when one is given.
     */
    private fun upright(style: MathTextStyle, family: FontFamily?) =
        style.copy(fontFamily = family ?: style.fontFamily, fontStyle = FontStyle.Normal, fontWeight = FontWeight.Normal)

    private fun build(span: TextSpan, style: MathTextStyle): Box = when (span) {
        is TextSpan.Text -> {
            // Empty text is given a code point that is not a letter, so it goes to the non-letter
            // branch.
            val codePoint = if (span.text.isEmpty()) 0 else span.text.codePointAt(0)
            val bounds = style.boxBounds
            // Letters are math italic; other atoms take the first loaded font that has them.
            var textStyle = if (Character.isLetter(codePoint)) {
                // A letter takes the math family when boxBounds exist, else the style's own
                // family, and is set italic.
                style.copy(fontFamily = bounds?.math ?: style.fontFamily, fontStyle = FontStyle.Italic)
            } else {
                // A non-letter prefers the typeface's family for that code point, then the main
                // family, then the current one.
                style.copy(fontFamily = style.typeface?.familyFor(codePoint) ?: bounds?.main ?: style.fontFamily)
            }
            // A variant from an enclosing font command is applied last, so it overrides both
            // choices above.
            style.fontResolver?.variantOf(span)?.let { textStyle = textStyle.withFontVariant(it) }
            text(span.text, textStyle, span)
        }
        is TextSpan.Unknown -> text("\\" + span.name, upright(style, style.boxBounds?.main).copy(color = style.errorColor), span)
        is TextSpan.Space -> Box(span.em * em(style), 0f, 0f, regionOf(span, span.em * em(style), 0f, 0f))
        is TextSpan.BigOperator -> {
            val bounds = style.boxBounds
            // At display level the operator is drawn from the size2 family, elsewhere from size1.
            text(span.symbol, upright(style, if (style.sizeLevel == FontSizeLevel.DISPLAY) bounds?.size2 else bounds?.size1), span)
        }
        is TextSpan.Scripts -> scripts(span, style)
        is TextSpan.Fraction -> fraction(span, style)
        is TextSpan.Radical -> radical(span, style)
        is TextSpan.Delimited -> delimited(span, style)
        is TextSpan.StyleCommand -> hbox(span, row(span.children, style.withFontSizeLevel(span.level)))
        is TextSpan.SizeCommand -> hbox(span, row(span.children, style.withSizeStep(span.step)))
        is TextSpan.ColorCommand -> hbox(span, row(span.children, style.withNamedColor(span.name)))
        is TextSpan.Root, is TextSpan.Group, is TextSpan.Link, is TextSpan.FontCommand -> hbox(span, row(span.childSpans(), style))
    }

    private fun scripts(span: TextSpan.Scripts, style: MathTextStyle): Box {
        val base = box(span.base, style)
        // Both scripts use the smaller script size of the current style.
        val scriptStyle = style.withScriptSize()
        val sup = span.sup?.let { box(it, scriptStyle) }
        val sub = span.sub?.let { box(it, scriptStyle) }
        val em = em(style)
        val operator = span.base as? TextSpan.BigOperator
        // In display level, big operators other than integrals take their scripts as limits.
        if (operator != null && style.sizeLevel == FontSizeLevel.DISPLAY && operator.symbol !in INTEGRALS) {
            val gap = 0.1f * em
            // The stack is as wide as its widest member, and each member is centred. A base of
            // width 20 with a superscript of width 10 puts the superscript at dx 5.
            val width = maxOf(base.width, sup?.width ?: 0f, sub?.width ?: 0f)
            val parts = listOfNotNull(
                Placed(base, (width - base.width) / 2, 0f),
                sup?.let { Placed(it, (width - it.width) / 2, -(base.ascent + gap + it.descent)) },
                sub?.let { Placed(it, (width - it.width) / 2, base.descent + gap + it.ascent) },
            )
            return compose(span, width, parts)
        }
        // Beside the base, both scripts start at its right edge.
        val parts = listOfNotNull(
            Placed(base, 0f, 0f),
            sup?.let { Placed(it, base.width, -maxOf(0.35f * em, base.ascent - 0.75f * it.ascent)) },
            sub?.let { Placed(it, base.width, maxOf(0.25f * em, base.descent - 0.5f * it.descent)) },
        )
        // Width adds the wider of the two scripts to the base.
        return compose(span, base.width + maxOf(sup?.width ?: 0f, sub?.width ?: 0f), parts)
    }

    private fun fraction(span: TextSpan.Fraction, style: MathTextStyle): Box {
        // The numerator and denominator take the style that withTextSize gives.
        val partStyle = style.withTextSize()
        val numerator = box(span.numerator, partStyle)
        val denominator = box(span.denominator, partStyle)
        val em = em(style)
        // The rule is never thinner than 1 px, so it stays visible at small sizes.
        val rule = maxOf(1f, 0.04f * em)
        // The rule is centred 0.3 em above the baseline. The numerator's bottom sits one gap above
        // the rule's top edge, and the denominator's top one gap below its bottom edge. At em 20
        // (axis 6, rule 1, gap 2), a numerator with descent 4 gets dy -12.5.
        val axis = 0.3f * em
        val gap = 0.1f * em
        val pad = 0.1f * em
        val width = maxOf(numerator.width, denominator.width) + 2 * pad
        val parts = listOf(
            Placed(numerator, (width - numerator.width) / 2, -(axis + rule / 2 + gap + numerator.descent)),
            Placed(denominator, (width - denominator.width) / 2, -axis + rule / 2 + gap + denominator.ascent),
        )
        // The minimum ascent keeps the rule inside the box even when the numerator is empty. The
        // line stops pad/2 inside each edge, while the box keeps a full pad on each side.
        return compose(span, width, parts, axis + rule) { x, y ->
            drawLine(style.color, Offset(x + pad / 2, y - axis), Offset(x + width - pad / 2, y - axis), rule)
        }
    }

    private fun radical(span: TextSpan.Radical, style: MathTextStyle): Box {
        val radicand = box(span.radicand, style)
        // The index is two script levels smaller than the radicand.
        val index = span.index?.let { box(it, style.withScriptScriptSize()) }
        val em = em(style)
        val rule = maxOf(1f, 0.04f * em)
        val gap = 0.1f * em
        val sign = 0.6f * em
        // top is the y of the overline, one gap above the radicand, and is negative. bottom is the
        // foot of the sign, at the radicand's descent.
        val top = -(radicand.ascent + gap)
        val bottom = radicand.descent
        // The index ends over the sign's short stroke, pushing the sign right when it is wider.
        val lead = maxOf(0f, (index?.width ?: 0f) - 0.35f * sign)
        val width = lead + sign + radicand.width + gap
        val parts = listOfNotNull(
            Placed(radicand, lead + sign, 0f),
            index?.let { Placed(it, lead + 0.35f * sign - it.width, bottom - 0.55f * (bottom - top) - it.descent) },
        )
        // The minimum ascent leaves room for the overline's thickness, and the minimum descent
        // reaches the sign's foot.
        return compose(span, width, parts, -top + rule, bottom) { x, y ->
            val path = Path().apply {
                // The sign starts partway up the short stroke and dips to the foot. It then rises
                // to the top at the sign's right end, and the overline runs on to the box's right
                // edge.
                moveTo(x + lead + 0.05f * sign, y + bottom - 0.35f * (bottom - top))
                lineTo(x + lead + 0.35f * sign, y + bottom)
                lineTo(x + lead + sign, y + top)
                lineTo(x + width, y + top)
            }
            drawPath(path, style.color, style = Stroke(rule))
        }
    }

    private fun delimited(span: TextSpan.Delimited, style: MathTextStyle): Box {
        // The content is laid out as an unnamed row, so its region comes only from its children.
        val content = hbox(null, row(span.children, style))
        val bounds = style.boxBounds
        // The delimiters come from a larger size font the taller the content is against one line.
        val lines = content.height / (1.2f * em(style))
        val family = when {
            lines <= 1.2f -> bounds?.main
            lines <= 1.8f -> bounds?.size1
            lines <= 2.4f -> bounds?.size2
            lines <= 3f -> bounds?.size3
            else -> bounds?.size4
        }
        val delimiterStyle = upright(style, family)
        // An empty delimiter string adds no box. Delimiters are given no span, so only the
        // Delimited span's region covers them.
        val left = span.left.takeIf { it.isNotEmpty() }?.let { text(it, delimiterStyle, null) }
        val right = span.right.takeIf { it.isNotEmpty() }?.let { text(it, delimiterStyle, null) }
        return hbox(span, listOfNotNull(left, content, right))
    }
}
