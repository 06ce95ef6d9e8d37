/*
 * Builds a browser VIEW intent carrying a null session binder extra, which is how the intent asks
 * a supporting browser to open a Custom Tab.
 */
package customtabs

import android.content.Intent
import android.os.Bundle
import pairs.ObjectPair

/** Builds a VIEW intent that a browser opens as a Custom Tab. */
class TabsIntentBuilder(kind: Int) {
    @JvmField
    val intent: Intent = Intent(Intent.ACTION_VIEW).putExtras(Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", null) })

    // The intent and its start options, which are none.
    fun build() = ObjectPair(intent, null)
}
