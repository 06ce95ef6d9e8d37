/*
 * Declares a state source marker and one shared initial-state instance.
 */
package state

interface StateSource

class InitialState {
    companion object {
        @JvmField
        val INSTANCE = InitialState()
    }
}
