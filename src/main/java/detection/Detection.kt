/*
 * Declares a detector that turns a Bitmap into a task of label maps.
 */
package detection

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task

interface VisionDetector {
    fun process(image: Bitmap): Task<List<Map<String, Any>>>
}
