// Stand-in for image labeling inference, which can't be had here: one label per distinct colour of
// the bitmap, its text the colour's hex value and its confidence the share of pixels that have it.
package inference

import android.graphics.Bitmap

object PixelLabeler {
    @JvmStatic
    fun label(model: Any, image: Bitmap): List<Map<String, Any>> {
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        val counts = pixels.toList().groupingBy { it }.eachCount()
        return counts.entries.mapIndexed { index, (colour, count) ->
            mapOf("text" to "#%08X".format(colour), "confidence" to count.toDouble() / pixels.size, "index" to index)
        }
    }
}
