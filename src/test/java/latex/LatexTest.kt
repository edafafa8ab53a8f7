/*
 * Drives the Latex composable through headless scenes from draw and settle, and checks results by
 * size, pixel counts, taps and semantics. The tests mostly compare one drawing against another or
 * count pixels against thresholds instead of matching exact images. The exceptions are the
 * corner-pixel color checks and the comparison of cached and uncached drawings, which must match
 * pixel for pixel. tapGivesSourceRangeAndLink keeps its scene open across a state change to show
 * which handlers receive later taps.
 */
package latex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.sp
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import latex.font.TypefaceResolver
import latex.ui.Latex
import latex.ui2.BoxBounds
import latex.ui2.ColorScheme
import latex.ui2.SpanStyle
import latex.ui2.StyleSource
import latex.ui2.defaultLatexFontFamilies

/** What `Latex(...)` does, each case drawn headless as a host draws it. */
class LatexTest {
    /**
     * Fixed black content on white at 40 sp makes ink count as dark pixels, and makes the glyphs
     * large enough for the counts below.
     */
    private val onWhite = StyleSource(colorScheme = ColorScheme.fixed(Color.Black, Color.White), size = 40.sp)
    /**
     * Treats a color as ink when it is nearly opaque and every channel is low.
     */
    private fun Color.isDark() = alpha > 0.9f && red < 0.3f && green < 0.3f && blue < 0.3f

    @Test
    fun drawsEveryKindOfSpan() {
        val atom = draw("x", onWhite)
        val formula = draw("\\sum_{i=1}^n \\frac{\\alpha_i^2}{\\sqrt[3]{x+1}} \\left( y \\right)", onWhite)
        // The formula must be both more than four times as wide and more than twice as tall as one
        // atom, and must use more than four times its ink.
        assertTrue(formula.size.width > 4 * atom.size.width && formula.size.height > 2 * atom.size.height)
        assertTrue(formula.count { it.isDark() } > 4 * atom.count { it.isDark() })
    }

    @Test
    fun colorSchemeGivesContentAndBackground() {
        // The corner pixel shows the scheme's blue background even though the theme is dark.
        val fixed = draw("x", StyleSource(colorScheme = ColorScheme.fixed(Color.Red, Color.Blue), size = 40.sp), dark = true)
        assertEquals(Color.Blue, Color(fixed.bitmap.getColor(1, 1)))
        assertTrue(fixed.count { it.isReddish() } > 0)
        // Without a scheme, a dark theme gives white content and leaves the background
        // transparent.
        val adaptive = draw("x", StyleSource(size = 40.sp), dark = true)
        assertTrue(adaptive.count { it == Color.White } > 0)
        assertEquals(Color.Transparent, Color(adaptive.bitmap.getColor(1, 1)))
    }

    @Test
    fun fontBytesLoadAndTypefaceReadsThem() {
        var bounds: BoxBounds? = null
        // settle is used because the font bytes load on other threads, and bounds is assigned
        // during composition.
        settle { bounds = defaultLatexFontFamilies() }
        val loaded = assertNotNull(bounds)
        val bytes = with(loaded) { listOf(mainRegular, mathItalic, amsRegular, size1Regular, size2Regular, size3Regular, size4Regular) }
        assertTrue(bytes.all { it != null && it.isNotEmpty() })
        // With bytes loaded, the resolver picks the main family for x. With every byte field
        // cleared, it finds no family.
        assertEquals(loaded.main, TypefaceResolver.create(loaded).familyFor('x'.code))
        assertNull(TypefaceResolver.create(loaded.copy(mainRegular = null, mathItalic = null, amsRegular = null,
            size1Regular = null, size2Regular = null, size3Regular = null, size4Regular = null)).familyFor('x'.code))
    }

    @Test
    fun commandsChangeFontSizeAndColor() {
        val plain = draw("x", onWhite)
        assertTrue(draw("\\Huge x", onWhite).size.height > plain.size.height)
        assertTrue(draw("\\scriptstyle x", onWhite).size.height < plain.size.height)
        assertTrue(draw("\\textcolor{red}{x}", onWhite).count { it.isReddish() } > 0)
        // An unknown color name leaves the content in its plain color, so no pixel is reddish.
        assertEquals(0, draw("\\textcolor{nosuch}{x}", onWhite).count { it.isReddish() })
        // A bold variant must lay down more ink than the plain atom.
        assertTrue(draw("\\mathbf{x}", onWhite).count { it.isDark() } > plain.count { it.isDark() })
    }

    @Test
    fun unknownCommandDrawsInErrorColorAndMalformedInputDraws() {
        assertTrue(draw("\\foo", onWhite).count { it.isReddish() } > 0)
        // An unclosed group still yields something drawn.
        assertTrue(draw("\\frac{a}{b", onWhite).count { it.isDark() } > 0)
    }

    @Test
    fun tapGivesSourceRangeAndLink() {
        val taps = mutableListOf<String>()
        // Changing round triggers recomposition, and each composition captures the round it ran
        // in.
        var round by mutableStateOf(0)
        val drawn = settle { onSize ->
            // Each round hands in new handlers, as a host that recomposes with fresh lambdas does.
            val r = round
            val config = onWhite.copy(
                onNodeClick = { start, end, latex -> taps += "node $r $start $end ${latex.length}" },
                onHyperlinkClick = { taps += "link $it" },
            )
            Latex("x + \\href{https://example.com}{y}", Modifier.onSizeChanged(onSize), config, false)
        }
        // The tap at x=8 hits x, whose source range is 0 to 1. The formula source is 33 characters
        // long.
        drawn.tap(8f, drawn.size.height / 2f)
        // A tap near the right edge hits the linked y. The link handler gets its address, and the
        // node handler gets the link's range, 4 to 33.
        drawn.tap(drawn.size.width - 10f, drawn.size.height / 2f)
        round = 1
        drawn.scene.render()
        // After round 1 is rendered, the same tap must reach the new handler, which reports round
        // 1.
        drawn.tap(8f, drawn.size.height / 2f)
        assertEquals(listOf("node 0 0 1 33", "link https://example.com", "node 0 4 33 33", "node 1 0 1 33"), taps)
    }

    @Test
    fun highlightFillsAndBordersItsRange() {
        val green = Color(0xFF00FF00)
        // The highlight covers source 0 to 1, which is only the x.
        val highlight = StyleSource.Highlight(listOf(SpanStyle(0, 1, green, borderColor = Color.Blue)))
        val drawn = draw("x + y", onWhite.copy(highlight = highlight))
        // The fill must cover more than 100 pixels, bluish border pixels must appear, and nothing
        // green may appear without the highlight.
        assertTrue(drawn.count { it == green } > 100)
        assertTrue(drawn.count { it.blue > 0.8f && it.red < 0.6f && it.green < 0.6f } > 10)
        assertEquals(0, draw("x + y", onWhite).count { it == green })
    }

    @Test
    fun contentDescriptionReadsTheFormula() {
        fun description(config: StyleSource): List<String>? {
            // Depth-first search for the first node that carries a content description.
            fun find(node: SemanticsNode): List<String>? =
                node.config.getOrNull(SemanticsProperties.ContentDescription) ?: node.children.firstNotNullOfOrNull(::find)
            return find(draw("\\frac{a}{b} + x^2 - \\sqrt{y} + \\sqrt[3]{z}", config).scene.semanticsOwners.single().unmergedRootSemanticsNode)
        }
        assertEquals(listOf("a over b + x superscript 2 − square root of y + root 3 of z"), description(onWhite))
        // With accessibility turned off, no node carries a description.
        assertNull(description(onWhite.copy(accessibility = false)))
    }

    @Test
    fun measureWrapsIntoNarrowRows() {
        val long = "a+b+c+d+e+f+g+h"
        val line = draw(long, onWhite)
        // Measuring at 100 px must wrap the long row into more than two lines' height. The width
        // is checked against 100 with a little slack.
        val wrapped = draw(long, onWhite.copy(measure = StyleSource.Measure(enabled = true, value = 100f)))
        assertTrue(wrapped.size.height > 2 * line.size.height)
        assertTrue(wrapped.size.width <= 100 + 2 * 6)
    }

    @Test
    fun layoutCacheDrawsTheSame() {
        val formula = "\\frac{a}{b} + \\frac{a}{b} + \\sqrt{a}"
        // The formula repeats a fraction so that cached boxes are reused, and the image must still
        // match pixel for pixel.
        assertContentEquals(draw(formula, onWhite).bitmap.readPixels(), draw(formula, onWhite.copy(layoutCache = true)).bitmap.readPixels())
    }
}
