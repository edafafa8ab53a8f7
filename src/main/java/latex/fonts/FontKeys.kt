/*
 * Provides the FontKey singleton that KatexFonts accessors use as their default argument.
 */
package latex.fonts

@Suppress("UNUSED")
internal object FontKeys {

    object FontKey
}
