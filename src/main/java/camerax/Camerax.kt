/*
 * Ranks log levels by their declaration order, and defines a request-cancelled exception that
 * keeps its cause.
 */
package camerax

/** Log levels, debug lowest. */
enum class Levels {
    DEBUG, INFO, WARN, ERROR;

    companion object {
        @JvmStatic
        fun rank(level: Any?): Int = (level as Levels).ordinal
    }
}

class RequestCancelledException(message: String, cause: Throwable) : Exception(message, cause)
