/*
 * Checks the tree that LatexParser builds from source strings, including the source range each
 * span records. It covers how scripts attach to the atom before them, the arguments taken by
 * fractions, roots and delimiters, how far commands reach, and how malformed input is recovered
 * from without an exception.
 */
package latex.parser

import kotlin.test.Test
import kotlin.test.assertEquals
import latex.model.SourceRange
import latex.model.TextSpan
import latex.model.TextSpan.FontCommand.Variant
import latex.model.TextSpan.SizeCommand.Step
import latex.model.TextSpan.StyleCommand.Level

class LatexParserTest {
    private fun parse(latex: String) = LatexParser().parse(latex).children
    /**
     * A text span whose range is one character long unless end is given.
     */
    private fun text(text: String, start: Int, end: Int = start + 1) = TextSpan.Text(text, SourceRange(start, end))

    @Test
    fun scriptsJoinOnTheAtomBefore() {
        assertEquals(
            listOf(TextSpan.Scripts(text("x", 0), text("2", 4), text("i", 2), SourceRange(0, 5))),
            parse("x_i^2"),
        )
        // A script with nothing before it gets an empty group at 0 to 0 as its base.
        assertEquals(TextSpan.Group(emptyList(), SourceRange(0, 0)), (parse("^2").single() as TextSpan.Scripts).base)
        // Digits join into one span, spaces are dropped, and - becomes the minus sign.
        assertEquals(listOf(text("12", 0, 2), text("a", 3), text("−", 5)), parse("12 a -"))
    }

    @Test
    fun fractionsRootsAndDelimiters() {
        // Without braces, \frac takes single characters: 1 at 5 and 2 at 6.
        assertEquals(listOf(TextSpan.Fraction(text("1", 5), text("2", 6), SourceRange(0, 7))), parse("\\frac12"))
        val root = parse("\\sqrt[n]{x}").single() as TextSpan.Radical
        assertEquals(listOf(text("n", 6)), (root.index as TextSpan.Group).children)
        val delimited = parse("\\left\\{ x \\right.").single() as TextSpan.Delimited
        // A dot after \right gives an empty delimiter string.
        assertEquals(Triple("{", "", listOf(text("x", 8))), Triple(delimited.left, delimited.right, delimited.children))
        assertEquals(
            listOf(text("α", 0, 6), TextSpan.BigOperator("∑", SourceRange(6, 10)), TextSpan.Space(3f / 18, SourceRange(10, 12))),
            parse("\\alpha\\sum\\,"),
        )
    }

    @Test
    fun commandsTakeTheirArgumentOrTheRestOfTheGroup() {
        val (group, after) = parse("{a \\large b} c")
        // \large reaches to the end of its group: its range, 3 to 11, stops before the closing
        // brace, and c at 13 stays outside.
        assertEquals(TextSpan.SizeCommand(Step.LARGE, listOf(text("b", 10)), SourceRange(3, 11)), (group as TextSpan.Group).children[1])
        assertEquals(text("c", 13), after)
        assertEquals(listOf(Level.SCRIPT), parse("\\scriptstyle x y").map { (it as TextSpan.StyleCommand).level })
        // \color takes everything after it, while \textcolor takes only its braced argument, so y
        // at 19 stays outside.
        assertEquals(2, (parse("\\color{red} x y").single() as TextSpan.ColorCommand).children.size)
        val (colored, y) = parse("\\textcolor{red}{x} y")
        assertEquals("red", (colored as TextSpan.ColorCommand).name)
        assertEquals(text("y", 19), y)
        assertEquals("u", (parse("\\href{u}{x}").single() as TextSpan.Link).url)
        assertEquals(
            TextSpan.FontCommand(Variant.ROMAN, listOf(text("a b", 6, 9)), SourceRange(0, 10)),
            parse("\\text{a b}").single(),
        )
        assertEquals(
            listOf(Variant.BLACKBOARD_BOLD, Variant.BOLD, Variant.FRAKTUR),
            parse("\\mathbb R \\boldsymbol{x} \\mathfrak g").map { (it as TextSpan.FontCommand).variant },
        )
    }

    @Test
    fun malformedInputNeverThrows() {
        val fraction = parse("\\frac{a}{b").single() as TextSpan.Fraction
        // An unclosed group runs to the end of the input.
        assertEquals(listOf(text("b", 9)), (fraction.denominator as TextSpan.Group).children)
        // A stray closing brace is dropped.
        assertEquals(listOf(text("a", 0), text("b", 2)), parse("a}b"))
        assertEquals(listOf(TextSpan.Unknown("foo", SourceRange(0, 4)), text("x", 5)), parse("\\foo x"))
        // \frac with no arguments gets two empty groups at the end position, 5.
        assertEquals(listOf(TextSpan.Fraction(TextSpan.Group(emptyList(), SourceRange(5, 5)),
            TextSpan.Group(emptyList(), SourceRange(5, 5)), SourceRange(0, 5))), parse("\\frac"))
    }
}
