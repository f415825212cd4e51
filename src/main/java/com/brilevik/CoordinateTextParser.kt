package com.brilevik

/** Reads a latitude/longitude pair out of pasted text such as "55.751244, 37.618423". */
object CoordinateTextParser {
    /**
     * Each number has at most three integer digits and an optional fraction. The two numbers are
     * split by a comma, semicolon or whitespace.
     */
    private val pair = Regex("""(-?\d{1,3}(?:\.\d+)?)\s*[,;\s]\s*(-?\d{1,3}(?:\.\d+)?)""")

    /** The first pair with latitude in ±90 and longitude in ±180, or null when there is none. */
    fun parseLatLonFromClipboardText(text: String): Pair<Double, Double>? =
        pair.findAll(text).firstNotNullOfOrNull { match ->
            val lat = match.groupValues[1].toDouble()
            val lon = match.groupValues[2].toDouble()
            // A pair out of range is skipped and the search goes on with the next match in the
            // text.
            if (lat in -90.0..90.0 && lon in -180.0..180.0) lat to lon else null
        }
}
