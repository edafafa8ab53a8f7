/*
 * Builds the text style used to render math and derives changed copies of it for each style, size,
 * color and font command. createStyle makes the starting style from a StyleSource, the dark-mode
 * flag and the box bounds, and resolveColors picks the color set for the current mode. Each
 * extension returns a new style through copy and leaves the receiver unchanged. Two sizes work
 * together: size is what is drawn, and baseSize is what withSizeStep starts from. The level
 * helpers rescale size by the ratio of level scales, so factors applied earlier are kept.
 */
package latex.ui2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import latex.color.ColorParser
import latex.font.Typeface
import latex.font.TypefaceResolver
import latex.model.TextSpan

/**
 * Both size and baseSize start at source.size, and the font family starts as the main family from
 * boxBounds. A typeface passed in wins, and TypefaceResolver is called only when it is null.
 */
internal fun createStyle(source: StyleSource, dark: Boolean, boxBounds: BoxBounds, typeface: Typeface? = null
): MathTextStyle {
    val colors = resolveColors(source.colorScheme, dark)
    // An unspecified content color falls back to the default set's content for the current mode.
    val textColor = if (colors.content != Color.Unspecified) colors.content
    else if (dark) ColorScheme.defaultDark.content
    else ColorScheme.defaultLight.content

    // The error color depends only on the mode, not on the color scheme.
    val errorColor = if (dark) Color(0xFFFF6666) else Color(0xFFCC0000)
    val tf = typeface ?: TypefaceResolver.create(boxBounds)
    val measure = source.measure
    // capturedMaxWidth is set only when measuring is enabled and is null otherwise, so the
    // disabled case carries no width.
    return MathTextStyle(size = source.size, baseSize = source.size, color = textColor,
        errorColor = errorColor, boxBounds = boxBounds, fontFamily = boxBounds.main, isFamilyOverridden = false,
        typeface = tf, measureOptions = MeasureOptions(capturedMaxWidth = if (measure.enabled) measure.value else null,
            enabled = measure.enabled))
}

/**
 * An Adaptive scheme picks its dark or light set by mode, while a Fixed scheme ignores the mode.
 */
internal fun resolveColors(scheme: ColorScheme, darkMode: Boolean): ColorSet {
    return when (scheme) {
        is ColorScheme.Adaptive -> if (darkMode) scheme.dark else scheme.light
        is ColorScheme.Fixed -> scheme.colors
    }
}

internal fun resolveColors(source: StyleSource, darkMode: Boolean): ColorSet {
    return resolveColors(source.colorScheme, darkMode)
}

internal fun getLocale(style: MathTextStyle): LocaleList = style.locale

/**
 * Size is multiplied by the target scale divided by the current scale, not reset. For example,
 * with scales 1.0 and 0.7, a size of 20 becomes 14, and any earlier size-step factor stays in it.
 */
internal fun MathTextStyle.withTextSize(): MathTextStyle {
    val target = sizeLevel.text
    val ratio: Float = target.scale / sizeLevel.scale
    return copy(size = size * ratio, sizeLevel = target)
}

internal fun MathTextStyle.withScriptSize(): MathTextStyle {
    val target = sizeLevel.script
    val ratio: Float = target.scale / sizeLevel.scale
    return copy(size = size * ratio, sizeLevel = target)
}

internal fun MathTextStyle.withScriptScriptSize(): MathTextStyle {
    val target = sizeLevel.scriptScript
    val ratio: Float = target.scale / sizeLevel.scale
    return copy(size = size * ratio, sizeLevel = target)
}

/**
 * Only size changes. A later withSizeStep recomputes size from baseSize, which drops this factor.
 */
internal fun MathTextStyle.scaleFontSize(factor: Float): MathTextStyle {
    return copy(size = size * factor)
}

/**
 * Only baseSize changes, so the drawn size follows only after the next withSizeStep.
 */
internal fun MathTextStyle.scaleBaseSize(factor: Float): MathTextStyle {
    return copy(baseSize = baseSize * factor)
}

// Falls back to the unchanged style when the name is not a known color.
internal fun MathTextStyle.withNamedColor(name: String): MathTextStyle {
    return ColorParser.parse(name)?.let { copy(color = it) } ?: this
}

/**
 * isFamilyOverridden is true only for the four special variants, and only when boxBounds supplies
 * their family. Without boxBounds, each variant keeps the current family.
 */
internal fun MathTextStyle.withFontVariant(variant: TextSpan.FontCommand.Variant): MathTextStyle {
    val bounds = boxBounds
    return when (variant) {
        // ROMAN resets family and style, but fontWeight and fontVariant carry over from the
        // receiver.
        TextSpan.FontCommand.Variant.ROMAN -> copy(
            fontFamily = bounds?.main ?: fontFamily,
            fontStyle = FontStyle.Normal,
            isFamilyOverridden = false,
        )

        // BOLD changes only the weight, so an italic style stays italic.
        TextSpan.FontCommand.Variant.BOLD -> copy(fontWeight = FontWeight.Bold)
        TextSpan.FontCommand.Variant.ITALIC -> copy(
            fontFamily = bounds?.main ?: fontFamily,
            fontStyle = FontStyle.Italic,
            isFamilyOverridden = false,
        )

        TextSpan.FontCommand.Variant.BOLD_ROMAN -> copy(
            fontFamily = bounds?.main ?: fontFamily,
            fontWeight = FontWeight.Bold,
            fontStyle = FontStyle.Normal,
            isFamilyOverridden = false,
        )

        // fontVariant is set even when no family is found, and the override flag then stays false,
        // telling a real family apart from the fallback.
        TextSpan.FontCommand.Variant.BLACKBOARD_BOLD -> {
            val bb = bounds?.ams
            copy(
                fontFamily = bb ?: fontFamily,
                fontStyle = FontStyle.Normal,
                fontVariant = FontVariant.BLACKBOARD_BOLD,
                isFamilyOverridden = bb != null,
            )
        }

        TextSpan.FontCommand.Variant.CALLIGRAPHIC -> {
            val cal = bounds?.caligraphic
            copy(
                fontFamily = cal ?: fontFamily,
                fontStyle = FontStyle.Normal,
                fontVariant = FontVariant.CALLIGRAPHIC,
                isFamilyOverridden = cal != null,
            )
        }

        TextSpan.FontCommand.Variant.SCRIPT -> {
            val script = bounds?.script
            copy(
                fontFamily = script ?: fontFamily,
                fontStyle = FontStyle.Normal,
                fontVariant = FontVariant.SCRIPT,
                isFamilyOverridden = script != null,
            )
        }

        TextSpan.FontCommand.Variant.FRAKTUR -> {
            val frak = bounds?.fraktur
            copy(
                fontFamily = frak ?: fontFamily,
                fontStyle = FontStyle.Normal,
                fontVariant = FontVariant.FRAKTUR,
                isFamilyOverridden = frak != null,
            )
        }

        TextSpan.FontCommand.Variant.SANS_SERIF -> copy(
            fontFamily = bounds?.sansSerif ?: fontFamily,
            fontStyle = FontStyle.Normal,
            isFamilyOverridden = false,
        )

        TextSpan.FontCommand.Variant.TYPEWRITER -> copy(
            fontFamily = bounds?.typewriter ?: fontFamily,
            fontStyle = FontStyle.Normal,
            isFamilyOverridden = false,
        )
    }
}

/**
 * Switching to the current level gives a ratio of 1 and leaves size as it is.
 */
internal fun MathTextStyle.withFontSizeLevel(level: TextSpan.StyleCommand.Level): MathTextStyle {
    val target = when (level) {
        TextSpan.StyleCommand.Level.DISPLAY -> FontSizeLevel.DISPLAY
        TextSpan.StyleCommand.Level.TEXT -> FontSizeLevel.TEXT
        TextSpan.StyleCommand.Level.SCRIPT -> FontSizeLevel.SCRIPT
        TextSpan.StyleCommand.Level.SCRIPT_SCRIPT -> FontSizeLevel.SCRIPT_SCRIPT
    }
    val ratio = target.scale / sizeLevel.scale
    return copy(size = size * ratio, sizeLevel = target)
}

/**
 * The factors above NORMAL are powers of 1.2: 1.2, 1.44, 1.728, then about 2.074 and 2.488.
 */
internal fun MathTextStyle.withSizeStep(step: TextSpan.SizeCommand.Step): MathTextStyle {
    val factor = when (step) {
        TextSpan.SizeCommand.Step.TINY -> 0.5f
        TextSpan.SizeCommand.Step.SCRIPT_SIZE -> 0.7f
        TextSpan.SizeCommand.Step.FOOTNOTE -> 0.8f
        TextSpan.SizeCommand.Step.SMALL -> 0.9f
        TextSpan.SizeCommand.Step.NORMAL -> 1f
        TextSpan.SizeCommand.Step.LARGE -> 1.2f
        TextSpan.SizeCommand.Step.LARGER -> 1.44f
        TextSpan.SizeCommand.Step.LARGEST -> 1.728f
        TextSpan.SizeCommand.Step.HUGE -> 2.074f
        TextSpan.SizeCommand.Step.HUGER -> 2.488f
    }
    val newBase = baseSize * factor
    // baseSize is not updated, so steps replace each other rather than compound. With baseSize 20
    // and a level scale of 1, LARGE gives 24, and LARGE applied twice still gives 24.
    return copy(size = newBase * sizeLevel.scale)
}
