package latex

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import latex.ui.Latex
import latex.ui2.StyleSource
import org.jetbrains.skia.Bitmap

/** A formula drawn headless: its canvas size and the pixels of the settled frame. */
internal class Drawn(val scene: ImageComposeScene, val bitmap: Bitmap, val size: IntSize) {
    /** How many pixels of the frame pass [test]. */
    fun count(test: (Color) -> Boolean): Int =
        (0 until bitmap.width).sumOf { x -> (0 until bitmap.height).count { y -> test(Color(bitmap.getColor(x, y))) } }

    fun tap(x: Float, y: Float) {
        scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
        scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
    }
}

internal fun draw(latex: String, config: StyleSource = StyleSource(), dark: Boolean = false) =
    settle { onSize -> Latex(latex, Modifier.onSizeChanged(onSize), config, dark) }

/** Renders until ten frames in a row agree: the parse and the font bytes arrive from other threads. */
internal fun settle(content: @Composable (onSize: (IntSize) -> Unit) -> Unit): Drawn {
    var size = IntSize.Zero
    val scene = ImageComposeScene(800, 300, Density(1f)) { content { size = it } }
    var last = Bitmap.makeFromImage(scene.render())
    var stable = 0
    for (attempt in 0 until 1000) {
        Thread.sleep(10)
        val frame = Bitmap.makeFromImage(scene.render())
        stable = if (frame.readPixels()!!.contentEquals(last.readPixels()!!)) stable + 1 else 0
        last = frame
        if (stable == 10) break
    }
    return Drawn(scene, last, size)
}

internal fun Color.isReddish() = red > 0.6f && green < 0.3f && blue < 0.3f
