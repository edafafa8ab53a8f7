package latex.ui2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.unit.TextUnit
import latex.font.Typeface
import ui.text.draw.FontResolver

/**
 * The font families of the formula, and the bytes of the fonts that [latex.font.TypefaceResolver]
 * reads once they are loaded.
 */
data class BoxBounds(
    val main: FontFamily,
    val math: FontFamily,
    val ams: FontFamily,
    val sansSerif: FontFamily,
    val typewriter: FontFamily,
    val caligraphic: FontFamily,
    val fraktur: FontFamily,
    val script: FontFamily,
    val size1: FontFamily,
    val size2: FontFamily,
    val size3: FontFamily,
    val size4: FontFamily,
    val mainRegular: ByteArray? = null,
    val mathItalic: ByteArray? = null,
    val amsRegular: ByteArray? = null,
    val size1Regular: ByteArray? = null,
    val size2Regular: ByteArray? = null,
    val size3Regular: ByteArray? = null,
    val size4Regular: ByteArray? = null,
)

/** The style a span is laid out in. [errorColor] is the colour of unknown commands. */
internal data class MathTextStyle(
    val size: TextUnit,
    val baseSize: TextUnit,
    val color: Color,
    val errorColor: Color,
    val boxBounds: BoxBounds?,
    val fontFamily: FontFamily,
    val isFamilyOverridden: Boolean,
    val typeface: Typeface?,
    val measureOptions: MeasureOptions,
    val sizeLevel: FontSizeLevel = FontSizeLevel.DISPLAY,
    val fontStyle: FontStyle = FontStyle.Normal,
    val fontWeight: FontWeight = FontWeight.Normal,
    val fontVariant: FontVariant = FontVariant.NORMAL,
    val locale: LocaleList = LocaleList.current,
    val fontResolver: FontResolver? = null,
)

/** The TeX style levels, with their size scale and the level of fraction parts and scripts. */
internal enum class FontSizeLevel(val scale: Float) {
    DISPLAY(1f), TEXT(1f), SCRIPT(0.7f), SCRIPT_SCRIPT(0.5f);

    val text: FontSizeLevel
        get() = when (this) {
            DISPLAY -> TEXT
            TEXT -> SCRIPT
            SCRIPT, SCRIPT_SCRIPT -> SCRIPT_SCRIPT
        }
    val script: FontSizeLevel get() = if (this == DISPLAY || this == TEXT) SCRIPT else SCRIPT_SCRIPT
    val scriptScript: FontSizeLevel get() = SCRIPT_SCRIPT
}

internal enum class FontVariant { NORMAL, BLACKBOARD_BOLD, CALLIGRAPHIC, SCRIPT, FRAKTUR }

/** With [enabled] and a [capturedMaxWidth] in pixels, the formula wraps into rows no wider than it. */
internal data class MeasureOptions(val capturedMaxWidth: Float?, val enabled: Boolean)
