/*
 * Options for the base labeling model carry only the builder's confidence threshold, which
 * defaults to 0.5.
 */
package defaults

import labeling.LabelerOptionsBuilder

class DefaultLabelerOptionsBuilder : LabelerOptionsBuilder()

/** Options for the base model. */
class DefaultLabelerOptions(builder: LabelerOptionsBuilder) {
    val confidenceThreshold = builder.threshold
}
