/*
 * Helpers shared by the Robolectric tests and the example: a browser registered with the shadow
 * package manager, a small PNG written to disk, and a loop that pumps the main looper until a
 * method-call reply arrives.
 */
package app.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import engine.Engine
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The host's part shared by the tests and the example: what is installed, images, waiting. */
object Host {
    // A browser for http and https, with a Custom Tabs service when asked.
    fun installBrowser(context: Context, withTabs: Boolean) {
        // Registering components with Robolectric's shadow package manager is what lets queries
        // that resolve a VIEW intent for http or https, or the Custom Tabs service action, find a
        // match.
        val packages = shadowOf(context.packageManager)
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        // IfNotPresent means a second call, as in the Custom Tabs test, does not register the
        // activity twice.
        packages.addActivityIfNotPresent(browser)
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https") })
        if (!withTabs) return
        val tabs = ComponentName("org.example.browser", "org.example.browser.Tabs")
        packages.addServiceIfNotPresent(tabs)
        // This is the action string that Custom Tabs clients query to find a browser's service.
        packages.addIntentFilterForService(tabs, IntentFilter("android.support.customtabs.action.CustomTabsService"))
    }

    // A 10x10 red image whose top row is blue, saved as PNG.
    fun drawImage(file: File): Map<String, Any> {
        val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        // Red everywhere else, so 90 of the 100 pixels are red and 10 are blue. This gives the 0.9
        // and 0.1 confidences that the labeler tests expect.
        for (x in 0 until 10) bitmap.setPixel(x, 0, Color.BLUE)
        // The quality argument is ignored for lossless PNG. use closes the stream before the path
        // is returned.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The map has the form of the imageData argument the labeler takes: type file and a path.
        return mapOf("type" to "file", "path" to file.path)
    }

    // Runs the main looper until the reply has come, or five seconds have passed.
    fun await(reply: Engine.Reply): List<Any?>? {
        val end = System.currentTimeMillis() + 5000
        // outcome is volatile, so a reply set on another thread is seen here. Idling runs what was
        // posted to the main looper, and the sleep gives other threads time.
        while (reply.outcome == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Null means no reply came within the five seconds.
        return reply.outcome
    }
}
