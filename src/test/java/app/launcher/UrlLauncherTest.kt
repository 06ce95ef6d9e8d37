/*
 * Exercises LauncherPlugin's URL launching the way the Dart side would: each message is encoded
 * with MessageCodec and sent on a UrlLauncherApi channel of the Engine. A reply decodes to a
 * one-element list with the result, or to a code, message and details list for an error. Tests
 * that launch something attach a Robolectric activity first and read the started intent from its
 * shadow. Host.installBrowser sets up which browser components exist.
 */
package app.launcher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import engine.Engine
import io.flutter.plugins.urllauncher.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import urllaunch.BrowserOptions
import urllaunch.MessageCodec
import urllaunch.WebViewOptions

@RunWith(RobolectricTestRunner::class)
class UrlLauncherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val engine = Engine()
    private val plugin = LauncherPlugin().apply { onAttachedToEngine(context, engine) }
    private val codec = MessageCodec.INSTANCE

    private fun send(name: String, vararg args: Any?) =
        codec.decodeMessage(engine.send("dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.$name", codec.encodeMessage(args.toList())))

    /**
     * Attaching the activity to the plugin is what gives launches a foreground activity to start
     * from.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get().also { plugin.onAttachedToActivity(it) }

    @Test
    fun canLaunchUrlNeedsAHandler() {
        Host.installBrowser(context, false)
        // Only http and https have a registered handler, so the market URL gives false.
        assertEquals(listOf(true), send("canLaunchUrl", "https://example.org"))
        assertEquals(listOf(false), send("canLaunchUrl", "market://details"))
    }

    @Test
    fun launchUrlStartsFromTheActivity() {
        // Before an activity is attached, launchUrl replies the NO_ACTIVITY error list with null
        // details.
        assertEquals(listOf("NO_ACTIVITY", "Launching a URL requires a foreground activity.", null), send("launchUrl", "https://example.org", mapOf<String, String>(), false))
        val activity = activity()
        // The headers map reaches the started intent as the browser headers bundle extra.
        assertEquals(listOf(true), send("launchUrl", "https://example.org", mapOf("Referer" to "app"), false))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("https://example.org", started.dataString)
        assertEquals("app", started.getBundleExtra("com.android.browser.headers")!!.getString("Referer"))
    }

    @Test
    fun openUrlInAppUsesCustomTabsOnlyForAllowedHeaders() {
        val activity = activity()
        // With only an Accept header, a Custom Tabs VIEW intent is started. It carries
        // TITLE_VISIBILITY 1 and a session extra.
        assertEquals(listOf(true), send("openUrlInApp", "https://example.org", true, WebViewOptions(true, false, mapOf("Accept" to "text/html")), BrowserOptions(true)))
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(1, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0))
        assertTrue(tab.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
        // With an X-Token header the plugin starts its WebViewActivity instead. The header goes in
        // the bundle, and the first WebViewOptions flag becomes enableJavaScript.
        send("openUrlInApp", "https://example.org", true, WebViewOptions(true, false, mapOf("X-Token" to "t")), BrowserOptions(true))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, view.component!!.className)
        assertEquals("t", view.getBundleExtra("com.android.browser.headers")!!.getString("X-Token"))
        assertTrue(view.getBooleanExtra("enableJavaScript", false))
    }

    @Test
    fun supportsCustomTabsAsksTheDefaultBrowser() {
        Host.installBrowser(context, false)
        assertEquals(listOf(false), send("supportsCustomTabs"))
        Host.installBrowser(context, true)
        // The second call adds the Tabs service, so the same query now answers true.
        assertEquals(listOf(true), send("supportsCustomTabs"))
    }

    @Test
    fun closeWebViewFinishesTheWebViewAndDetachClearsTheChannels() {
        // The web view activity is created directly, with only a URL. closeWebView answers null at
        // once, but the activity finishes only after the looper idles, since it closes on a
        // broadcast.
        val view = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url", "https://example.org")).setup().get()
        assertEquals(listOf(null), send("closeWebView"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view.isFinishing)
        plugin.onDetachedFromEngine()
        // After detach the channels are unregistered, so the Engine throws for lack of a handler.
        assertThrows(IllegalStateException::class.java) { send("closeWebView") }
    }

    @Test
    fun codecGivesEveryValueBack() {
        // Covers each kind the codec carries: null, both booleans, a small int, a Long beyond 32
        // bits, a double, non-ASCII text, a nested map and list, and both option classes. Equality
        // after the round trip shows the option classes compare by value.
        val value = listOf(null, true, false, 7, 1L shl 40, 2.5, "héllo", mapOf("k" to listOf(1)), WebViewOptions(false, true, mapOf("a" to "b")), BrowserOptions(false))
        assertEquals(value, codec.decodeMessage(codec.encodeMessage(value)))
    }
}
