/*
 * Drives LauncherPlugin's image-labeling channel end to end: each call goes through the Engine as
 * a method call, and the reply is awaited on the main looper. Labels come from PixelLabeler, so
 * the 10x10 image gives red at 0.9 and blue at 0.1. The tests check which of them pass the
 * threshold and maxCount. Remote models are read from the temporary folder, and labelers are kept
 * per id until they are closed.
 */
package app.launcher

import engine.Engine
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageLabelerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val engine = Engine()
    /**
     * Lazy, so the file is created only after the TemporaryFolder rule has made its root, which
     * happens after the fields are set.
     */
    private val image by lazy { Host.drawImage(folder.newFile("image.png")) }
    /**
     * Colours are written as PixelLabeler formats them. The index follows the order in which
     * colours are first counted. Blue fills row 0, so blue gets 0 and red gets 1.
     */
    private val red = mapOf("text" to "#FFFF0000", "confidence" to 0.9, "index" to 1)
    private val blue = mapOf("text" to "#FF0000FF", "confidence" to 0.1, "index" to 0)

    @Before
    fun attach() {
        // ModelServer reads from the folder this property names. The file created next, birds, is
        // the only model it holds.
        System.setProperty("model.server.dir", folder.root.path)
        folder.newFile("birds").writeText("model")
        // Registers the plugin's channels on this test's own Engine.
        LauncherPlugin().onAttachedToEngine(RuntimeEnvironment.getApplication(), engine)
    }

    private fun call(method: String, vararg arguments: Pair<String, Any?>) = Host.await(engine.call(LauncherPlugin.LABELER_CHANNEL, method, mapOf(*arguments)))

    private fun label(id: String, vararg options: Pair<String, Any>) = call("vision#startImageLabelDetector", "imageData" to image, "id" to id, "options" to mapOf(*options))

    @Test
    fun labelsWithTheBaseAndALocalModel() {
        // Threshold 0.5 drops blue at 0.1. The local model with threshold 0 and maxCount 1 also
        // keeps only red.
        assertEquals(listOf("success", listOf(red)), label("a", "type" to "base", "confidenceThreshold" to 0.5))
        assertEquals(listOf("success", listOf(red)), label("b", "type" to "local", "confidenceThreshold" to 0.0, "maxCount" to 1, "path" to "labels.tflite"))
    }

    @Test
    fun closeForgetsTheLabeler() {
        label("a", "type" to "base", "confidenceThreshold" to 0.5)
        // Reusing id a returns the labeler made by the first call, so threshold 0.0 here has no
        // effect and blue is still dropped.
        assertEquals(listOf("success", listOf(red)), label("a", "type" to "base", "confidenceThreshold" to 0.0))
        // Closing replies success with null. After that, the same id builds a new labeler, and
        // threshold 0.0 lets both colours through.
        assertEquals(listOf("success", null), call("vision#closeImageLabelDetector", "id" to "a"))
        assertEquals(listOf("success", listOf(red, blue)), label("a", "type" to "base", "confidenceThreshold" to 0.0))
    }

    @Test
    fun remoteModelsAreCheckedDownloadedAndDeleted() {
        val remote = arrayOf("type" to "remote", "confidenceThreshold" to 0.0, "maxCount" to 5, "modelName" to "birds")
        // Labeling with a remote model that has not been downloaded replies an error.
        assertEquals("error", label("r", *remote)!![0])
        assertEquals(listOf("success", false), call("vision#manageFirebaseModels", "model" to "birds", "task" to "check"))
        // After the download, check reports true and labeling with the remote model returns both
        // colours.
        assertEquals(listOf("success", "success"), call("vision#manageFirebaseModels", "model" to "birds", "task" to "download", "wifi" to true))
        assertEquals(listOf("success", true), call("vision#manageFirebaseModels", "model" to "birds", "task" to "check"))
        assertEquals(listOf("success", listOf(red, blue)), label("r", *remote))
        // Delete makes check report false again.
        assertEquals(listOf("success", "success"), call("vision#manageFirebaseModels", "model" to "birds", "task" to "delete"))
        assertEquals(listOf("success", false), call("vision#manageFirebaseModels", "model" to "birds", "task" to "check"))
        // fish is not in the folder, so ModelServer throws FileNotFoundException and the call
        // replies an error.
        assertEquals("error", call("vision#manageFirebaseModels", "model" to "fish", "task" to "download")!![0])
    }

    @Test
    fun badCallsReplyErrors() {
        // The arguments are checked in order: missing imageData first, then missing options, then
        // the model type. For the model type, the error code is the bad type itself and the
        // message and details both repeat the text.
        assertEquals(listOf("error", "ImageLabelDetectorError", "imageData is null", null), call("vision#startImageLabelDetector", "id" to "a"))
        assertEquals(listOf("error", "ImageLabelDetectorError", "Invalid options", null), call("vision#startImageLabelDetector", "imageData" to image, "id" to "a"))
        assertEquals(listOf("error", "odd", "Invalid model type: odd", "Invalid model type: odd"), label("a", "type" to "odd"))
        // An imageData of type bytes with no other fields also replies an error.
        assertEquals("error", call("vision#startImageLabelDetector", "imageData" to mapOf("type" to "bytes"), "id" to "a")!![0])
        // An unknown method replies notImplemented, not an error.
        assertEquals(listOf("notImplemented"), call("vision#other"))
    }
}
