/*
 * Labels an image with a remote model once a download check has answered. A false or null answer
 * replies an error. Otherwise it builds custom options and replies either the detector's labels or
 * its failure.
 */
package download

import adapters.SuccessListenerAdapter
import android.graphics.Bitmap
import app.launcher.PluginHandler
import callbacks.ModelCallback
import callbacks.ResultFailure
import callbacks.ResultSuccess
import commons.LabelingClients
import custom.CustomLabelerOptions
import custom.CustomLabelerOptionsBuilder
import models.RemoteModelRef
import results.MethodResult

/** Labels the image with the remote model once it is known to be downloaded. */
class RemoteLabelerCallback(private val callback: MethodResult, handler: PluginHandler, private val model: RemoteModelRef, private val confidenceThreshold: Float, private val maxCount: Int, private val image: Bitmap) : ModelCallback {
    override fun onResult(result: Boolean?) {
        // A null answer counts as not downloaded, the same as false.
        if (result != true) return callback.error("ImageLabelDetectorError", "Model has not been downloaded yet", null)
        val builder = CustomLabelerOptionsBuilder()
        builder.remoteModel = model
        builder.setConfidenceThreshold(confidenceThreshold)
        builder.maxResultCount = maxCount
        // Kind 3 makes ResultSuccess forward the label list itself rather than the word success.
        LabelingClients.getClient(CustomLabelerOptions(builder)).process(image).addOnSuccessListener(SuccessListenerAdapter(ResultSuccess(callback, 3), 10)).addOnFailureListener(ResultFailure(callback, 3))
    }

    override fun onError(e: Exception) = callback.error("error", e.toString(), null)
}
