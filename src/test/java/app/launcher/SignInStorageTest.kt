/*
 * Checks how PluginHandler.getInstance restores a Google sign-in from the preferences file the
 * Play services sign-in library writes. A default account id leads to an account JSON string and
 * an options JSON string stored under keys carrying that id. PluginHandler.instance and
 * SignInStorage.instance live for the whole process, so reset clears both before each test and
 * again wherever a test needs a fresh restore.
 */
package app.launcher

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignInStorageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE)

    @Before
    fun reset() {
        PluginHandler.instance = null
        SignInStorage.instance = null
    }

    private fun store(options: String) {
        // Writes the default id 7 and the account and options under keys ending in :7. commit
        // makes them readable before getInstance looks.
        preferences.edit().putString("defaultGoogleSignInAccount", "7").putString("googleSignInAccount:7", "{\"id\":\"7\"}").putString("googleSignInOptions:7", options).commit()
    }

    @Test
    fun restoresTheSavedAccountAndOptions() {
        store("{\"scopes\":[\"email\"],\"idTokenRequested\":false,\"serverAuthRequested\":false,\"forceCodeForRefreshToken\":false}")
        val handler = PluginHandler.getInstance(context)
        // source holds the raw account JSON, and target holds the options parsed into
        // GoogleSignInOptions, here with the single email scope.
        assertEquals("{\"id\":\"7\"}", handler.source)
        assertEquals("email", (handler.target as GoogleSignInOptions).scopes[0].scopeUri)
        // getInstance caches its handler, so a second call returns the same object.
        assertSame(handler, PluginHandler.getInstance(context))
    }

    @Test
    fun unparsableOptionsOrNoDefaultIdRestoreNothing() {
        store("not json")
        assertEquals("{\"id\":\"7\"}", PluginHandler.getInstance(context).source)
        // Options that are not JSON leave target null, while the account is still restored.
        assertNull(PluginHandler.getInstance(context).target)
        reset()
        // Without the default id nothing is looked up, even though the keys for id 7 are still
        // there.
        preferences.edit().remove("defaultGoogleSignInAccount").commit()
        assertNull(PluginHandler.getInstance(context).source)
        assertNull(PluginHandler.getInstance(context).target)
    }

    @Test
    fun clearStorageForgetsTheSignIn() {
        store("{}")
        val handler = PluginHandler.getInstance(context)
        // clearStorage empties the whole preferences file as well as the handler's source and
        // target. After a reset, nothing is restored.
        handler.clearStorage()
        assertTrue(preferences.all.isEmpty())
        assertNull(handler.source)
        assertNull(handler.target)
        reset()
        assertNull(PluginHandler.getInstance(context).source)
    }
}
