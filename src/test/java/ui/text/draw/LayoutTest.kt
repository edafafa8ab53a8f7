/*
 * Checks that LaTeX laid out by ParagraphLayout gets the expected sizes, operator spacing, hit
 * regions, highlight decorations and cache reuse. Each test goes through the layout helper, which
 * parses the source and lays it out with one light style, zero scroll and unit density.
 */
package ui.text.draw

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import latex.layout.HitRegistry
import latex.layout.LayoutCache
import latex.layout.ParagraphLayout
import latex.model.SourceRange
import latex.model.TextSpan
import latex.parser.LatexParser
import latex.ui2.SpanStyle
import latex.ui2.StyleSource
import latex.ui2.createStyle
import latex.ui2.testBounds

class LayoutTest {
    private val style = createStyle(StyleSource(), dark = false, testBounds)

    /**
     * Registry and cache default to null, so only tests that pass them get hit regions recorded or
     * boxes cached.
     */
    private fun layout(latex: String, registry: HitRegistry? = null, cache: LayoutCache? = null, highlights: List<SpanStyle> = emptyList()) =
        ParagraphLayout.instance(LatexParser().parse(latex).children, style, ScrollState(0),
            Density(1f), highlights, registry, cache)

    @Test
    fun fractionStacksItsParts() {
        val part = layout("a").paragraph.height
        // Both fraction parts are stacked, so the height must exceed two single-glyph heights.
        assertTrue(layout("\\frac{a}{b}").paragraph.height > 2 * part)
        assertTrue(layout("\\frac{\\frac{a}{b}}{c}").paragraph.height > layout("\\frac{a}{b}").paragraph.height)
    }

    @Test
    fun operatorsAreSpacedOnlyBetweenOperands() {
        val width = { latex: String -> layout(latex).paragraph.width }
        // Braces make the operator an ordinary symbol, so the extra width of more than 5 comes
        // from operator spacing.
        assertTrue(width("a=b") > width("a{=}b") + 5)
        assertTrue(width("a+b") > width("a{+}b") + 5)
        // A leading minus has no left operand, so it gets no spacing.
        assertEquals(width("{-}x"), width("-x"), 0.01f)
        assertEquals(width("\\scriptstyle a{=}b"), width("\\scriptstyle a=b"), 0.01f)
    }

    @Test
    fun findReturnsTheInnermostRegion() {
        val registry = HitRegistry()
        val paragraph = layout("x^{2}", registry).paragraph
        // SourceRange(3, 4) selects the "2" in "x^{2}", since x, ^ and { sit at indexes 0 to 2.
        val two = paragraph.regions.first { (span, _) -> span == TextSpan.Text("2", SourceRange(3, 4)) }.second
        assertEquals(two, registry.find(two.center.x, two.center.y)?.bounds)
        // The innermost region at (1,1) is expected to be the Scripts span itself.
        assertTrue(registry.find(1f, 1f)?.span is TextSpan.Scripts)
        assertNull(registry.find(-1f, -1f))
        val link = layout("\\href{u}{ab}").paragraph.regions
        assertEquals(listOf(TextSpan.Link::class), link.map { it.first::class })
    }

    @Test
    fun highlightsCoverOnlySpansInsideTheirRange() {
        val inside = SpanStyle(0, 5, Color.Red)
        // Only the range (5, 9), which starts past the end of "ab+c", is expected to be dropped.
        val decorations = layout("ab+c", highlights = listOf(inside, SpanStyle(1, 2, Color.Blue), SpanStyle(5, 9, Color.Blue))).decorations
        assertEquals(listOf(inside, SpanStyle(1, 2, Color.Blue)), decorations.map { it.second })
        assertEquals(layout("ab+c").paragraph.width, decorations[0].first.width, 0.01f)
    }

    @Test
    fun cacheReusesBoxes() {
        val cache = LayoutCache()
        layout("\\frac{a}{b}", cache = cache)
        // toMap takes a copy, so the second layout cannot change the snapshot being compared.
        val boxes = cache.boxes.toMap()
        assertTrue(boxes.size >= 3)
        layout("\\frac{a}{b}", cache = cache)
        assertEquals(boxes.keys, cache.boxes.keys)
        // assertSame requires the same box instances, not equal ones.
        boxes.forEach { (key, box) -> assertSame(box, cache.boxes[key]) }
    }
}
