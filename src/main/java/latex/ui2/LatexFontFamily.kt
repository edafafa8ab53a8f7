package latex.ui2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import latex.fonts.KatexFonts
import logging.Logger
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.getFontResourceBytes
import org.jetbrains.compose.resources.getSystemResourceEnvironment

/**
 * Cached font families.
 * - Initially built from the font resources, which Compose loads lazily.
 * - The TTF bytes of some fonts are then loaded asynchronously and stored in the cached families.
 */
private val fontCache = mutableStateOf<BoxBounds?>(null)

/** True once loading of the font bytes has been attempted, whether it succeeded or not. */
@Volatile
private var fontsLoaded = false

private fun getFamily(): BoxBounds? = fontCache.value

/**
 * Readers are notified only when a new value is assigned, which is why the loaded bytes go into a
 * copy rather than the existing families.
 */
private fun setFamily(family: BoxBounds) {
    fontCache.value = family
}

/**
 * Creates (or returns cached) [BoxBounds] pre-loaded with KaTeX fonts for bundled TTF fonts.
 */
@Composable
fun defaultLatexFontFamilies(): BoxBounds {
    // Reading the state during composition makes each caller recompose when the byte-loaded copy
    // replaces it, so later calls return the families that carry the bytes.
    val cached = getFamily()
    if (cached != null) {
        // Each call site starts its own load while no attempt has finished; loadFontFiles returns
        // at once after the first attempt sets the flag.
        if (!fontsLoaded) {
            LaunchedEffect(Unit) {
                loadFontFiles()
            }
        }
        return cached
    }
    // First creation: using the font resources through the KaTeXFonts Font interface
    val families = BoxBounds(
        main = FontFamily(
            Font(KatexFonts.getMainRegularFont(), weight = FontWeight.Normal, style = FontStyle.Normal),
            Font(KatexFonts.getMainBoldFont(), weight = FontWeight.Bold, style = FontStyle.Normal),
            Font(KatexFonts.getMainItalicFont(), weight = FontWeight.Normal, style = FontStyle.Italic),
            Font(KatexFonts.getMainBoldItalicFont(), weight = FontWeight.Bold, style = FontStyle.Italic),
        ),
        math = FontFamily(
            Font(KatexFonts.getMathItalicFont(), weight = FontWeight.Normal, style = FontStyle.Italic),
            Font(KatexFonts.getMathBoldItalicFont(), weight = FontWeight.Bold, style = FontStyle.Italic),
        ),
        ams = FontFamily(
            Font(KatexFonts.getAmsRegularFont()),
        ),
        sansSerif = FontFamily(
            Font(KatexFonts.getSansserifRegularFont(), weight = FontWeight.Normal, style = FontStyle.Normal),
            Font(KatexFonts.getSansserifBoldFont(), weight = FontWeight.Bold, style = FontStyle.Normal),
            Font(KatexFonts.getSansserifItalicFont(), weight = FontWeight.Normal, style = FontStyle.Italic),
        ),
        typewriter = FontFamily(
            Font(KatexFonts.getTypewriterRegularFont()),
        ),
        caligraphic = FontFamily(
            Font(KatexFonts.getCaligraphicRegularFont(), weight = FontWeight.Normal, style = FontStyle.Normal),
            Font(KatexFonts.getCaligraphicBoldFont(), weight = FontWeight.Bold, style = FontStyle.Normal),
        ),
        fraktur = FontFamily(
            Font(KatexFonts.getFrakturRegularFont(), weight = FontWeight.Normal, style = FontStyle.Normal),
            Font(KatexFonts.getFrakturBoldFont(), weight = FontWeight.Bold, style = FontStyle.Normal),
        ),
        script = FontFamily(
            Font(KatexFonts.getScriptRegularFont()),
        ),
        size1 = FontFamily(
            Font(KatexFonts.getSize1RegularFont()),
        ),
        size2 = FontFamily(
            Font(KatexFonts.getSize2RegularFont()),
        ),
        size3 = FontFamily(
            Font(KatexFonts.getSize3RegularFont()),
        ),
        size4 = FontFamily(
            Font(KatexFonts.getSize4RegularFont()),
        ),
    )
    // The cache must be set before the effect runs, because loadFontFiles copies it and returns
    // without loading while it is still null.
    setFamily(families)
    LaunchedEffect(Unit) {
        loadFontFiles()
    }
    return families
}

/**
 * Loads the font bytes of the main regular, math italic, AMS and size fonts
 * and stores them in a copy of the cached families.
 */
private suspend fun loadFontFiles() {
    if (fontsLoaded) return
    // With no cached families the flag stays false, so a later composition tries again.
    val family = getFamily() ?: return
    // All seven reads must succeed before anything is stored, so a single failure leaves the cache
    // with none of the bytes.
    try {
        val environment = getSystemResourceEnvironment()
        val mainRegular = getFontResourceBytes(environment, KatexFonts.getMainRegularFont())
        val mathItalic = getFontResourceBytes(environment, KatexFonts.getMathItalicFont())
        val amsRegular = getFontResourceBytes(environment, KatexFonts.getAmsRegularFont())
        val size1Regular = getFontResourceBytes(environment, KatexFonts.getSize1RegularFont())
        val size2Regular = getFontResourceBytes(environment, KatexFonts.getSize2RegularFont())
        val size3Regular = getFontResourceBytes(environment, KatexFonts.getSize3RegularFont())
        val size4Regular = getFontResourceBytes(environment, KatexFonts.getSize4RegularFont())

        // Store the loaded bytes in the cached families
        setFamily(family.copy(
            mainRegular = mainRegular,
            mathItalic = mathItalic,
            amsRegular = amsRegular,
            size1Regular = size1Regular,
            size2Regular = size2Regular,
            size3Regular = size3Regular,
            size4Regular = size4Regular
        ))
        // Set after the copy is stored; from here on, compositions no longer launch a load.
        fontsLoaded = true
    } catch (e: Exception) {
        Logger.error("LatexFontFamily", "KaTeX TTF 字体字节加载失败", e)
        // The cache keeps the families built from resources, which carry no font bytes.
        fontsLoaded = true  // 即使失败，也不再重复尝试
    }
}
