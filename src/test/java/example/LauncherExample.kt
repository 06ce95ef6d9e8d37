/*
 * Runs the plugins in one sequence as an app would: a browser with Custom Tabs is installed, an
 * activity is attached, then each URL launcher message is sent in turn, followed by one
 * image-labeling call. Results are printed, not asserted.
 */
package example

import android.app.Activity
import app.launcher.Host
import app.launcher.LauncherPlugin
import engine.Engine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import urllaunch.BrowserOptions
import urllaunch.MessageCodec
import urllaunch.WebViewOptions
import java.io.File

/** Starts the plug-ins as the app engine would and prints each reply and each started intent. */
@RunWith(RobolectricTestRunner::class)
class LauncherExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // With the Tabs service installed, supportsCustomTabs finds a Custom Tabs service.
        Host.installBrowser(context, true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val engine = Engine()
        val plugin = LauncherPlugin()
        plugin.onAttachedToEngine(context, engine)
        // Attached before any message is sent, so launchUrl and openUrlInApp have a foreground
        // activity.
        plugin.onAttachedToActivity(activity)
        val codec = MessageCodec.INSTANCE
        // Each pair is the channel suffix and its argument list, sent in the order listed.
        val messages = listOf(
            "canLaunchUrl" to listOf("https://example.org"),
            "launchUrl" to listOf("https://example.org", mapOf("Referer" to "app"), false),
            "openUrlInApp" to listOf("https://example.org", true, WebViewOptions(true, true, mapOf("X-Token" to "t")), BrowserOptions(true)),
            "supportsCustomTabs" to listOf(),
            "closeWebView" to listOf(),
        )
        for ((name, args) in messages) {
            val reply = engine.send("dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.$name", codec.encodeMessage(args))
            println("$name -> ${codec.decodeMessage(reply)}")
            // nextStartedActivity removes the intent it returns, so each intent is printed once,
            // under the message that started it.
            shadowOf(activity).nextStartedActivity?.let { println("  started $it ${it.extras}") }
        }
        val image = Host.drawImage(File.createTempFile("image", ".png"))
        // A threshold of 0.05 lets both red at 0.9 and blue at 0.1 through.
        val options = mapOf("type" to "base", "confidenceThreshold" to 0.05)
        // Host.await pumps the main looper, since the labeling reply may arrive only after this
        // call has returned.
        val labels = Host.await(engine.call(LauncherPlugin.LABELER_CHANNEL, "vision#startImageLabelDetector", mapOf("imageData" to image, "id" to "1", "options" to options)))
        println("vision#startImageLabelDetector -> $labels")
        // Detaching at the end removes the plugin's channels from the engine.
        plugin.onDetachedFromEngine()
    }
}
