/*
 * Renders a Latex formula string as a Compose Canvas. The public composable resolves colours and
 * fonts into a style, parses the string on a background dispatcher and hands the parsed spans to a
 * private composable. That composable builds a paragraph layout, sizes the Canvas to it and draws
 * it. When a click callback is present, the layout also records tap regions in a hit registry, and
 * taps are mapped back to spans.
 */
package latex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import latex.accessibility.LatexTitle
import latex.font.TypefaceResolver
import latex.layout.HitRegistry
import latex.layout.LayoutCache
import latex.layout.ParagraphLayout
import latex.model.TextSpan
import latex.parser.LatexParser
import latex.ui2.MathTextStyle
import latex.ui2.StyleSource
import latex.ui2.SpanStyle
import latex.ui2.createStyle
import latex.ui2.defaultLatexFontFamilies
import latex.ui2.resolveColors

/**
 * Draws Latex into current scope.
 *
 * @param latex The Latex formula string.
 * @param modifier A [Modifier] for Latex, applied to the internal Canvas layout.
 * @param config configuration for Latex.
 * @param isDarkTheme Whether colors are resolved for a dark theme.
 */
@Composable
fun Latex(
    latex: String,
    modifier: Modifier = Modifier,
    config: StyleSource = StyleSource(),
    isDarkTheme: Boolean = isSystemInDarkTheme(),
) {
    // Colours are resolved again on every recomposition; only the typeface resolver and the style
    // below are remembered.
    val colors = resolveColors(config, isDarkTheme)
    val fontLoader = defaultLatexFontFamilies()
    val typefaceLoader = remember(fontLoader) { TypefaceResolver.create(fontLoader) }
    // The style is rebuilt whenever the config, theme, font families or typeface resolver change.
    val style = remember(config, isDarkTheme, fontLoader, typefaceLoader) {
        createStyle(config, isDarkTheme, fontLoader, typefaceLoader)
    }
    val parser = remember { LatexParser() }
    // Until the first parse finishes, an empty root is shown, so the first frame draws an empty
    // document.
    var content by remember { mutableStateOf(TextSpan.Root(emptyList())) }
    var currentLatex by remember { mutableStateOf("") }
    LaunchedEffect(latex) {
        // On first composition currentLatex is empty, so an empty input skips parsing and the
        // empty root stays in place.
        if (latex == currentLatex) { return@LaunchedEffect }
        currentLatex = latex
        // Parsing runs off the composition thread; the result replaces the shown document.
        content = withContext(Dispatchers.Default) { parser.parse(latex) }
    }
    // The accessibility title is built only when enabled and is rebuilt only when the parsed
    // content changes.
    val title = if (config.isAccessibilityEnabled()) {
        remember(content) { LatexTitle.of(content) }
    } else {
        null
    }
    LatexDocument(
        modifier = modifier,
        children = content.children,
        context = style,
        highlightRanges = config.highlight.ranges,
        backgroundColor = colors.background,
        contentDescription = title,
        onNodeClick = config.onNodeClick,
        onHyperlinkClick = config.onHyperlinkClick,
        enableLayoutCache = config.isCacheEnabled(),
        latex = latex
    )
}

/**
 * Lays out the parsed spans, sizes and draws the Canvas, and turns taps into node or hyperlink
 * callbacks.
 */
@Composable
private fun LatexDocument(
    modifier: Modifier = Modifier,
    children: List<TextSpan>,
    context: MathTextStyle,
    highlightRanges: List<SpanStyle> = listOf(),
    backgroundColor: Color = Color.Unspecified,
    contentDescription: String? = null,
    onNodeClick: ((start: Int, end: Int, latex: String) -> Unit)? = null,
    onHyperlinkClick: ((url: String) -> Unit)? = null,
    enableLayoutCache: Boolean = false,
    latex: String = "",
) {
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // A registry exists only when some callback can use it; a new callback gives a new registry,
    // which is also a layout key.
    val hitRegistry = remember(onNodeClick, onHyperlinkClick) {
        if (onNodeClick == null && onHyperlinkClick == null) null else HitRegistry()
    }
    val layoutCache = remember(enableLayoutCache) {
        if (enableLayoutCache) LayoutCache() else null
    }
    val layout = remember(children, context, density, highlightRanges, hitRegistry) {
        // The registry is cleared before each rebuild so lookups only match regions recorded by
        // the new layout; a new registry also rebuilds the layout, which fills it.
        hitRegistry?.clear()
        ParagraphLayout.instance(children, context, scrollState, density, highlightRanges, hitRegistry, layoutCache)
    }
    // Layout sizes are in pixels and are converted to dp at the current density, so 300 px at
    // density 2 becomes 150 dp.
    val widthDp = with(density) { layout.width.toDp() }
    val heightDp = with(density) { layout.height.toDp() }
    var thisModifier = if (contentDescription != null) {
        modifier.semantics {
            this.contentDescription = contentDescription
        }
    } else {
        modifier
    }
    // The size comes after the caller's modifier in the chain.
    thisModifier = thisModifier then Modifier.size(widthDp, heightDp)
    // Checking hitRegistry for null lets the gesture lambda use it without null handling.
    val clickModifier = if ((onNodeClick != null || onHyperlinkClick != null) && hitRegistry != null) {
        // onNodeClick is not a key here, but changing it yields a new registry, which restarts
        // detection.
        Modifier.pointerInput(hitRegistry, latex, onHyperlinkClick) {
            detectTapGestures { offset ->
                // Tap positions are shifted into the layout's own coordinates before the lookup.
                val result = hitRegistry.find(offset.x - layout.insetX, offset.y - layout.insetY)
                if (result != null) {
                    // A link tap with both callbacks set fires the hyperlink callback first, then
                    // the node callback.
                    if (onHyperlinkClick != null && result.span is TextSpan.Link) {
                        onHyperlinkClick(result.span.url)
                    }
                    if (onNodeClick != null) {
                        val range = result.span.sourceRange
                        // Spans without a source range produce no node callback.
                        if (range != null) {
                            onNodeClick(range.start, range.end, latex)
                        }
                    }
                }
            }
        }
    } else {
        Modifier
    }
    Canvas(
        modifier = thisModifier then clickModifier
    ) {
        // All drawing, background included, is delegated to the layout.
        ParagraphLayout.draw(this, layout, backgroundColor)
    }
}
