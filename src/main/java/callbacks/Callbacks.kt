/*
 * Turns model-status answers and task outcomes into replies on a MethodResult. A success forwards
 * either the value or the word "success", and any failure replies the code
 * ImageLabelDetectorError.
 */
package callbacks

import com.google.android.gms.tasks.OnFailureListener
import results.MethodResult

interface ModelCallback {
    fun onResult(result: Boolean?)
    fun onError(e: Exception)
}

/** Kind 3 replies the labels, kind 0 replies "success". */
class ResultSuccess(private val callback: MethodResult, private val kind: Int) {
    fun accept(value: Any?) = callback.success(if (kind == 0) "success" else value)
}

class ResultFailure(private val callback: MethodResult, kind: Int) : OnFailureListener {
    /**
     * Details are always null, and the message is the exception's toString, which includes its
     * class name.
     */
    override fun onFailure(e: Exception) = callback.error("ImageLabelDetectorError", e.toString(), null)
}
