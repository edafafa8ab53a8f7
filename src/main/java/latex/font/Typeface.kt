package latex.font

import androidx.compose.ui.text.font.FontFamily
import latex.ui2.BoxBounds
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Typeface as SkiaTypeface

/** The loaded fonts, each with the family it belongs to, in the order they are asked. */
internal class Typeface(private val faces: List<Pair<FontFamily, SkiaTypeface>>) {
    /** The family of the first font that has a glyph for [codePoint], or null when none has. */
    fun familyFor(codePoint: Int): FontFamily? =
        faces.firstOrNull { (_, face) -> face.getUTF32Glyph(codePoint).toInt() != 0 }?.first
}

internal object TypefaceResolver {
    /** Reads the font bytes loaded into [bounds]: main, math, AMS and size 1 to 4; fonts not loaded yet are left out. */
    fun create(bounds: BoxBounds): Typeface = Typeface(
        listOf(
            bounds.main to bounds.mainRegular, bounds.math to bounds.mathItalic, bounds.ams to bounds.amsRegular,
            bounds.size1 to bounds.size1Regular, bounds.size2 to bounds.size2Regular,
            bounds.size3 to bounds.size3Regular, bounds.size4 to bounds.size4Regular,
        ).mapNotNull { (family, bytes) ->
            bytes?.let { FontMgr.default.makeFromData(Data.makeFromBytes(it)) }?.let { family to it }
        }
    )
}
