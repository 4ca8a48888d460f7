package network

/**
 * Call video presets. On the wire the [ordinal] is sent with the high bit
 * 0x80 set (see [wireQualityByte]).
 */
enum class VideoQuality(
    val label: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrateBps: Int
) {
    /**
     * Width and height are portrait: width is the shorter side.
     */
    HD("HD", 720, 1280, 24, 1_200_000),
    SD("SD", 480, 854, 15, 500_000),
    LOW("Низкое", 240, 426, 10, 200_000);

    companion object {
        val DEFAULT: VideoQuality = SD

        /**
         * Up to 128 presets fit in the low seven bits; for example SD, ordinal 1, goes out as
         * 0x81.
         */
        const val KEY_QUALITY_TAG = 0x80

        fun fromOrdinalOrNull(ordinal: Int): VideoQuality? = entries.getOrNull(ordinal)

        fun wireQualityByte(quality: VideoQuality): Byte =
            (KEY_QUALITY_TAG or quality.ordinal).toByte()

        fun fromWireQualityByte(b: Byte): VideoQuality? {
            val v = b.toInt() and 0xFF
            // A byte without the tag bit is not a quality byte; an out-of-range ordinal also gives
            // null.
            if ((v and KEY_QUALITY_TAG) == 0) return null
            return fromOrdinalOrNull(v and 0x7F)
        }
    }
}
