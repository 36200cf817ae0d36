/*
 * Four palettes of six to nine entries each. @JvmField exposes each palette as a plain static
 * field, so Java code reads the arrays directly without getters.
 */
package yo.lib.gl.town.man

/**
 * Colour palettes of children's clothes and hair, as packed RGB: brighter than the grown-ups'.
 */
object ChildColor {
    @JvmField
    val HAIR = intArrayOf(0x2B2320, 0x5A3C28, 0x8A6035, 0xC09050, 0xE0C080, 0x9A3A1E)

    @JvmField
    val COAT = intArrayOf(0xE74C3C, 0x3498DB, 0x2ECC71, 0xF1C40F, 0x9B59B6, 0xE67E22, 0x1ABC9C, 0xFF8FB0, 0x34495E)

    @JvmField
    val PANTS = intArrayOf(0x2C3E6A, 0x34495E, 0x4A4A4A, 0x6A5A4A, 0x3A6A9A, 0x7A3E3E)

    @JvmField
    val SOCKS = intArrayOf(0xFFFFFF, 0xE74C3C, 0x3498DB, 0xF1C40F, 0x2ECC71, 0x555555)
}
