/*
 * Checks arguments and throws IllegalArgumentException when a check fails.
 */
package preconditions

/** Each check throws IllegalArgumentException when it fails. */
object ArgumentChecks {
    @JvmStatic
    fun checkNotEmpty(value: String?, message: String): String {
        // Null and empty strings both fail, while a blank string such as a single space passes.
        if (value.isNullOrEmpty()) throw IllegalArgumentException(message)
        return value
    }

    @JvmStatic
    fun checkArgument(condition: Boolean, template: String, vararg args: Any?) {
        // The template goes through String.format, so it uses % placeholders. For example, "size
        // %d" with 3 gives "size 3".
        if (!condition) throw IllegalArgumentException(String.format(template, *args))
    }

    @JvmStatic
    fun checkTrue(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }
}
