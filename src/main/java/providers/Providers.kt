/*
 * Serves two roles in one class. As a ModelCallback it replies success when the model is already
 * downloaded and otherwise starts the download. As an InstanceProvider it caches the first
 * instance from the wrapped provider.
 */
package providers

import adapters.SuccessListenerAdapter
import callbacks.ModelCallback
import callbacks.ResultFailure
import callbacks.ResultSuccess
import inject.InstanceProvider
import models.DownloadRules
import models.RemoteModelRef
import modelhelpers.ModelHelper
import results.MethodResult

/**
 * Made with a reply, it downloads a remote model that is not yet downloaded. Made with a provider,
 * it makes the provider's instance once and then always returns that one.
 */
class SharedDelegate private constructor(private val callback: MethodResult?, private val helper: ModelHelper?, private val model: RemoteModelRef?, private val rules: DownloadRules?, private val provider: InstanceProvider?) : ModelCallback, InstanceProvider {
    private var instance: Any? = null

    /**
     * This constructor leaves provider null, so get must not be called on such an object. The
     * other constructor leaves callback null, so no ModelCallback call may reach that object.
     */
    constructor(callback: MethodResult, helper: ModelHelper, model: RemoteModelRef, rules: DownloadRules, kind: Int) : this(callback, helper, model, rules, null)

    constructor(provider: InstanceProvider) : this(null, null, null, null, provider)

    @Synchronized
    override fun get(): Any = instance ?: provider!!.get().also { instance = it }

    override fun onResult(result: Boolean?) {
        val callback = callback!!
        if (result == true) return callback.success("success")
        // Kind 0 makes the reply the word success once the download task succeeds, since the
        // task's own value is null.
        helper!!.manager.download(model!!, rules!!).addOnSuccessListener(SuccessListenerAdapter(ResultSuccess(callback, 0), 7)).addOnFailureListener(ResultFailure(callback, 0))
    }

    override fun onError(e: Exception) = callback!!.error("error", e.toString(), null)
}
