/*
 * Declares an IOException subclass that carries only a message string.
 */
package websocket

import java.io.IOException

class HandshakeException(message: String) : IOException(message)
