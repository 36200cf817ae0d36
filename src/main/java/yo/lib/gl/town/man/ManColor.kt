/*
 * Holds fixed colour palettes for grown-up figures, one int array per garment, accessory or skin,
 * with three to nine entries each. @JvmField makes each palette a static field that Java reads
 * directly. The arrays are shared, so writing to an entry changes it for every caller.
 */
package yo.lib.gl.town.man

/**
 * Colour palettes of grown-up clothes, hair and skin, as packed RGB. Skin tones are tints laid over
 * the light skin of the art; 0x555555 is the darkest.
 */
object ManColor {
    /**
     * A const val, so Kotlin and Java callers get the value inlined at compile time.
     */
    const val DEFAULT_SKIN_COLOR = 0xF2D3B8

    /**
     * 0xFFFFFF appears twice, so it takes two of the seven entries.
     */
    @JvmField
    val SKIN_TONES = intArrayOf(0xFFFFFF, 0xFFFFFF, 0xF5E6D8, 0xE8CDB0, 0xC99E7A, 0x8A6A55, 0x555555)

    @JvmField
    val HAIR = intArrayOf(0x2B2320, 0x3B2A20, 0x5A3C28, 0x7A5535, 0xA8824E, 0xD8B878, 0x8C8C8C, 0xD0D0D0, 0x9A3A1E)

    @JvmField
    val COAT = intArrayOf(0x2E3440, 0x4A4E58, 0x6B5B4B, 0x3D4F3A, 0x23314A, 0x7A6A58, 0x8A8F96, 0x5A2F2A)

    @JvmField
    val PANTS = intArrayOf(0x2B2F36, 0x3F4450, 0x4B3F33, 0x5E6470, 0x25324A, 0x756A5A)

    @JvmField
    val SOCKS = intArrayOf(0x222222, 0x444444, 0x8A8A8A, 0xFFFFFF, 0x7A2E2E, 0x2E3F6E)

    @JvmField
    val SCARF = intArrayOf(0xB03A2E, 0x2E5A8A, 0xE0B040, 0x3E7A4A, 0x7A3E7A, 0xDDDDDD, 0x333333)

    @JvmField
    val SNEAKERS = intArrayOf(0xFFFFFF, 0xE8E8E8, 0x3050A0, 0xC03030, 0x303030, 0x50A050, 0xF0C040)

    @JvmField
    val BUSINESS_SHOES = intArrayOf(0x1E1A18, 0x2B221C, 0x4A3526, 0x5C4030)

    @JvmField
    val BUSINESS_HAT = intArrayOf(0x26272B, 0x3A3C42, 0x4F4336, 0x6E6254, 0x8A8172)

    @JvmField
    val BASEBALL_CAP = intArrayOf(0xC0392B, 0x2C5AA0, 0x27AE60, 0xF1C40F, 0x222222, 0xFFFFFF, 0xE67E22)

    /**
     * The shortest palette, with three entries.
     */
    @JvmField
    val MILITARY = intArrayOf(0x4B5320, 0x5B6238, 0x3F4A2C)

    @JvmField
    val USHANKA = intArrayOf(0x5A4632, 0x3A3028, 0x7A6A58, 0x2E2E2E, 0x8E8070)

    @JvmField
    val BOW_TIE = intArrayOf(0x1E1E1E, 0xA0202A, 0x1F3C78, 0x6E2A6E, 0x2F6E3A)

    @JvmField
    val BUBBA_TSHIRT = intArrayOf(0xFFFFFF, 0xE8E2D0, 0xC8D8E8, 0xF0D8A0)

    @JvmField
    val BUBBA_STRIPES = intArrayOf(0x2C5AA0, 0xC0392B, 0x27AE60, 0x222222)

    @JvmField
    val SUMMER_COSTUME = intArrayOf(0xF0E8D8, 0xE0D4B8, 0xC8C0A8, 0xB8C8D8)

    @JvmField
    val UMBRELLA = intArrayOf(0x1E1E1E, 0x2A3550, 0x4A2A2A, 0x3A4A3A, 0x555555)
}
