/*
 * Exposes the bundled KaTeX font files as Compose FontResource values, with one accessor per
 * family and style. Each accessor reads a private lazy holder whose initializer is a matching
 * create function. That function builds a FontResource from an id plus a single ResourceItem that
 * points at one .ttf path under the generated resources directory. No accessor depends on another,
 * so they can be called in any order, and repeated calls return the instance already stored in the
 * holder.
 */
package latex.fonts

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

// Each font is built once on first access; the key argument only selects the accessor.
@OptIn(InternalResourceApi::class)
internal object KatexFonts {

    /**
     * Reading .value on the holder runs createAmsRegularFont on the first call and returns the
     * stored FontResource on every later call, so callers comparing results by identity see the
     * same object.
     */
    fun getAmsRegularFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = amsRegularFont.value

    fun getCaligraphicBoldFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = caligraphicBoldFont.value

    fun getCaligraphicRegularFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = caligraphicRegularFont.value

    fun getFrakturBoldFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = frakturBoldFont.value

    fun getFrakturRegularFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = frakturRegularFont.value

    fun getMainBoldFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = mainBoldFont.value

    /**
     * This maps to id font:katex_main_bolditalic and file katex_main_bolditalic.ttf; the resource
     * names join bold and italic with no separator, even though the Kotlin names use BoldItalic.
     */
    fun getMainBoldItalicFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = mainBoldItalicFont.value

    fun getMainItalicFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = mainItalicFont.value

    fun getMainRegularFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = mainRegularFont.value

    fun getMathBoldItalicFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = mathBoldItalicFont.value

    fun getMathItalicFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = mathItalicFont.value

    fun getSansserifBoldFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = sansserifBoldFont.value

    fun getSansserifItalicFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = sansserifItalicFont.value

    fun getSansserifRegularFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = sansserifRegularFont.value

    fun getScriptRegularFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = scriptRegularFont.value

    /**
     * The four size accessors differ only in the digit, and each reads its own holder, so
     * getSize2RegularFont yields font:katex_size2_regular and never shares an instance with size1
     * or size3.
     */
    fun getSize1RegularFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = size1RegularFont.value

    fun getSize2RegularFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = size2RegularFont.value

    fun getSize3RegularFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = size3RegularFont.value

    fun getSize4RegularFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = size4RegularFont.value

    /**
     * To add a font, write a getter like this one plus a lazy holder and a create function below
     * it; the getter must read its own holder rather than a neighbour's.
     */
    fun getTypewriterRegularFont(
        fontKey: FontKeys.FontKey = FontKeys.FontKey,
    ): FontResource = typewriterRegularFont.value

    /**
     * lazy with no mode argument uses Kotlin's synchronized mode, so if two threads call
     * getAmsRegularFont at once, the initializer runs under a lock and both receive the same
     * value.
     */
    private val amsRegularFont = lazy(::createAmsRegularFont)
    /**
     * The resource is built from an id of the form font:<stem> and one ResourceItem whose path
     * ends in font/<stem>.ttf; here the stem is katex_ams_regular, and every create function in
     * this object keeps id and file stem equal.
     */
    private fun createAmsRegularFont(): FontResource = FontResource(
        "font:katex_ams_regular",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_ams_regular.ttf",
                -1,
                -1,
            ),
        ),
    )

    /**
     * These holders are object properties, created when KatexFonts is first touched. They sit
     * below the getters, which works because the getters run only after the object's initializer
     * finishes. A property initializer placed above the holders that called a getter would find
     * the holder field still null.
     */
    private val caligraphicBoldFont = lazy(::createCaligraphicBoldFont)
    /**
     * The empty qualifier set makes this item the only variant, with no locale, theme or density
     * qualifier, so the same file is chosen in every environment.
     */
    private fun createCaligraphicBoldFont(): FontResource = FontResource(
        "font:katex_caligraphic_bold",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_caligraphic_bold.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val caligraphicRegularFont = lazy(::createCaligraphicRegularFont)
    /**
     * The path prefix composeResources/latex.latex_renderer.generated.resources/ is repeated in
     * each create function, so moving the packaged resources means editing all twenty paths.
     */
    private fun createCaligraphicRegularFont(): FontResource = FontResource(
        "font:katex_caligraphic_regular",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_caligraphic_regular.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val frakturBoldFont = lazy(::createFrakturBoldFont)
    private fun createFrakturBoldFont(): FontResource = FontResource(
        "font:katex_fraktur_bold",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_fraktur_bold.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val frakturRegularFont = lazy(::createFrakturRegularFont)
    private fun createFrakturRegularFont(): FontResource = FontResource(
        "font:katex_fraktur_regular",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_fraktur_regular.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val mainBoldFont = lazy(::createMainBoldFont)
    private fun createMainBoldFont(): FontResource = FontResource(
        "font:katex_main_bold",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_main_bold.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val mainBoldItalicFont = lazy(::createMainBoldItalicFont)
    private fun createMainBoldItalicFont(): FontResource = FontResource(
        "font:katex_main_bolditalic",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_main_bolditalic.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val mainItalicFont = lazy(::createMainItalicFont)
    private fun createMainItalicFont(): FontResource = FontResource(
        "font:katex_main_italic",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_main_italic.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val mainRegularFont = lazy(::createMainRegularFont)
    private fun createMainRegularFont(): FontResource = FontResource(
        "font:katex_main_regular",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_main_regular.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val mathBoldItalicFont = lazy(::createMathBoldItalicFont)
    /**
     * As with main bold italic, the id and file use bolditalic, so a name built from the Kotlin
     * spelling as math_bold_italic would not match this resource.
     */
    private fun createMathBoldItalicFont(): FontResource = FontResource(
        "font:katex_math_bolditalic",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_math_bolditalic.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val mathItalicFont = lazy(::createMathItalicFont)
    private fun createMathItalicFont(): FontResource = FontResource(
        "font:katex_math_italic",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_math_italic.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val sansserifBoldFont = lazy(::createSansserifBoldFont)
    /**
     * The family is spelled sansserif in both the id and the path, which matches the Sansserif
     * part of the Kotlin names.
     */
    private fun createSansserifBoldFont(): FontResource = FontResource(
        "font:katex_sansserif_bold",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_sansserif_bold.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val sansserifItalicFont = lazy(::createSansserifItalicFont)
    private fun createSansserifItalicFont(): FontResource = FontResource(
        "font:katex_sansserif_italic",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_sansserif_italic.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val sansserifRegularFont = lazy(::createSansserifRegularFont)
    private fun createSansserifRegularFont(): FontResource = FontResource(
        "font:katex_sansserif_regular",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_sansserif_regular.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val scriptRegularFont = lazy(::createScriptRegularFont)
    private fun createScriptRegularFont(): FontResource = FontResource(
        "font:katex_script_regular",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_script_regular.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val size1RegularFont = lazy(::createSize1RegularFont)
    /**
     * Each size face has its own create function and holder rather than one shared function that
     * takes the digit, so the ids font:katex_size1_regular through font:katex_size4_regular stay
     * literal strings.
     */
    private fun createSize1RegularFont(): FontResource = FontResource(
        "font:katex_size1_regular",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_size1_regular.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val size2RegularFont = lazy(::createSize2RegularFont)
    private fun createSize2RegularFont(): FontResource = FontResource(
        "font:katex_size2_regular",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_size2_regular.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val size3RegularFont = lazy(::createSize3RegularFont)
    private fun createSize3RegularFont(): FontResource = FontResource(
        "font:katex_size3_regular",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_size3_regular.ttf",
                -1,
                -1,
            ),
        ),
    )

    private val size4RegularFont = lazy(::createSize4RegularFont)
    private fun createSize4RegularFont(): FontResource = FontResource(
        "font:katex_size4_regular",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_size4_regular.ttf",
                -1,
                -1,
            ),
        ),
    )

    /**
     * Like the other holders this one is private, so the getter above is the only way code outside
     * the object reaches this FontResource.
     */
    private val typewriterRegularFont = lazy(::createTypewriterRegularFont)
    /**
     * This is the only typewriter face defined here and resolves to katex_typewriter_regular.ttf;
     * no bold or italic typewriter variant has a holder in this object.
     */
    private fun createTypewriterRegularFont(): FontResource = FontResource(
        "font:katex_typewriter_regular",
        setOf(
            ResourceItem(
                emptySet(),
                "composeResources/latex.latex_renderer.generated.resources/font/katex_typewriter_regular.ttf",
                -1,
                -1,
            ),
        ),
    )
}
