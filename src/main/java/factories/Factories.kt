/*
 * Supplies a new Uploader on every call.
 */
package factories

import inject.InstanceProvider
import uploading.Uploader

class UploaderProvider : InstanceProvider {
    override fun get(): Any = Uploader()
}
