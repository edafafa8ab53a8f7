/*
 * Builds a padded paragraph layout from text spans and paints it later. build collects fonts from
 * the spans, lays out the paragraph with a style carrying a font resolver for them, adds insets
 * derived from the font size and, when span styles are given, computes decoration rectangles. draw
 * consumes the resulting ParagraphLayout, shifting decorations and text by the stored insets so
 * they share one origin.
 */
package ui.text.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Constraints
import fonts.FontRegistry
import latex.ui2.MathTextStyle
import latex.ui2.SpanStyle
import latex.layout.ParagraphLayout
import latex.model.TextSpan
import latex.ui2.MeasureOptions

/**
 * Lays out text spans into a padded paragraph and draws it together with its span decorations.
 */
internal object ParagraphPainter {
    fun build(
        spans: List<TextSpan>,
        style: MathTextStyle,
        constraints: Constraints,
        density: Density,
        spanStyles: List<SpanStyle> = emptyList(),
        layoutOptions: LayoutOptions? = null,
        measureOptions: MeasureOptions? = null
    ): ParagraphLayout {
        FontRegistry.ensureLoaded()
        val fontMap = SpanMapper.collectFonts(spans)
        // The copy swaps in only the font resolver, so layout and decorations see the span fonts
        // while size and other settings stay as given.
        val resolvedStyle = style.copy(fontResolver = FontResolver(fontMap))
        val paragraph = ParagraphFactory.layout(
            spans,
            resolvedStyle,
            constraints,
            density,
            layoutOptions,
            measureOptions
        )
        val fontSizePx = with(density) { style.size.toPx() }
        // Insets scale with font size: at 20px the paragraph gets 3px on the left and right and
        // 2px on the top and bottom, so width grows by 6 and height by 4.
        val horizontalInsets = fontSizePx * 0.15f
        val verticalInsets = fontSizePx * 0.1f
        val width = paragraph.width + horizontalInsets * 2f
        val height = paragraph.height + verticalInsets * 2f
        // With no span styles the decoration pass is skipped entirely and the layout carries an
        // empty list.
        val decorations = if (spanStyles.isEmpty()) {
            emptyList()
        } else {
            DecorationBuilder.build(
                spans,
                spanStyles,
                resolvedStyle,
                constraints,
                density,
                paragraph,
                measureOptions
            )
        }
        return ParagraphLayout(
            paragraph = paragraph,
            insetX = horizontalInsets,
            insetY = verticalInsets,
            width = width,
            height = height,
            decorations = decorations
        )
    }

    fun draw(
        drawScope: DrawScope,
        layout: ParagraphLayout,
        color: Color
    ) {
        // Decorations and text are both offset by the insets, keeping highlight bounds aligned
        // with the glyphs they cover.
        val originX = layout.insetX
        val originY = layout.insetY
        // Background is only filled for a visible color
        if (color != Color.Unspecified && color != Color.Transparent) {
            // Without topLeft or size the rectangle fills the whole draw scope, not just the
            // paragraph bounds.
            drawScope.drawRect(color = color)
        }
        for ((bounds, style) in layout.decorations) {
            // Each decoration's fill is painted before its optional border, and all decorations
            // are painted before the text so glyphs stay on top.
            drawScope.drawRect(
                color = style.color,
                topLeft = Offset(originX + bounds.left, originY + bounds.top),
                size = Size(bounds.width, bounds.height)
            )
            val borderColor = style.borderColor
            // A null border colour means fill only, with no outline.
            if (borderColor != null) {
                drawScope.drawRect(
                    color = borderColor,
                    topLeft = Offset(originX + bounds.left, originY + bounds.top),
                    size = Size(bounds.width, bounds.height),
                    style = Stroke(width = 1f)
                )
            }
        }
        // The text renders last at the inset origin.
        layout.paragraph.render(drawScope, originX, originY)
    }
}
