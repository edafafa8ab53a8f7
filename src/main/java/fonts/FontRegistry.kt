package fonts

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.createFontFamilyResolver

/** Holds the one font family resolver that every layout measures text with. */
internal object FontRegistry {
    val resolver: FontFamily.Resolver by lazy { createFontFamilyResolver() }

    /** Creates the resolver on the first call. */
    fun ensureLoaded() {
        resolver
    }
}
