/*
 * Declares the close operation that a detector offers to give up what it holds.
 */
package closeables

interface CloseableDetector {
    fun close()
}
