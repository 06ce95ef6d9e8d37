/*
 * Collects the settings for a custom labeler, with a default of ten results, and copies them into
 * options when those are built.
 */
package custom

import labeling.LabelerOptionsBuilder
import models.LocalModelRef
import models.RemoteModelRef

class CustomLabelerOptionsBuilder : LabelerOptionsBuilder() {
    var maxResultCount = 10
    var localModel: LocalModelRef? = null
    var remoteModel: RemoteModelRef? = null
}

/** Options for a local or a remote model. */
class CustomLabelerOptions(builder: CustomLabelerOptionsBuilder) {
    val confidenceThreshold = builder.threshold
    val maxResultCount = builder.maxResultCount
    /**
     * When both models are set the local one wins, and with neither set the model is null.
     */
    val model: Any? = builder.localModel ?: builder.remoteModel
}
