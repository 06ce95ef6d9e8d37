/*
 * Gathers static helpers for the plug-in: executors that run work inline or on the main looper,
 * atomic holders, a converter from a channel image map to a Bitmap, and a factory that builds a
 * LabelDetector from either options type. The converter replies its own errors, so a caller only
 * has to stop when it gets null.
 */
package commons

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import custom.CustomLabelerOptions
import defaults.DefaultLabelerOptions
import labeling.LabelDetector
import results.MethodResult
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object ExecutorsCompat {
    @JvmStatic
    fun directExecutor() = Executor { it.run() }

    @JvmStatic
    fun mainThreadExecutor() = Executor { Handler(Looper.getMainLooper()).post(it) }
}

object Holders {
    @JvmStatic
    fun create(n: Int) = AtomicInteger(n)

    @JvmStatic
    fun wrap(value: Any?) = AtomicReference(value)
}

object InputImageConverter {
    // Only file images are read. Each failure replies an error and gives null.
    @JvmStatic
    fun fromMap(imageData: Map<*, *>, context: Context, callback: MethodResult): Bitmap? {
        if (imageData["type"] != "file") {
            callback.error("InputImageConverterError", "Invalid Input Image", null)
            return null
        }
        // A path value that is not a String throws ClassCastException here instead of replying an
        // error.
        val image = BitmapFactory.decodeFile(imageData["path"] as String?)
        if (image == null) callback.error("InputImageConverterError", "Image could not be decoded", null)
        return image
    }
}

object LabelingClients {
    /**
     * Custom options keep their own count limit and model. Any other object is cast to
     * DefaultLabelerOptions, which throws for other types, and gets no count limit and the "base"
     * model.
     */
    @JvmStatic
    fun getClient(options: Any): LabelDetector = when (options) {
        is CustomLabelerOptions -> LabelDetector(options.confidenceThreshold, options.maxResultCount, options.model)
        else -> LabelDetector((options as DefaultLabelerOptions).confidenceThreshold, Int.MAX_VALUE, "base")
    }
}
