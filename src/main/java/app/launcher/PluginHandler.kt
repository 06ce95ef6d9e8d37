/*
 * Bundles the native side of a plugin: URL launching, on-device image labeling, saved sign-in
 * state, encoder registries, observer maps, tree-path nodes, websocket handshakes, logging and
 * future callbacks, all in PluginHandler. Each constructor fills the untyped owner, source and
 * target slots for one role, and the methods of that role cast those slots back, so a method
 * called on an instance built for another role throws ClassCastException. LauncherPlugin creates a
 * kind 3 handler for URL calls and a kind 24 handler for labeler calls, and registers both on the
 * messenger. The kind 3 handler's target is set to the activity afterwards. SignInStorage and the
 * kind 0 handler are per-process singletons that share one preferences file.
 */
package app.launcher

import adapters.SuccessListenerAdapter
import adapters.UptimeClock

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.MutableLiveData

import base.IndexProvider
import base.SchedulerProvider

import callbacks.ModelCallback
import callbacks.ResultFailure
import callbacks.ResultSuccess

import camerax.Levels
import camerax.RequestCancelledException

import channels.Call
import channels.CallHandler
import channels.CallResult
import channels.Messenger

import checks.StateChecks

import clock.EventClock

import closeables.CloseableDetector

import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.TaskCompletionSource

import commons.ExecutorsCompat
import commons.Holders
import commons.InputImageConverter
import commons.LabelingClients

import completer.FutureCompleter
import completer.Resolver

import config.EncoderRegistry

import custom.CustomLabelerOptions
import custom.CustomLabelerOptionsBuilder

import customtabs.TabsIntentBuilder

import database.KeyNode
import database.NodeIndex
import database.NodeKey
import database.NodeOrder

import defaults.DefaultLabelerOptions
import defaults.DefaultLabelerOptionsBuilder

import detection.VisionDetector

import download.RemoteLabelerCallback

import encoders.DefaultEncoder

import encoding.Encoder
import encoding.EncodingFailure
import encoding.ValueEncoder

import events.DeliveryContext
import events.EventRuntime

import executors.HandlerScheduledTask

import factories.UploaderProvider

import futurecallbacks.FutureListener
import futurecallbacks.FuturePropagation

import futures.FutureAdapters
import futures.MissingEncoder

import inject.InstanceProvider

import io.flutter.plugins.urllauncher.WebViewActivity

import labeling.LabelDetector
import labeling.LabelerOptionsBuilder

import listenable.ListenableResult

import logging.IndexedRunnable
import logging.LogTarget

import messaging.BasicChannel

import modelhelpers.ModelHelper

import modelmanager.CompletionListener

import models.DownloadRules
import models.LocalModelRef
import models.RemoteModelManager
import models.RemoteModelRef

import nodes.Assertions
import nodes.StatusCallback
import nodes.TreeNode

import observable.NotifyRunnable
import observable.ObservableSource
import observable.StateObserver

import org.json.JSONException

import pairs.ObjectPair

import preconditions.ArgumentChecks

import providers.SharedDelegate

import remote.RemoteModelSource

import results.MethodResult

import scheduling.Scheduler

import serialization.EncoderContext

import sources.ChildSource

import state.InitialState
import state.StateSource

import support.FallbackEncoder
import support.PrimitiveValueHolder

import tasks.CallbackRunnable
import tasks.ModelTask

import threads.WorkerExecutor

import tree.CompoundNode
import tree.NodePath
import tree.TreeVisitor
import tree.WriteHolder

import uploading.Uploader
import uploading.WorkInitializer

import urllaunch.ApiHandler
import urllaunch.BrowserOptions
import urllaunch.ContextHolder
import urllaunch.MessageCodec
import urllaunch.NoActivityException
import urllaunch.WebViewOptions

import websocket.HandshakeException

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URI
import java.nio.charset.Charset
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * Kind selects behaviour only in the constructors and toString; every other member trusts that the
 * slots hold the types its role expects.
 */
open class PluginHandler : InstanceProvider, EncoderRegistry, FutureListener, ModelCallback, CallHandler, ObservableSource, ChildSource, Resolver {
    /**
     * Fixed at construction and read by toString and by the constructors to decide what the slots
     * hold.
     */
    @JvmField
    val kind: Int
    /**
     * First role slot, such as the context, chain name, logger, encoder map, reply callback, URI
     * or tree key.
     */
    @JvmField
    var owner: Any? = null
    /**
     * Second role slot, such as the chain head, detector cache, observer map, completer or parent
     * wrapper.
     */
    @JvmField
    var source: Any? = null
    /**
     * Third role slot, such as the chain tail, activity, model helper, fallback encoder, tree node
     * or priority.
     */
    @JvmField
    var target: Any? = null

    /**
     * Leaves all three slots null. The unused flag only keeps this signature apart from
     * constructor(kind). It is used for chain heads and chain entries.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(kind: Int, marker: Boolean) {
        this.kind = kind
    }

    /**
     * Fills every slot directly. Kind 1 wraps a tree node (key, parent wrapper, node), as
     * resolveChild and notifyChildren build it. Kind 22 holds the reply callback, helper and model
     * for a delete.
     */
    constructor(owner: Any?, source: Any?, target: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.source = source
        this.target = target
    }

    // Starts a named description with an empty chain of value entries.
    constructor(name: String?, kind: Int) {
        this.kind = kind
        // Source and target start on the same empty head. Source stays there while target moves to
        // the tail as values are appended, so toString starts reading at source.target. The head's
        // kind is 18 for 19, 20 for 21 and 14 otherwise.
        when (kind) {
            19 -> {
                val head = PluginHandler(18, false)
                source = head
                target = head
                owner = name
            }
            21 -> {
                val head = PluginHandler(20, false)
                source = head
                target = head
                owner = name
            }
            else -> {
                val head = PluginHandler(14, false)
                source = head
                target = head
                owner = name
            }
        }
    }

    /**
     * Kinds 8, 12 and every kind other than 25 build an encoder registry. Owner maps each class to
     * its encoder, and source is a second class-keyed map that registerEncoder removes entries
     * from. Target is the encoder that encodeMessage hands to EncoderContext, and it differs by
     * kind. Kind 25 instead pairs a LiveData with an observer-to-executor map.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            8 -> { owner = HashMap<Class<*>, ValueEncoder>(); source = HashMap<Class<*>, Any?>(); target = DefaultEncoder.INSTANCE }
            12 -> { owner = HashMap<Class<*>, ValueEncoder>(); source = HashMap<Class<*>, Any?>(); target = FallbackEncoder.INSTANCE }
            25 -> { owner = MutableLiveData<Any?>(); source = HashMap<StateObserver, Executor>() }
            else -> { owner = HashMap<Class<*>, ValueEncoder>(); source = HashMap<Class<*>, Any?>(); target = MissingEncoder.INSTANCE }
        }
    }

    /**
     * Kind 3 is the URL launcher: the context, plus a holder wrapping it that canResolveUrl reads,
     * with target later set to the activity. Kind 24 is the labeler: the context, a detector cache
     * keyed by id, and a model helper. Every other kind, including 0 from getInstance, loads the
     * saved sign-in state.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
            3 -> {
                val holder = ContextHolder(context, 0)
                owner = context
                source = holder
            }
            24 -> {
                owner = context
                source = LinkedHashMap<String, LabelDetector?>()
                target = ModelHelper(10)
            }
            else -> {
                // Restores the saved sign-in account and its options.
                val storage = SignInStorage.getInstance(context)
                owner = storage
                source = storage.getSavedAccount()
                val accountId = storage.getFromStore("defaultGoogleSignInAccount")
                var options: GoogleSignInOptions? = null
                // Options are read only when a default account id is stored. A missing options
                // record, or one whose parsing throws JSONException, leaves target null instead of
                // failing the constructor.
                if (!TextUtils.isEmpty(accountId)) {
                    val storedOptions = storage.getFromStore(SignInStorage.prefixedKey("googleSignInOptions", accountId))
                    if (storedOptions != null) {
                        try {
                            options = GoogleSignInOptions.zab(storedOptions)
                        } catch (e: JSONException) {
                            options = null
                        }
                    }
                }
                target = options
            }
        }
    }

    /**
     * Kind 11 keeps the state source in owner and two holders in the other slots, with the target
     * holding the shared initial-state instance.
     */
    constructor(init: StateSource) {
        this.kind = 11
        val initial = InitialState.INSTANCE
        owner = init
        source = Holders.create(1)
        target = Holders.wrap(initial)
    }

    /**
     * Kind 7 keeps the runnable in owner, with an empty copy-on-write list in source and an empty
     * map in target.
     */
    constructor(runnable: Runnable) {
        this.kind = 7
        source = CopyOnWriteArrayList<Any?>()
        target = HashMap<Any?, Any?>()
        owner = runnable
    }

    /**
     * Kind 29 links a scheduled task, its handler and its callable, and attachCompleter reads all
     * three.
     */
    constructor(task: HandlerScheduledTask, handler: Handler, callable: Callable<*>) {
        this.kind = 29
        target = task
        owner = handler
        source = callable
    }

    /**
     * Expects a completer in source and a name string in target. Cancellation becomes a
     * RequestCancelledException such as "load cancelled.", and the result of setException is
     * passed to checkState. Any other failure completes the future with null rather than with the
     * error.
     */
    override fun onFailure(e: Throwable) {
        val completer = source as FutureCompleter
        if (e is CancellationException) {
            StateChecks.checkState(null, completer.setException(RequestCancelledException("${target as String?} cancelled.", e)))
            return
        }
        completer.set(null)
    }

    /**
     * Registering a class removes it from the source map, so the class sits in at most one of the
     * two maps. Registering the same class again replaces the earlier encoder. The method returns
     * this so calls can be chained.
     */
    @Suppress("UNCHECKED_CAST")
    override fun registerEncoder(clazz: Class<*>, encoder: ValueEncoder): EncoderRegistry {
        (owner as HashMap<Class<*>, ValueEncoder>)[clazz] = encoder
        (source as HashMap<Class<*>, Any?>).remove(clazz)
        return this
    }

    /**
     * Returns the closest child on one side of key, and null when no child qualifies. With
     * direction true it picks the largest candidate that sorts before key, and with false the
     * smallest that sorts after it. Children that compare equal to key are never chosen. For
     * child keys 1, 3, 5 and key 4, true gives 3 and false gives 5.
     */
    override fun getChildAfterChild(comparator: NodeOrder, key: KeyNode, direction: Boolean): KeyNode? {
        // An index already set in target wins; otherwise source supplies one, which may be null.
        var index = target as NodeIndex?
        if (index == null) index = (source as IndexProvider).getIndex()
        val pair = owner as ObjectPair
        val holder = pair.second as WriteHolder
        val path = pair.first as NodePath
        // Owner pairs a path with a write holder, and the search runs over the compound node found
        // at that path under the holder's root.
        val compound = (holder.root as CompoundNode).childCompound(path)
        var children = compound.childrenAt(NodePath.EMPTY)
        var best: KeyNode? = null
        // Children stored at the compound's own root are used first. The index is consulted only
        // when there are none, and with no index the result is null.
        if (children == null) {
            if (index == null) return best
            children = compound.childrenFor(index)
        }
        for (candidate in children) {
            // Under true, c > 0 means the candidate sorts before key; under false, after it. The
            // second compare replaces best only with a candidate closer to key. With children 1,
            // 3, 5, key 4 and true, 1 is taken, 3 replaces it, and 5 fails c > 0.
            val c = if (direction) comparator.compare(key, candidate) else comparator.compare(candidate, key)
            if (c > 0 && (best == null || (if (direction) comparator.compare(best, candidate) else comparator.compare(candidate, best)) < 0)) best = candidate
        }
        return best
    }

    override fun fetchData(): ListenableResult = FutureAdapters.getFuture(ContextHolder(this, 6))

    /**
     * Listens on the completer's future with a direct executor when a future exists, and stores
     * the completer in the task's completerRef. It returns a label made from the callable's
     * toString, such as "HandlerScheduledFuture-" followed by that text.
     */
    override fun attachCompleter(completer: FutureCompleter): Any {
        val runnable = CallbackRunnable(this, 6)
        val executor = ExecutorsCompat.directExecutor()
        val future = completer.future
        if (future != null) {
            future.addListener(runnable, executor)
        }
        (target as HandlerScheduledTask).completerRef.set(completer)
        return "HandlerScheduledFuture-" + (source as Callable<*>).toString()
    }

    /**
     * Builder check: the backend name in owner and the priority in target are required, while the
     * byte array in source may stay null. Every missing field is named in one message; with both
     * unset it reads "Missing required properties: backendName priority".
     */
    fun build(): DeliveryContext {
        val sb = StringBuilder()
        if (owner as String? == null) sb.append(" backendName")
        if (target as EventPriority? == null) sb.append(" priority")
        if (sb.isNotEmpty()) throw IllegalStateException("Missing required properties:" + sb)
        return DeliveryContext(owner as String, source as ByteArray?, target as EventPriority)
    }

    /**
     * The map's lock covers both the emptiness check and the insert, so only the first observer
     * into an empty map triggers the main-thread NotifyRunnable in mode 1. Later observers get an
     * IndexedRunnable on their own executor. Adding a known observer again only replaces its
     * executor.
     */
    override fun addObserver(executor: Executor, observer: StateObserver) {
        synchronized(source as HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST") val map = source as HashMap<StateObserver, Executor>
            val wasEmpty = map.isEmpty()
            map[observer] = executor
            if (wasEmpty) ExecutorsCompat.mainThreadExecutor().execute(NotifyRunnable(this, 1)) else executor.execute(IndexedRunnable(21, this, observer))
        }
    }

    /**
     * Builds a new event runtime on every call from two fresh clocks and the scheduler, uploader
     * and work initializer given by the three providers.
     */
    override fun get(): Any {
        return EventRuntime(EventClock(18), UptimeClock(18), (owner as SchedulerProvider).get() as Scheduler, (source as UploaderProvider).get() as Uploader, (target as SharedDelegate).get() as WorkInitializer)
    }

    /**
     * Emptying the map schedules a main-thread NotifyRunnable in mode 0, the counterpart of
     * addObserver's mode 1. Removing an unknown observer while the map is already empty schedules
     * it as well.
     */
    override fun removeObserver(observer: StateObserver) {
        synchronized(source as HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST") val map = source as HashMap<StateObserver, Executor>
            map.remove(observer)
            if (map.isEmpty()) ExecutorsCompat.mainThreadExecutor().execute(NotifyRunnable(this, 0))
        }
    }

    /**
     * Replies to the channel with code "error" and the exception's toString as the message.
     */
    override fun onError(e: Exception) {
        (owner as MethodResult).error("error", e.toString(), null)
    }

    /**
     * Handles labeler channel calls. Detectors are cached in source by the caller's id, so options
     * matter only on the first start for an id. Later starts reuse the cached detector until a
     * close call removes it.
     */
    override fun onMethodCall(call: Call, result: CallResult) {
        val callback = result as MethodResult
        val modelHelper = target as ModelHelper
        @Suppress("UNCHECKED_CAST")
        val detectors = source as LinkedHashMap<String, LabelDetector?>
        when (call.method) {
            "vision#startImageLabelDetector" -> {
                val imageData = call.argument("imageData") as Map<*, *>?
                if (imageData == null) {
                    callback.error("ImageLabelDetectorError", "imageData is null", null)
                    return
                }
                val image = InputImageConverter.fromMap(imageData, owner as Context, callback)
                // A null image or a null id ends the call here without a further reply from this
                // method.
                if (image == null) return
                val id = call.argument("id") as String?
                if (id == null) return
                var detector = detectors[id]
                if (detector == null) {
                    val options = call.argument("options") as Map<*, *>?
                    if (options == null) {
                        callback.error("ImageLabelDetectorError", "Invalid options", null)
                        return
                    }
                    val type = options["type"] as? String
                    if (type == null) {
                        callback.error("unknown", "Invalid model type: $type", "Invalid model type: $type")
                        return
                    }
                    // A missing or non-string type replies with code "unknown". A string type that
                    // is not base, local or remote replies with the type itself as the code.
                    detector = when (type) {
                        "base" -> {
                            // The threshold must arrive as a Double; any other number type throws
                            // ClassCastException out of onMethodCall.
                            val confidenceThreshold = (options["confidenceThreshold"] as Double).toFloat()
                            val builder: LabelerOptionsBuilder = DefaultLabelerOptionsBuilder()
                            builder.setConfidenceThreshold(confidenceThreshold)
                            LabelingClients.getClient(DefaultLabelerOptions(builder))
                        }
                        "local" -> {
                            val confidenceThreshold = (options["confidenceThreshold"] as Double).toFloat()
                            val maxCount = options["maxCount"] as Int
                            val path = options["path"] as String
                            ArgumentChecks.checkNotEmpty(path, "Model Source file path can not be empty")
                            val localModel = LocalModelRef(path, false)
                            val builder = CustomLabelerOptionsBuilder()
                            builder.maxResultCount = 10
                            builder.localModel = localModel
                            builder.setConfidenceThreshold(confidenceThreshold)
                            // A maxCount of zero or less fails checkArgument with the count in its
                            // message, before the builder's count is set from it; maxCount must
                            // arrive as an Int.
                            ArgumentChecks.checkArgument(maxCount > 0, "maxResultCount value %d should be positive", maxCount)
                            builder.maxResultCount = maxCount
                            LabelingClients.getClient(CustomLabelerOptions(builder))
                        }
                        "remote" -> {
                            val confidenceThreshold = (options["confidenceThreshold"] as Double).toFloat()
                            val maxCount = options["maxCount"] as Int
                            val modelName = options["modelName"] as String
                            ArgumentChecks.checkTrue("Model name cannot be null or empty", !TextUtils.isEmpty(modelName))
                            val remoteModel = RemoteModelRef(RemoteModelSource(modelName))
                            // The detector is created once the remote model's download state is known.
                            modelHelper.isModelDownloaded(remoteModel, RemoteLabelerCallback(callback, this, remoteModel, confidenceThreshold, maxCount, image))
                            // Returns without caching; the download-state callback, which is given
                            // this handler, the image and the settings, takes over the reply.
                            return
                        }
                        else -> {
                            callback.error(type, "Invalid model type: $type", "Invalid model type: $type")
                            return
                        }
                    }
                    // Caching before processing means the next start with this id skips option
                    // parsing entirely.
                    detectors[id] = detector
                }
                (detector as VisionDetector).process(image).addOnSuccessListener(SuccessListenerAdapter(ResultSuccess(callback, 3), 10)).addOnFailureListener(ResultFailure(callback, 3))
            }
            "vision#closeImageLabelDetector" -> {
                // Closing an unknown or null id still replies success with null.
                val id = call.argument("id") as String?
                if (id != null) (detectors.remove(id) as CloseableDetector?)?.close()
                callback.success(null)
            }
            "vision#manageFirebaseModels" -> {
                val modelName = call.argument("model") as String?
                if (modelName == null) {
                    callback.error("ImageLabelDetectorError", "Model name is null", null)
                    return
                }
                // Here the name is non-null, so only an empty string reaches checkTrue, which
                // throws instead of sending an error reply.
                ArgumentChecks.checkTrue("Model name cannot be null or empty", !TextUtils.isEmpty(modelName))
                val remote = RemoteModelRef(RemoteModelSource(modelName))
                // Each known task first asks whether the model is downloaded and leaves the reply
                // to its callback. A null or unknown task replies notImplemented.
                when (call.argument("task") as String?) {
                    null -> callback.notImplemented()
                    "delete" -> modelHelper.isModelDownloaded(remote, PluginHandler(callback, modelHelper, remote, 22))
                    "check" -> modelHelper.isModelDownloaded(remote, StatusCallback(callback, 8))
                    "download" -> {
                        // Only an explicit true selects DownloadRules(true); both null and false
                        // give DownloadRules(false).
                        val wifi = call.argument("wifi") as Boolean?
                        val downloadConditions = if (wifi != null && wifi) DownloadRules(true) else DownloadRules(false)
                        modelHelper.isModelDownloaded(remote, SharedDelegate(callback, modelHelper, remote, downloadConditions, 9))
                    }
                    else -> callback.notImplemented()
                }
            }
            else -> callback.notImplemented()
        }
    }

    // Deletes the model only when it is downloaded; otherwise reports success.
    override fun onResult(result: Boolean?) {
        val callback = owner as MethodResult
        // Null and false both count as not downloaded, so the reply is "success" and nothing is
        // deleted.
        if (result != true) {
            callback.success("success")
            return
        }
        val manager = (source as ModelHelper).manager as RemoteModelManager
        val remoteModel = target as RemoteModelRef
        val modelStore = manager.getModelStore()
        val completion = TaskCompletionSource<Any?>()
        // The delete runs on the worker executor. The completion task then runs the completion
        // listener and sends a success or failure reply to the channel.
        WorkerExecutor.INSTANCE.execute(ModelTask(modelStore, remoteModel, completion, 5, false))
        completion.getTask().addOnCompleteListener(CompletionListener(modelStore, 0)).addOnSuccessListener(SuccessListenerAdapter(ResultSuccess(callback, 0), 7)).addOnFailureListener(ResultFailure(callback, 0))
    }

    /**
     * Ignores the value and propagates the future in owner into the completer in source on a
     * direct executor.
     */
    override fun onSuccess(value: Any?) {
        FuturePropagation.propagate(true, owner as ListenableResult, source as FutureCompleter, ExecutorsCompat.directExecutor())
    }

    /**
     * Appends an entry: the current tail links to the new node, which becomes the tail, holding
     * the value's text in source and the name in owner. On a kind 19 chain named S, addIntValue(3,
     * "n") makes toString give S{n=3}.
     */
    fun addIntValue(value: Int, name: String?) {
        val text = value.toString()
        val next: PluginHandler = PrimitiveValueHolder(14, false)
        (target as PluginHandler).target = next
        target = next
        next.source = text
        next.owner = name
    }

    /**
     * Works like addIntValue, so 1.5f is stored as the text "1.5".
     */
    fun addFloatValue(value: Float, name: String?) {
        val text = value.toString()
        val next: PluginHandler = PrimitiveValueHolder(14, false)
        (target as PluginHandler).target = next
        target = next
        next.source = text
        next.owner = name
    }

    /**
     * Stores the value itself rather than its text, so toString can print an array's elements. A
     * null name prints the value with no "name=" prefix.
     */
    fun addValue(value: Any?, name: String?) {
        val next = PluginHandler(14, false)
        (target as PluginHandler).target = next
        target = next
        next.source = value
        next.owner = name
    }

    /**
     * Kind 1 prints the key, or <anon> when it is null, then the node's description indented by a
     * tab. Kinds 15, 19 and 21 print the chain as name{a=1, b=x}, and every other kind uses
     * Object's text.
     */
    override fun toString(): String {
        val result: String
        when (kind) {
            1 -> {
                val key = owner as NodeKey?
                val keyName = if (key != null) key.name else "<anon>"
                result = "" + keyName + "\n" + (target as TreeNode).describe("\t")
            }
            15, 19, 21 -> {
                val sb = StringBuilder(32)
                sb.append(owner as String?)
                sb.append('{')
                var separator = ""
                var next = (source as PluginHandler).target as PluginHandler?
                while (next != null) {
                    val value = next.source
                    sb.append(separator)
                    val name = next.owner as String?
                    if (name != null) {
                        sb.append(name)
                        sb.append('=')
                    }
                    // The array is wrapped in a one-element array for deepToString and the outer
                    // brackets are cut off, so an IntArray of 1 and 2 prints as [1, 2] and nested
                    // arrays print in full.
                    if (value != null && value.javaClass.isArray) {
                        val text = Arrays.deepToString(arrayOf(value))
                        sb.append(text, 1, text.length - 1)
                    } else {
                        sb.append(value)
                    }
                    next = next.target as PluginHandler?
                    separator = ", "
                }
                sb.append('}')
                result = sb.toString()
            }
            else -> result = super.toString()
        }
        return result
    }

    /**
     * True only when a VIEW intent for the url resolves to an activity whose short name differs
     * from the fallback component in the string. No resolution at all gives false.
     */
    fun canResolveUrl(url: String): Boolean {
        val intent = Intent("android.intent.action.VIEW")
        intent.setData(Uri.parse(url))
        val name = intent.resolveActivity(((source as ContextHolder).value as Context).packageManager)
        val result = name?.toShortString()
        if (result == null) return false
        return "{com.android.fallback/com.android.fallback.Fallback}" != result
    }

    /**
     * Throws NoActivityException until onAttachedToActivity has set target. Headers travel as a
     * Bundle extra. With offline set on API 30 or later, the intent may only go to a non-browser
     * app. A missing handler returns false instead of throwing.
     */
    fun launchUrl(url: String, headers: Map<String, String>, offline: Boolean): Boolean {
        val activity = target as Activity? ?: throw NoActivityException()
        val intent = Intent("android.intent.action.VIEW").setData(Uri.parse(url)).putExtra("com.android.browser.headers", toBundle(headers))
        if (offline && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER)
        return try { activity.startActivity(intent); true } catch (e: ActivityNotFoundException) { false }
    }

    /**
     * Needs the activity in target like launchUrl. When the Custom Tabs route is skipped, or no
     * activity takes the tab intent, the url opens in WebViewActivity with the JavaScript and DOM
     * storage flags and the same header bundle. False comes only when that also fails.
     */
    fun launchUrlInApp(
        url: String,
        allowBackgroundPlayback: Boolean,
        webViewOptions: WebViewOptions,
        statusBarOptions: BrowserOptions,
    ): Boolean {
        val activity = target as Activity? ?: throw NoActivityException()
        val bundle = toBundle(webViewOptions.headers)
        if (allowBackgroundPlayback) {
            // Custom Tabs are used only when every header is one of these four.
            var onlyAllowedHeaders = true
            val keys = webViewOptions.headers.keys.iterator()
            while (keys.hasNext()) {
                // Keys are lowercased with Locale.US, so "Content-Type" matches. An empty header
                // map counts as all allowed.
                val key = keys.next().lowercase(Locale.US)
                val isAllowedHeader = when (key) {
                    "accept", "content-language", "content-type", "accept-language" -> true
                    else -> false
                }
                if (!isAllowedHeader) {
                    onlyAllowedHeaders = false
                    break
                }
            }
            if (onlyAllowedHeaders) {
                val data = Uri.parse(url)
                val tabsBuilder = TabsIntentBuilder(1)
                // showTitle becomes the title visibility extra: 1 shows the title and 0 hides it.
                val titleVisibility = if (statusBarOptions.showTitle) 1 else 0
                tabsBuilder.intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", titleVisibility)
                val tabs = tabsBuilder.build()
                // The built pair carries the intent first and its start options bundle second.
                val tabsIntent = tabs.first as Intent
                tabsIntent.putExtra("com.android.browser.headers", bundle)
                try {
                    tabsIntent.setData(data)
                    activity.startActivity(tabsIntent, tabs.second as Bundle?)
                    return true
                } catch (e: ActivityNotFoundException) {
                    // Falls back to the in-app web view below.
                }
            }
        }
        return try {
            activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("url", url)
                .putExtra("enableJavaScript", webViewOptions.enableJavaScript).putExtra("enableDomStorage", webViewOptions.enableDomStorage)
                .putExtra("com.android.browser.headers", bundle))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * A null message writes nothing. Encoders are looked up by the exact runtime class, so a
     * subclass without its own entry throws EncodingFailure even when its superclass has one. The
     * context receives both maps and the encoder from target.
     */
    @Throws(IOException::class)
    fun encodeMessage(message: Any?, out: ByteArrayOutputStream) {
        @Suppress("UNCHECKED_CAST")
        val encoders = owner as HashMap<Class<*>, ValueEncoder>
        val context = EncoderContext(out, encoders, source as HashMap<*, *>, target as ValueEncoder)
        if (message == null) return
        val encoder: Encoder = encoders[message.javaClass] ?: throw EncodingFailure("No encoder for ${message.javaClass}")
        encoder.encode(message, context)
    }

    /**
     * Appends the full stack trace, adds target's prefix, and writes at level 4 under the tag in
     * source. No args are passed, so a "%" in the message is never formatted.
     */
    fun logError(message: String, throwable: Throwable) {
        val writer = StringWriter()
        throwable.printStackTrace(PrintWriter(writer))
        val text = formatMessage("$message\n${writer}")
        val logger = owner as LogTarget
        logger.write(4, source as String?, text)
    }

    /**
     * Writes only when isLoggable holds. The args are formatted before the stack trace is
     * appended, so the trace text never goes through String.format.
     */
    fun logWithCause(message: String, throwable: Throwable?, vararg args: Any?) {
        if (isLoggable()) {
            var text = formatMessage(message, *args)
            if (throwable != null) {
                val writer = StringWriter()
                throwable.printStackTrace(PrintWriter(writer))
                text = "$text\n$writer"
            }
            val logger = owner as LogTarget
            logger.write(1, source as String?, text)
        }
    }

    /**
     * Writes at level 3 with the prefix, with no isLoggable check.
     */
    fun logInfo(message: String) {
        val text = formatMessage(message)
        val logger = owner as LogTarget
        logger.write(3, source as String?, text)
    }

    /**
     * True when the logger's level ranks 0 or below in Levels.
     */
    fun isLoggable(): Boolean =
        Levels.rank((owner as LogTarget).value) <= 0

    /**
     * With no args the string is used as it is, so "a%b" survives; with args it goes through
     * String.format. A null prefix leaves the message bare, while prefix P and message m give "P -
     * m".
     */
    fun formatMessage(string: String, vararg args: Any?): String {
        val prefix = target as String?
        val message = if (args.isEmpty()) string else String.format(string, *args)
        return if (prefix == null) message else "$prefix - $message"
    }

    fun buildHandshakeRequest(): ByteArray {
        @Suppress("UNCHECKED_CAST")
        val headers = target as HashMap<String, String?>
        val url = owner as URI
        var resource = url.getPath()
        val query = url.getQuery()
        if (query != null) resource += "?$query"
        var host = url.getHost()
        if (url.getPort() != -1) host += ":${url.getPort()}"
        val combinedHeaders = LinkedHashMap<String, String?>()
        combinedHeaders["Host"] = host
        combinedHeaders["Upgrade"] = "websocket"
        combinedHeaders["Connection"] = "Upgrade"
        combinedHeaders["Sec-WebSocket-Version"] = "13"
        combinedHeaders["Sec-WebSocket-Key"] = source as String?
        for (name in headers.keys) {
            if (!combinedHeaders.containsKey(name)) combinedHeaders[name] = headers[name]
        }
        var headerText = ""
        for (name in combinedHeaders.keys) {
            headerText = headerText + name + ": " + combinedHeaders[name] + "\r\n"
        }
        return ("GET $resource HTTP/1.1\r\n" + headerText + "\r\n").toByteArray(Charset.defaultCharset())
    }

    /**
     * Depth-first walk in which each child is wrapped as a kind 1 node that always visits itself.
     * Copying the entries to an array first means changes the visitor makes to this node's
     * children map don't disturb the loop.
     */
    fun notifyChildren(change: LogTarget, first: Boolean) {
        if (first) (change.handler as TreeVisitor).visit(this, change.value)
        val children = (target as TreeNode).children.entries.toTypedArray()
        for (entry in children) { PluginHandler(entry.key, this, entry.value, 1).notifyChildren(change, true) }
    }

    // Adds this node to its parent when it gains content and removes it when it becomes empty.
    fun updateEntry() {
        val child = target as TreeNode
        val parent = source as PluginHandler?
        if (parent == null) return
        val key = owner as NodeKey
        val parentNode = parent.target as TreeNode
        // A node is empty when it has no value and no children. Only a change in membership
        // recurses upward: removing the last leaf prunes a chain of now-empty ancestors, and new
        // content links missing ancestors up to the root, which has no parent and stops the walk.
        val empty = child.value == null && child.children.isEmpty()
        val contains = parentNode.children.containsKey(key)
        if (empty && contains) {
            parentNode.children.remove(key)
            parent.updateEntry()
        } else if (!empty && !contains) {
            parentNode.children[key] = child
            parent.updateEntry()
        }
    }

    /**
     * Clears every key in the sign-in preferences under the storage lock, then drops the cached
     * account and options. apply updates memory at once and writes to disk in the background.
     */
    @Synchronized
    fun clearStorage() {
        val storage = owner as SignInStorage
        val lock = storage.lock
        lock.lock()
        try { storage.preferences.edit().clear().apply() } finally { lock.unlock() }
        source = null
        target = null
    }

    /**
     * Builds one kind 1 wrapper per path key, each pointing to its parent. A missing child becomes
     * a new, unattached TreeNode, and so does everything below it, so resolving never changes the
     * tree; updateEntry attaches those nodes once they have content. An empty path returns this.
     */
    fun resolveChild(path: NodePath): PluginHandler {
        var remaining = path
        var current = this
        var key = remaining.front()
        while (key != null) {
            val node = current.target as TreeNode
            val child = if (node.children.containsKey(key)) node.children[key] else TreeNode()
            current = PluginHandler(key, current, child, 1)
            remaining = remaining.popFront()
            key = remaining.front()
        }
        return current
    }

    /**
     * Rejecting null here means build's missing-name error can only mean this was never called.
     */
    fun setBackendName(backendName: String?) {
        if (backendName == null) throw NullPointerException("Null backendName")
        owner = backendName
    }

    /**
     * The candidate list starts empty and gains only the default handler of a plain http VIEW
     * intent. That handler is selected if it also resolves the Custom Tabs service. Otherwise the
     * result is false, and on API 30 or later a warning about manifest queries is logged.
     */
    fun resolveCustomTabsPackage(): Boolean {
        val context = owner as Context
        val packageManager = context.packageManager
        var list = emptyList<String>()
        val intent = Intent("android.intent.action.VIEW", Uri.parse("http://"))
        val defaultHandler = packageManager.resolveActivity(intent, 0)
        if (defaultHandler != null) {
            val defaultPackageName = defaultHandler.activityInfo.packageName
            val newList = ArrayList<String>(list.size + 1)
            newList.add(defaultPackageName)
            newList.addAll(list)
            list = newList
        }
        val serviceIntent = Intent("android.support.customtabs.action.CustomTabsService")
        var selected: String? = null
        for (packageName in list) {
            serviceIntent.setPackage(packageName)
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                selected = packageName
                break
            }
        }
        if (selected == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Log.w("CustomTabsClient", "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName.")
        return selected != null
    }

    /**
     * Rebuilds the path by recursing up through the parents and appending each key. Every non-root
     * wrapper must have a key, which hardAssert checks. The root gives a one-key path when it has
     * a key and the empty path when it does not.
     */
    fun getSpec(): NodePath {
        val key = owner as NodeKey?
        val parent = source as PluginHandler?
        if (parent != null) {
            Assertions.hardAssert(key != null)
            return parent.getSpec().child(key)
        }
        return if (key != null) NodePath(key) else NodePath.EMPTY
    }

    companion object {
        /**
         * Sign-in singleton, filled lazily by getInstance.
         */
        @JvmField
        var instance: PluginHandler? = null

        @JvmStatic
        fun validateUpgradeHeaders(headers: HashMap<String, String>) {
            if ("websocket" != headers["upgrade"]) {
                throw HandshakeException("connection failed: missing header field in server handshake: Upgrade")
            }
            if ("upgrade" != headers["connection"]) {
                throw HandshakeException("connection failed: missing header field in server handshake: Connection")
            }
        }

        @JvmStatic
        fun checkStatusLine(responseLine: String) {
            val statusCode = responseLine.substring(9, 12).toInt()
            if (statusCode == 407) {
                throw HandshakeException("connection failed: proxy authentication not supported")
            }
            if (statusCode == 404) {
                throw HandshakeException("connection failed: 404 not found")
            }
            if (statusCode != 101) {
                throw HandshakeException("connection failed: unknown status code $statusCode")
            }
        }

        /**
         * Holds both the companion lock and the class lock. The first call builds with the
         * application context and kind 0, so the saved state is loaded once per process and later
         * contexts are ignored.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PluginHandler {
            val applicationContext = context.applicationContext
            synchronized(PluginHandler::class.java) {
                return instance ?: PluginHandler(applicationContext, 0).also { instance = it }
            }
        }

        @JvmStatic
        fun toBundle(headers: Map<*, *>): Bundle {
            val bundle = Bundle()
            for (key in headers.keys) bundle.putString(key as String, headers[key] as String?)
            return bundle
        }

        /**
         * Registers one channel per API method, giving ApiHandler the indexes 0 to 4 in this
         * order. A null api clears all five handlers, which is how onDetachedFromEngine
         * unregisters them.
         */
        @JvmStatic
        fun setUpUrlLauncherApi(
            dartExecutor: Messenger,
            api: PluginHandler?,
        ) {
            val codec = MessageCodec.INSTANCE
            run {
                val channel = BasicChannel(
                    dartExecutor,
                    "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.canLaunchUrl",
                    codec,
                    null,
                    4
                )
                if (api != null) {
                    channel.setMessageHandler(ApiHandler(api, 0))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicChannel(
                    dartExecutor,
                    "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.launchUrl",
                    codec,
                    null,
                    4
                )
                if (api != null) {
                    channel.setMessageHandler(ApiHandler(api, 1))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicChannel(
                    dartExecutor,
                    "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.openUrlInApp",
                    codec,
                    null,
                    4
                )
                if (api != null) {
                    channel.setMessageHandler(ApiHandler(api, 2))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicChannel(
                    dartExecutor,
                    "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.supportsCustomTabs",
                    codec,
                    null,
                    4
                )
                if (api != null) {
                    channel.setMessageHandler(ApiHandler(api, 3))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicChannel(
                    dartExecutor,
                    "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.closeWebView",
                    codec,
                    null,
                    4
                )
                if (api != null) {
                    channel.setMessageHandler(ApiHandler(api, 4))
                } else {
                    channel.setMessageHandler(null)
                }
            }
        }
    }
}

/** The saved sign-in state in the app's preferences, one per process. */
class SignInStorage private constructor(context: Context) {
    /**
     * Held around each preference read in getFromStore and around the clear in clearStorage.
     */
    @JvmField
    val lock: Lock = ReentrantLock()
    /**
     * A private preferences file shared by all reads and clears of the sign-in state.
     */
    @JvmField
    val preferences: SharedPreferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE)

    /**
     * Returns null when the key is absent.
     */
    fun getFromStore(key: String): String? {
        lock.lock()
        try { return preferences.getString(key, null) } finally { lock.unlock() }
    }

    // The account record stored for the default account id, or null.
    fun getSavedAccount(): String? = getFromStore("defaultGoogleSignInAccount")?.let { getFromStore(prefixedKey("googleSignInAccount", it)) }

    companion object {
        @JvmField
        var instance: SignInStorage? = null

        /**
         * Synchronized on the companion. Only the application context is kept, so passing an
         * activity does not retain it.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SignInStorage = instance ?: SignInStorage(context.applicationContext).also { instance = it }

        /**
         * Joins with a colon, so ("googleSignInOptions", "42") gives "googleSignInOptions:42" and
         * a null key gives "prefix:null".
         */
        @JvmStatic
        fun prefixedKey(prefix: String, key: String?): String = "$prefix:$key"
    }
}

/**
 * The priority that build requires in target.
 */
enum class EventPriority { DEFAULT, VERY_LOW, HIGHEST }

/** What the app engine calls: registers the URL launcher and the image labeler, and clears them. */
class LauncherPlugin {
    /**
     * Kept so detach can clear the same channels.
     */
    private var messenger: Messenger? = null
    /**
     * Kept so onAttachedToActivity can give it an activity.
     */
    private var launcher: PluginHandler? = null

    /**
     * Creates two separate handlers: kind 3 on the five URL launcher channels and kind 24 on
     * LABELER_CHANNEL. Launches that need an activity throw until onAttachedToActivity runs.
     */
    fun onAttachedToEngine(context: Context, messenger: Messenger) {
        this.messenger = messenger
        launcher = PluginHandler(context, 3).also { PluginHandler.setUpUrlLauncherApi(messenger, it) }
        messenger.setCallHandler(LABELER_CHANNEL, PluginHandler(context, 24))
    }

    // The activity that launchUrl and launchUrlInApp start from.
    fun onAttachedToActivity(activity: Activity) {
        launcher?.target = activity
    }

    /**
     * Clears the handlers on all channels before dropping the references. Without an earlier
     * attach it does nothing.
     */
    fun onDetachedFromEngine() {
        messenger?.let { PluginHandler.setUpUrlLauncherApi(it, null); it.setCallHandler(LABELER_CHANNEL, null) }
        messenger = null
        launcher = null
    }

    companion object {
        /**
         * Channel name used by both attach and detach.
         */
        const val LABELER_CHANNEL = "image_labeler"
    }
}
