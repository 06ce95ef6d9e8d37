/*
 * Throws IllegalStateException, with the message's string form, when the condition is false.
 */
package checks

object StateChecks {
    @JvmStatic
    fun checkState(message: Any?, condition: Boolean) {
        if (!condition) throw IllegalStateException(message?.toString())
    }
}
