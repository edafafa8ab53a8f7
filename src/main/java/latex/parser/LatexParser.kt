/*
 * Turns a LaTeX math string into a TextSpan tree in which each span records its source range.
 * LatexParser.parse drives one Reader whose index i is the only cursor. In Reader, list reads
 * sequences, atom and arg read single items, and command maps a command name through the lookup
 * tables to a span. scripts folds ^ and _ onto the span before them. Reader keeps two pieces of
 * nesting state, the open \left count and whether an optional [..] argument is being read. group
 * saves and clears both, so a braced group ends only at its own }.
 */
package latex.parser

import latex.model.SourceRange
import latex.model.TextSpan
import latex.model.TextSpan.FontCommand.Variant
import latex.model.TextSpan.SizeCommand.Step
import latex.model.TextSpan.StyleCommand.Level

/**
 * Parses a LaTeX math string into spans by recursive descent. It never throws: a missing `}`
 * closes at the end, a stray `}` is skipped and an unknown command becomes [TextSpan.Unknown].
 */
internal class LatexParser {
    /**
     * Text after an unmatched } is still parsed into the root, so "a}b" yields children a and b.
     */
    fun parse(latex: String): TextSpan.Root {
        val reader = Reader(latex)
        val children = mutableListOf<TextSpan>()
        while (true) {
            children += reader.list()
            // Only a stray `}` stops the top-level list before the end.
            if (reader.i >= latex.length) break
            // Steps over the stray } so that the next list call advances instead of returning at
            // once.
            reader.i++
        }
        return TextSpan.Root(children, SourceRange(0, latex.length))
    }
}

/**
 * Pairs consecutive whitespace-separated words as a command name and its replacement.
 */
private fun table(pairs: String): Map<String, String> =
    pairs.trim().split(Regex("\\s+")).chunked(2).associate { (name, value) -> name to value }

/**
 * Keys are command names without the backslash, and several names share a glyph, as le and leq do.
 */
private val symbols = table(
    """
    alpha α beta β gamma γ delta δ epsilon ϵ varepsilon ε zeta ζ eta η theta θ vartheta ϑ iota ι
    kappa κ lambda λ mu μ nu ν xi ξ omicron ο pi π varpi ϖ rho ρ varrho ϱ sigma σ varsigma ς tau τ
    upsilon υ phi ϕ varphi φ chi χ psi ψ omega ω Gamma Γ Delta Δ Theta Θ Lambda Λ Xi Ξ Pi Π
    Sigma Σ Upsilon Υ Phi Φ Psi Ψ Omega Ω
    pm ± mp ∓ times × div ÷ cdot ⋅ ast ∗ star ⋆ circ ∘ bullet ∙ setminus ∖ wedge ∧ vee ∨ land ∧ lor ∨
    oplus ⊕ otimes ⊗ le ≤ leq ≤ ge ≥ geq ≥ ne ≠ neq ≠ approx ≈ equiv ≡ sim ∼ simeq ≃ cong ≅ propto ∝
    ll ≪ gg ≫ in ∈ notin ∉ ni ∋ subset ⊂ supset ⊃ subseteq ⊆ supseteq ⊇ cup ∪ cap ∩ mid ∣ parallel ∥
    perp ⊥ to → rightarrow → leftarrow ← gets ← leftrightarrow ↔ Rightarrow ⇒ Leftarrow ⇐
    Leftrightarrow ⇔ implies ⟹ iff ⟺ mapsto ↦ uparrow ↑ downarrow ↓ infty ∞ partial ∂ nabla ∇
    forall ∀ exists ∃ neg ¬ lnot ¬ emptyset ∅ varnothing ∅ ldots … dots … cdots ⋯ vdots ⋮ ddots ⋱
    prime ′ angle ∠ hbar ℏ ell ℓ Re ℜ Im ℑ aleph ℵ langle ⟨ rangle ⟩ lbrace { rbrace } vert | Vert ‖
    lfloor ⌊ rfloor ⌋ lceil ⌈ rceil ⌉
    """
)
/**
 * These names become BigOperator spans rather than plain Text.
 */
private val bigOperators = table("sum ∑ prod ∏ coprod ∐ int ∫ iint ∬ oint ∮ bigcup ⋃ bigcap ⋂")
/**
 * Widths in ems: \, \: and \; are 3, 4 and 5 eighteenths, so \, is about 0.167 em; the " " key is
 * a backslash followed by a space.
 */
private val spaces = mapOf(
    "," to 3f / 18, ":" to 4f / 18, ";" to 5f / 18, "!" to -3f / 18, " " to 1f / 3, "quad" to 1f, "qquad" to 2f,
)
/**
 * \mathbf maps to BOLD_ROMAN, while \boldsymbol and \bm map to BOLD.
 */
private val fonts = mapOf(
    "mathrm" to Variant.ROMAN, "mathit" to Variant.ITALIC, "mathbf" to Variant.BOLD_ROMAN,
    "boldsymbol" to Variant.BOLD, "bm" to Variant.BOLD, "mathbb" to Variant.BLACKBOARD_BOLD,
    "mathcal" to Variant.CALLIGRAPHIC, "mathscr" to Variant.SCRIPT, "mathfrak" to Variant.FRAKTUR,
    "mathsf" to Variant.SANS_SERIF, "mathtt" to Variant.TYPEWRITER,
)
private val levels = mapOf(
    "displaystyle" to Level.DISPLAY, "textstyle" to Level.TEXT,
    "scriptstyle" to Level.SCRIPT, "scriptscriptstyle" to Level.SCRIPT_SCRIPT,
)
/**
 * Case matters: large, Large and LARGE are three different steps.
 */
private val steps = mapOf(
    "tiny" to Step.TINY, "scriptsize" to Step.SCRIPT_SIZE, "footnotesize" to Step.FOOTNOTE, "small" to Step.SMALL,
    "normalsize" to Step.NORMAL, "large" to Step.LARGE, "Large" to Step.LARGER, "LARGE" to Step.LARGEST,
    "huge" to Step.HUGE, "Huge" to Step.HUGER,
)
/** Function names, set upright. */
private val functions = setOf("sin", "cos", "tan", "cot", "sec", "csc", "log", "ln", "exp", "lim", "max", "min", "det")

/**
 * A cursor over the source; every read method advances i past what it consumed.
 */
private class Reader(val s: String) {
    // Public so that parse can step over a stray }.
    var i = 0
    // Counts the \left groups open at the current brace level; while it is positive, list stops at
    // \right.
    private var leftDepth = 0
    /** True while reading the optional argument of `\sqrt`, which `]` ends. */
    private var inBracket = false

    // Ends at the cursor, so call it only after the span's text has been consumed.
    private fun range(start: Int) = SourceRange(start, i)

    private fun skipSpaces() {
        while (i < s.length && s[i].isWhitespace()) i++
    }

    /** Reads spans up to the end, a `}`, a `]` of an optional argument or a `\right` of an open `\left`. */
    fun list(): MutableList<TextSpan> {
        val out = mutableListOf<TextSpan>()
        while (true) {
            skipSpaces()
            // The closing character is not consumed; the caller decides whether to step over it.
            if (i >= s.length || s[i] == '}' || (inBracket && s[i] == ']')) return out
            if (leftDepth > 0 && s.startsWith("\\right", i)) return out
            val start = i
            // A ^ or _ takes the last span off the list as its base; with none, as in "^2" alone,
            // an empty group at the cursor is the base.
            when (s[i]) {
                '^', '_' -> out += scripts(out.removeLastOrNull() ?: TextSpan.Group(emptyList(), range(i)), start)
                '\\' -> {
                    // Steps past the backslash; commandName then reads a run of letters or one
                    // other character.
                    i++
                    val name = commandName()
                    // Style, size and \color commands take the rest of the current group.
                    levels[name]?.let { out += TextSpan.StyleCommand(it, list(), range(start)); return out }
                    steps[name]?.let { out += TextSpan.SizeCommand(it, list(), range(start)); return out }
                    // The \color name is read verbatim, and everything to the end of the enclosing
                    // group is coloured.
                    if (name == "color") {
                        val color = raw()
                        out += TextSpan.ColorCommand(color, list(), range(start))
                        return out
                    }
                    // Every other command, unknown ones included, adds one span.
                    command(name, start)?.let { out += it }
                }
                else -> out += atom()
            }
        }
    }

    /** A letter, a run of digits, a group or one other character. */
    private fun atom(): TextSpan {
        val start = i
        val c = s[i]
        return when {
            c == '{' -> group()
            // A run of digits is one Text span ("123"), but each letter is its own span.
            c.isDigit() -> {
                while (i < s.length && s[i].isDigit()) i++
                TextSpan.Text(s.substring(start, i), range(start))
            }
            else -> {
                // Advances by a whole code point, so a surrogate pair stays one Text.
                i += Character.charCount(s.codePointAt(i))
                // A hyphen is shown as the minus sign U+2212.
                TextSpan.Text(if (c == '-') "−" else s.substring(start, i), range(start))
            }
        }
    }

    private fun group(): TextSpan.Group {
        // start is the position of the {, and i moves past it.
        val start = i++
        val outerBracket = inBracket
        val outerDepth = leftDepth
        // Clearing the outer state keeps a ] or \right inside braces from ending the group early,
        // as in \sqrt[{a]b}]{x}.
        inBracket = false
        leftDepth = 0
        val children = list()
        inBracket = outerBracket
        leftDepth = outerDepth
        // The } is consumed only if present; at the end of input the group closes silently.
        if (i < s.length && s[i] == '}') i++
        return TextSpan.Group(children, range(start))
    }

    /** One argument: a group or a single token. An argument missing at the end is empty. */
    private fun arg(): TextSpan {
        skipSpaces()
        // A } is left unconsumed and gives an empty argument, so \frac{a}} has an empty
        // denominator.
        if (i >= s.length || s[i] == '}') return TextSpan.Group(emptyList(), range(i))
        // A digit argument is one digit, as in `\frac12`.
        if (s[i].isDigit()) return TextSpan.Text(s[i++].toString(), range(i - 1))
        // Any other character, { included, goes through atom, so a letter argument is a single
        // letter, as in \frac ab.
        if (s[i] != '\\') return atom()
        // A command argument such as \frac\alpha\beta is parsed as one whole command span.
        val start = i++
        return command(commandName(), start) ?: TextSpan.Group(emptyList(), range(start))
    }

    /** The text of a braced argument as it stands, as `\color` and `\href` take it. */
    private fun raw(): String {
        skipSpaces()
        // Without an opening brace nothing is consumed and the text is empty.
        if (i >= s.length || s[i] != '{') return ""
        val start = ++i
        var depth = 0
        // depth tracks nested braces, so {a{b}c} gives a{b}c; the scan stops at the } that closes
        // the argument.
        while (i < s.length && (depth > 0 || s[i] != '}')) {
            if (s[i] == '{') depth++ else if (s[i] == '}') depth--
            i++
        }
        val text = s.substring(start, i)
        // At the end of input there is no } to consume, and the text runs to the end.
        if (i < s.length) i++
        return text
    }

    private fun commandName(): String {
        val start = i
        // A backslash at the very end gives an empty name, which command turns into an Unknown
        // span.
        if (i >= s.length) return ""
        // A letter name is the longest run of letters, so \alpha2 reads alpha; otherwise the name
        // is the single next character, such as , or {.
        if (s[i].isLetter()) while (i < s.length && s[i].isLetter()) i++ else i++
        return s.substring(start, i)
    }

    private fun command(name: String, start: Int): TextSpan? {
        symbols[name]?.let { return TextSpan.Text(it, range(start)) }
        bigOperators[name]?.let { return TextSpan.BigOperator(it, range(start)) }
        spaces[name]?.let { return TextSpan.Space(it, range(start)) }
        // Escaped specials such as \{ and \% render as the character itself.
        if (name.length == 1 && name in "{}%\$&#_|") return TextSpan.Text(name, range(start))
        // The function name becomes one roman Text span, so sin is upright and not three italic
        // letters.
        if (name in functions) {
            return TextSpan.FontCommand(Variant.ROMAN, listOf(TextSpan.Text(name, range(start))), range(start))
        }
        // textStart skips the opening brace, so the inner range starts at the first character of
        // the text.
        if (name == "text") {
            skipSpaces()
            val textStart = minOf(i + 1, s.length)
            val text = raw()
            val textSpan = TextSpan.Text(text, SourceRange(textStart, textStart + text.length))
            return TextSpan.FontCommand(Variant.ROMAN, listOf(textSpan), range(start))
        }
        // A font command wraps one argument, so \mathbb R and \mathbb{R} both apply.
        fonts[name]?.let { return TextSpan.FontCommand(it, listOf(arg()), range(start)) }
        return when (name) {
            "frac" -> {
                // Each argument can be a group, a letter or one digit, so \frac12 is one half.
                val numerator = arg()
                TextSpan.Fraction(numerator, arg(), range(start))
            }
            "sqrt" -> {
                skipSpaces()
                // An index is read only from a [ directly after \sqrt, so \sqrt[3]{x} gives index
                // 3 and radicand x.
                val index = if (i < s.length && s[i] == '[') optional() else null
                TextSpan.Radical(arg(), index, range(start))
            }
            "left" -> {
                val left = delimiter()
                // While raised, the inner list stops at \right; it is lowered again before the
                // right delimiter is read.
                leftDepth++
                val children = list()
                // Without a \right before the end of input or a closing }, the right delimiter is
                // empty.
                leftDepth--
                val right = if (s.startsWith("\\right", i)) { i += 6; delimiter() } else ""
                TextSpan.Delimited(left, right, children, range(start))
            }
            "textcolor" -> {
                // The colour name is stored as written, such as red or #FF8000, and colours only
                // the next argument.
                val color = raw()
                TextSpan.ColorCommand(color, listOf(arg()), range(start))
            }
            "href" -> {
                // The url is taken verbatim, nested braces included, and the following argument is
                // the link's body.
                val url = raw()
                TextSpan.Link(url, listOf(arg()), range(start))
            }
            else -> TextSpan.Unknown(name, range(start))
        }
    }

    private fun optional(): TextSpan.Group {
        val start = i++
        val outer = inBracket
        // While this is set, list ends at ], so \sqrt[n]{x} reads n as the index.
        inBracket = true
        val children = list()
        inBracket = outer
        // The ] is consumed only if present.
        if (i < s.length && s[i] == ']') i++
        return TextSpan.Group(children, range(start))
    }

    /** A delimiter after `\left` or `\right`: a character or a command; `.` is none. */
    private fun delimiter(): String {
        skipSpaces()
        if (i >= s.length) return ""
        // A plain character is its own delimiter, so \left( gives (.
        if (s[i] != '\\') return s[i++].toString().takeIf { it != "." } ?: ""
        i++
        val name = commandName()
        // A command delimiter maps through symbols (\langle gives ⟨); an unknown one-character
        // name such as \| stands for itself, and any other unknown name gives none.
        return symbols[name] ?: if (name.length == 1) name else ""
    }

    /** `^` or `_` on the atom before; a script of the other kind already on it joins this one. */
    private fun scripts(previous: TextSpan, start: Int): TextSpan.Scripts {
        val isSup = s[i++] == '^'
        // The previous Scripts is reused only if this kind's slot is empty, so x_i^2 merges into
        // one span, while in x^2^3 the first Scripts becomes the base of the second.
        val earlier = (previous as? TextSpan.Scripts)?.takeIf { (if (isSup) it.sup else it.sub) == null }
        val base = earlier?.base ?: previous
        val script = arg()
        val sup = if (isSup) script else earlier?.sup
        val sub = if (isSup) earlier?.sub else script
        // The range starts at the base's start, so a merged x_i^2 spans from x to the end of 2; a
        // base with no range starts at the ^ or _.
        return TextSpan.Scripts(base, sup, sub, SourceRange(base.sourceRange?.start ?: start, i))
    }
}
