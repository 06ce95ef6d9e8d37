/*
 * Runs on-device labeling on the shared worker thread. process passes the image and the model to
 * PixelLabeler, then filters, sorts and trims the labels it returns.
 */
package labeling

import android.graphics.Bitmap
import closeables.CloseableDetector
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import detection.VisionDetector
import inference.PixelLabeler
import threads.WorkerExecutor

/** The confidence threshold that both labeler options builders hold. */
abstract class LabelerOptionsBuilder {
    @JvmField
    var threshold = 0.5f

    fun setConfidenceThreshold(confidenceThreshold: Float) {
        threshold = confidenceThreshold
    }
}

/**
 * Keeps labels whose confidence reaches the threshold, highest first, at most maxResultCount. A
 * closed detector has released its model and fails every later task.
 */
class LabelDetector(private val confidenceThreshold: Float, private val maxResultCount: Int, @Volatile private var model: Any?) : VisionDetector, CloseableDetector {
    override fun process(image: Bitmap): Task<List<Map<String, Any>>> = Tasks.call(WorkerExecutor.INSTANCE) {
        // The volatile model is read only once, so a close during processing either fails this
        // task or lets it finish with the old model.
        val labels = PixelLabeler.label(checkNotNull(model) { "The labeler is closed" }, image)
        // Example: threshold 0.5, max 2 and confidences 0.9, 0.4, 0.7, 0.6 give 0.9 then 0.7. A
        // confidence of exactly 0.5 is kept. A confidence that is not a Double throws
        // ClassCastException.
        labels.filter { it["confidence"] as Double >= confidenceThreshold }.sortedByDescending { it["confidence"] as Double }.take(maxResultCount)
    }

    override fun close() {
        model = null
    }
}
