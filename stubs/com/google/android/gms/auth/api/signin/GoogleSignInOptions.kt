// Stand-in for the sign-in service's options class, which is not rebuilt: it holds the parsed options.
package com.google.android.gms.auth.api.signin

import org.json.JSONObject

class GoogleSignInOptions private constructor(val json: JSONObject) {
    companion object {
        // Throws JSONException for text that is not a JSON object.
        @JvmStatic
        fun i(json: String) = GoogleSignInOptions(JSONObject(json))
    }
}
