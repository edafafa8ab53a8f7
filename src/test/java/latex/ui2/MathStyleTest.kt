/*
 * Checks how createStyle and the style transforms choose color, size and font family. testBounds
 * fills BoxBounds with generic families so that an assertion can tell which family a transform
 * picked. The expected sizes fit a base of 20 sp: text level keeps 20, script level gives 14, and
 * scriptscript gives 10. Size steps set a factor of the base instead of compounding.
 */
package latex.ui2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.test.Test
import kotlin.test.assertEquals
import latex.model.TextSpan.FontCommand.Variant
import latex.model.TextSpan.SizeCommand.Step
import latex.model.TextSpan.StyleCommand.Level

/** Families told apart by name, so that a test sees which one a style took. */
internal val testBounds = BoxBounds(
    FontFamily.Serif, FontFamily.Cursive, FontFamily.Monospace, FontFamily.SansSerif, FontFamily.Monospace,
    FontFamily.Cursive, FontFamily.Default, FontFamily.Cursive, FontFamily.Serif, FontFamily.Serif,
    FontFamily.Serif, FontFamily.Serif,
)

class MathStyleTest {
    // A light-theme style with no scheme, shared by the tests that do not build their own.
    private val style = createStyle(StyleSource(), dark = false, testBounds)

    @Test
    fun contentColorFollowsTheSchemeAndTheme() {
        assertEquals(Color.Black, style.color)
        assertEquals(Color.White, createStyle(StyleSource(), dark = true, testBounds).color)
        val pair = StyleSource(colorScheme = ColorScheme.fixedPair(Color.Red, Color.Blue))
        assertEquals(Color.Red, createStyle(pair, dark = true, testBounds).color)
        // An Unspecified content color in a fixed scheme falls back to the theme's color, which is
        // white when dark.
        val unspecified = StyleSource(colorScheme = ColorScheme.fixed(Color.Unspecified, Color.Blue))
        assertEquals(Color.White, createStyle(unspecified, dark = true, testBounds).color)
    }

    @Test
    fun sizeStepsAndLevelsScaleFromTheBase() {
        // Applying LARGE twice still gives 24 sp, which is 1.2 × 20: steps do not compound.
        assertEquals(24.sp, style.withSizeStep(Step.LARGE).withSizeStep(Step.LARGE).size)
        val script = style.withFontSizeLevel(Level.SCRIPT)
        assertEquals(14f, script.size.value, 0.01f)
        // Script level times LARGE gives 0.7 × 24 = 16.8, and the order of the two calls makes no
        // difference.
        assertEquals(16.8f, script.withSizeStep(Step.LARGE).size.value, 0.01f)
        assertEquals(16.8f, style.withSizeStep(Step.LARGE).withFontSizeLevel(Level.SCRIPT).size.value, 0.01f)
        assertEquals(20.sp, style.withTextSize().size)
        // The first withTextSize keeps 20 and the second drops to 14, so each call steps down one
        // level from the current one.
        assertEquals(14f, style.withTextSize().withTextSize().size.value, 0.01f)
        assertEquals(10f, style.withScriptSize().withScriptSize().size.value, 0.01f)
        // Doubling the base makes NORMAL give 40 sp.
        assertEquals(40.sp, style.scaleBaseSize(2f).withSizeStep(Step.NORMAL).size)
    }

    @Test
    fun variantsTakeTheirFamily() {
        val blackboard = style.withFontVariant(Variant.BLACKBOARD_BOLD)
        assertEquals(listOf(FontFamily.Monospace, true, FontVariant.BLACKBOARD_BOLD),
            listOf(blackboard.fontFamily, blackboard.isFamilyOverridden, blackboard.fontVariant))
        // Without bounds, the family stays as it was and is not marked as overridden, but the
        // variant is still recorded.
        val noBounds = style.copy(boxBounds = null).withFontVariant(Variant.FRAKTUR)
        assertEquals(listOf(FontFamily.Serif, false, FontVariant.FRAKTUR),
            listOf(noBounds.fontFamily, noBounds.isFamilyOverridden, noBounds.fontVariant))
        // The bold variant keeps the family and the italic style and only sets the weight.
        val bold = style.copy(fontFamily = FontFamily.Cursive, fontStyle = FontStyle.Italic).withFontVariant(Variant.BOLD)
        assertEquals(listOf(FontFamily.Cursive, FontStyle.Italic, FontWeight.Bold), listOf(bold.fontFamily, bold.fontStyle, bold.fontWeight))
        assertEquals(FontFamily.SansSerif, style.withFontVariant(Variant.SANS_SERIF).fontFamily)
    }

    @Test
    fun namedColorsKeepTheStyleWhenUnknown() {
        assertEquals(Color.Red, style.withNamedColor("red").color)
        assertEquals(Color(0xFF12AB34), style.withNamedColor("#12ab34").color)
        // An unknown name or a hex string of the wrong length returns a style equal to the
        // original.
        assertEquals(style, style.withNamedColor("nosuch"))
        assertEquals(style, style.withNamedColor("#12ab3"))
    }
}
