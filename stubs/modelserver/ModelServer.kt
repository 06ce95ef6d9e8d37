// Replacement of the remote model server, which can't be had: it serves model files from the folder
// that the system property "model.server.dir" names, and fails for a name it doesn't hold.
package modelserver

import java.io.File
import java.io.FileNotFoundException

object ModelServer {
    @JvmStatic
    fun fetch(name: String): ByteArray {
        val file = File(System.getProperty("model.server.dir") ?: "models", name)
        if (!file.isFile) throw FileNotFoundException("No model named $name")
        return file.readBytes()
    }
}
