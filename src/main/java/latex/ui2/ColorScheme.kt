package latex.ui2

import androidx.compose.ui.graphics.Color

/**
 * Color scheme configuration, supporting fixed and adaptive color schemes.
 *
 * @see ColorSet
 */
sealed interface ColorScheme {
    /**
     * Fixed color scheme, same color is used for both light and dark themes.
     */
    data class Fixed(
        /** Fixed color set */
        val colors: ColorSet
    ) : ColorScheme

    /**
     * Adaptive color scheme, different colors are used for light and dark themes.
     */
    data class Adaptive(
        /** Color set for light mode */
        val light: ColorSet,

        /** Color set for dark mode */
        val dark: ColorSet
    ) : ColorScheme

    /**
     * The default light and dark sets differ only in content color and share the same background.
     * Calling adaptive() with no arguments pairs them. fixedPair does not choose by theme: its
     * light argument becomes the content color and dark the background, and, as with fixed, that
     * one set is used unchanged in both themes.
     */
    companion object {
        // Default color sets
        /**
         * Default light theme color set
         */
        val defaultLight: ColorSet = ColorSet(
            content = Color.Black,
            background = Color.Transparent
        )

        /**
         * Default dark theme color set
         */
        val defaultDark: ColorSet = ColorSet(
            content = Color.White,
            background = Color.Transparent
        )

        /**
         * Create an adaptive color scheme
         * @param lightColors Color set for light mode
         * @param darkColors Color set for dark mode
         * @return Adaptive color scheme instance
         */
        fun adaptive(
            lightColors: ColorSet = defaultLight,
            darkColors: ColorSet = defaultDark
        ): ColorScheme = Adaptive(lightColors, darkColors)

        /**
         * Create a fixed color scheme
         * @param content Content color
         * @param background Background color
         * @return Fixed color scheme instance
         */
        fun fixed(content: Color, background: Color): ColorScheme =
            Fixed(
                ColorSet(
                    content = content,
                    background = background
                )
            )

        /**
         * Creates a fixed color scheme whose content color is [light] and whose background color is [dark].
         */
        fun fixedPair(
            light: Color,
            dark: Color
        ): ColorScheme =
            Fixed(ColorSet(content = light, background = dark))
    }
}
