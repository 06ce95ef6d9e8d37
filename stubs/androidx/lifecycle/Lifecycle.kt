// Replacement of the outside observable value holder: a current value and one listener told of each new value.
package androidx.lifecycle

class B_2 {
    var listener: ((Any?) -> Unit)? = null

    var value: Any? = null
        set(value) {
            field = value
            listener?.invoke(value)
        }
}
