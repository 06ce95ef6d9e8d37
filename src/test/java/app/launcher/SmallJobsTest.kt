/*
 * Covers several small PluginHandler jobs, each built through its own constructor: prefixed
 * logging that respects a level, building and checking a WebSocket handshake, a description of
 * named values, a builder that names every missing field, and a provider of EventRuntime objects.
 * Logging is observed through Robolectric's ShadowLog. The other tests assert on plain return
 * values.
 */
package app.launcher

import android.util.Log
import base.SchedulerProvider
import camerax.Levels
import events.EventRuntime
import factories.UploaderProvider
import inject.InstanceProvider
import logging.LogTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import providers.SharedDelegate
import uploading.WorkInitializer
import websocket.HandshakeException
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class SmallJobsTest {
    @Test
    fun logsWithThePrefixAndDebugOnlyWhenLoggable() {
        val info = PluginHandler(LogTarget(null, Levels.INFO), "Tag", "X", 0)
        // At INFO level this debug call with a cause is dropped, so the first entry logged is the
        // info one.
        info.logWithCause("a %d", Exception("boom"), 1)
        // The percent sign comes out unchanged as "X - 50%", with the prefix and a dash in front.
        info.logInfo("50%")
        // The cause is written after a newline as its stack trace text.
        info.logError("bad", Exception("e"))
        // At DEBUG level the same call is logged. With a null prefix, the formatted text "a 1"
        // stands alone, followed by the stack trace of boom.
        PluginHandler(LogTarget(null, Levels.DEBUG), "Tag", null, 0).logWithCause("a %d", Exception("boom"), 1)
        val logs = ShadowLog.getLogsForTag("Tag")
        assertEquals(listOf(Log.INFO, Log.ERROR, Log.DEBUG), logs.map { it.type })
        assertEquals("X - 50%", logs[0].msg)
        assertTrue(logs[1].msg.startsWith("X - bad\njava.lang.Exception: e"))
        assertTrue(logs[2].msg.startsWith("a 1\njava.lang.Exception: boom"))
    }

    @Test
    fun handshakeRequestKeepsTheRequiredHeaders() {
        // The Host header passed in is replaced by one built from the URI's host and port. Origin,
        // the other extra header, comes after the fixed upgrade headers, and the request line
        // keeps both path and query.
        val request = PluginHandler(URI("ws://example.org:8080/chat?room=1"), "key==", hashMapOf("Host" to "other", "Origin" to "o"), 0).buildHandshakeRequest()
        // Version 13 and the given key are written as they are. CRLF ends each line, and an empty
        // line ends the request.
        assertEquals("GET /chat?room=1 HTTP/1.1\r\nHost: example.org:8080\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: key==\r\nOrigin: o\r\n\r\n", String(request))
    }

    @Test
    fun serverHandshakeIsChecked() {
        // Only 101 passes. 404, 407 and any other code each throw a HandshakeException with the
        // message shown beside it.
        PluginHandler.checkStatusLine("HTTP/1.1 101 Switching Protocols")
        for ((line, message) in listOf("404 Not Found" to "404 not found", "407 Proxy" to "proxy authentication not supported", "500 Error" to "unknown status code 500"))
            assertEquals("connection failed: $message", assertThrows(HandshakeException::class.java) { PluginHandler.checkStatusLine("HTTP/1.1 $line") }.message)
        PluginHandler.validateUpgradeHeaders(hashMapOf("upgrade" to "websocket", "connection" to "upgrade"))
        // The upgrade value must be exactly lower-case websocket: Websocket with a capital W is
        // rejected.
        assertThrows(HandshakeException::class.java) { PluginHandler.validateUpgradeHeaders(hashMapOf("upgrade" to "Websocket", "connection" to "upgrade")) }
    }

    @Test
    fun describesValues() {
        val description = PluginHandler("Size", 19)
        description.addIntValue(3, "w")
        description.addValue(null, "h")
        description.addFloatValue(1.5f, null)
        description.addValue(intArrayOf(1, 2), "a")
        // Values print in the order they were added, as name=value or as the bare value when the
        // name is null. Arrays show their content, and all of it sits inside Size{...}.
        assertEquals("Size{w=3, h=null, 1.5, a=[1, 2]}", description.toString())
    }

    @Test
    fun deliveryContextNamesEveryMissingField() {
        // Three arguments are null, but only backendName and priority are named. Both appear in
        // one message, separated by a space, instead of the build failing at the first.
        assertEquals("Missing required properties: backendName priority", assertThrows(IllegalStateException::class.java) { PluginHandler(null, null, null, 0).build() }.message)
        val builder = PluginHandler(null, byteArrayOf(1), EventPriority.HIGHEST, 0)
        // Setting the backend name after construction is enough for build to succeed.
        builder.setBackendName("cct")
        assertEquals("cct", builder.build().backendName)
    }

    @Test
    fun eachRuntimeIsNewAndSharesOneInitializer() {
        // The scheduler and uploader providers build new objects on each get, while the
        // SharedDelegate hands every runtime the same WorkInitializer.
        val provider = PluginHandler(SchedulerProvider(), UploaderProvider(), SharedDelegate(InstanceProvider { WorkInitializer() }), 0)
        val first = provider.get() as EventRuntime
        val second = provider.get() as EventRuntime
        assertNotSame(first.scheduler, second.scheduler)
        assertNotSame(first.uploader, second.uploader)
        assertSame(first.initializer, second.initializer)
    }
}
