package defaults

import labeling.LabelerOptionsBuilder

class DefaultLabelerOptionsBuilder : LabelerOptionsBuilder {
    @JvmField
    var threshold = 0.5f

    override fun setConfidenceThreshold(confidenceThreshold: Float) {
        threshold = confidenceThreshold
    }
}

/** Options for the base model. */
class DefaultLabelerOptions(builder: LabelerOptionsBuilder) {
    val confidenceThreshold = (builder as DefaultLabelerOptionsBuilder).threshold
}
