/*
 * Turns a parsed span tree into words for a screen reader: fractions, scripts and radicals become
 * phrases, and any other container reads its children joined by spaces.
 */
package latex.accessibility

import latex.model.TextSpan
import latex.model.childSpans

/** The formula read as words, for the accessibility title. */
internal object LatexTitle {
    /**
     * Joins leave double spaces where a Space span gave an empty string, so runs of whitespace
     * collapse to one.
     */
    fun of(root: TextSpan.Root): String = words(root).trim().replace(Regex("\\s+"), " ")

    /**
     * The superscript is read before the subscript, so x_i^2 reads "x superscript 2 subscript i".
     */
    private fun words(span: TextSpan): String = when (span) {
        is TextSpan.Text -> span.text
        is TextSpan.Unknown -> span.name
        is TextSpan.BigOperator -> span.symbol
        is TextSpan.Space -> ""
        is TextSpan.Fraction -> "${words(span.numerator)} over ${words(span.denominator)}"
        is TextSpan.Scripts -> words(span.base) +
            (span.sup?.let { " superscript ${words(it)}" } ?: "") + (span.sub?.let { " subscript ${words(it)}" } ?: "")
        is TextSpan.Radical ->
            span.index?.let { "root ${words(it)} of ${words(span.radicand)}" } ?: "square root of ${words(span.radicand)}"
        is TextSpan.Delimited -> "${span.left} ${span.children.joinToString(" ") { words(it) }} ${span.right}"
        else -> span.childSpans().joinToString(" ") { words(it) }
    }
}
