/*
 * Opens a desktop window that renders one LaTeX formula, taken from the first argument or a
 * default quadratic formula with a link, and prints each tapped span's source range and each
 * tapped link's url.
 */
package example

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import latex.ui.Latex
import latex.ui2.SpanStyle
import latex.ui2.StyleSource

/** Shows the formula given as the first argument, printing the spans and links that are tapped. */
fun main(args: Array<String>) {
    val formula = args.firstOrNull() ?: "x = \\frac{-b \\pm \\sqrt{b^2 - 4ac}}{2a} + \\href{https://example.com}{link}"
    // The highlight covers source offsets 0 to 1, the first character of the formula.
    val config = StyleSource(
        highlight = StyleSource.Highlight(listOf(SpanStyle(0, 1, Color(0x5500A0FF), borderColor = Color.Blue))),
        onNodeClick = { start, end, _ -> println("node $start $end") },
        onHyperlinkClick = { url -> println("link $url") },
    )
    application {
        Window(onCloseRequest = ::exitApplication, title = "Latex") {
            Latex(formula, config = config, isDarkTheme = false)
        }
    }
}
