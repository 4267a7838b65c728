package dev.mai.android

/** Five color roles, decoded from a '|'-joined string of CSS colors.
 *  Values are ARGB with full alpha. */
data class Look(
    val paper: Int,   // --paper
    val ink: Int,     // --ink
    val brand: Int,   // --accent-ink
    val faint: Int,   // --ink-faint
    val accent: Int,  // --accent
) {
    /**
     * Rec. 709 weights on raw 0–255 channels with no gamma step. White gives 1.0, so paper below
     * half counts as dark.
     */
    val dark: Boolean get() = lum(paper) < 0.5

    /** Wire form: five #rrggbb values joined by '|'. */
    fun encode(): String = listOf(paper, ink, brand, faint, accent)
        .joinToString("|") { "#%06x".format(it and 0xFFFFFF) }

    companion object {
        val DEFAULT = Look(
            paper = 0xFF16140F.toInt(),
            ink = 0xFFF2EFE6.toInt(),
            brand = 0xFFFF5B40.toInt(),
            faint = 0xFF807E77.toInt(),
            accent = 0xFFFF5B40.toInt(),
        )

        /** Page JS that reports the five roles joined by '|', or '' on failure. Computed
         *  styles may be any color string — the canvas fillStyle trick normalizes each to
         *  #rrggbb; an unset variable yields an empty entry. */
        const val PROBE_JS =
            "(function(){try{var d=document.documentElement,s=getComputedStyle(d)," +
            "e=document.createElement('i'),c=document.createElement('canvas').getContext('2d')" +
            ";(document.body||d).appendChild(e);" +
            "var o=['--paper','--ink','--accent-ink','--ink-faint','--accent'].map(function(n)" +
            "{if(!s.getPropertyValue(n).trim())return '';e.style.color='var('+n+')';" +
            "c.fillStyle='#010203';c.fillStyle=getComputedStyle(e).color;return c.fillStyle})" +
            ".join('|');e.remove();return o}catch(x){return ''}})()"

        /**
         * Only six-digit hex matches, so short #rgb forms are rejected.
         */
        private val HEX = Regex("""^#([0-9a-f]{6})$""")
        private val RGB =
            Regex("""^rgba?\(\s*(\d{1,3})\s*,\s*(\d{1,3})\s*,\s*(\d{1,3})\s*(?:,\s*[0-9.]+\s*)?\)$""")

        /** Accepts exactly five CSS colors: #rrggbb, rgb(...) or rgba(...). */
        fun parse(s: String?): Look? {
            if (s == null) return null
            val p = s.split("|")
            // Split keeps empty entries, so an unset role still counts toward the five.
            if (p.size != 5) return null
            // Any bad entry, including an empty one, fails the whole parse.
            val v = p.map { color(it) ?: return null }
            return Look(v[0], v[1], v[2], v[3], v[4])
        }

        fun color(s: String): Int? {
            // Lowercased so uppercase hex and RGBA text match the lowercase patterns.
            val c = s.trim().lowercase()
            HEX.find(c)?.let {
                // Alpha is forced to full: #ff5b40 becomes 0xFFFF5B40.
                return 0xFF000000.toInt() or it.groupValues[1].toInt(16)
            }
            RGB.find(c)?.let {
                val (r, g, b) = it.destructured.toList().map { g -> g.toInt() }
                // The pattern admits up to 999 per channel, so larger values are refused here. Any
                // alpha part is ignored.
                if (r > 255 || g > 255 || b > 255) return null
                return 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
            }
            return null
        }

        private fun lum(c: Int): Double =
            ((c shr 16 and 0xFF) * 0.2126 + (c shr 8 and 0xFF) * 0.7152 + (c and 0xFF) * 0.0722) / 255
    }
}
