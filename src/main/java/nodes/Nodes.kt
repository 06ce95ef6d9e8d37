/*
 * Holds a sparse tree node that prints itself, a hard assertion, and a callback that replies
 * whether a model is downloaded.
 */
package nodes

import callbacks.ModelCallback
import database.NodeKey
import results.MethodResult

/** A node of the sparse tree: a value and the children that have content. */
class TreeNode {
    @JvmField
    val children: MutableMap<NodeKey, TreeNode> = HashMap()
    @JvmField
    var value: Any? = null

    // Each level is indented by one more prefix.
    fun describe(prefix: String): String = describe(prefix, prefix)

    private fun describe(prefix: String, indent: String): String {
        val sb = StringBuilder("${indent}value: $value\n")
        // Example with the prefix of two spaces: the root value line has two spaces, a child's key
        // line has two spaces, and that child's own value line has four.
        for ((key, child) in children) sb.append("$indent${key.name}:\n").append(child.describe(prefix, indent + prefix))
        return sb.toString()
    }
}

object Assertions {
    @JvmStatic
    fun hardAssert(condition: Boolean) {
        // Throws AssertionError rather than an exception, so catch blocks for Exception do not
        // catch it.
        if (!condition) throw AssertionError("hardAssert failed")
    }
}

/** Replies whether the model is downloaded. */
class StatusCallback(private val callback: MethodResult, kind: Int) : ModelCallback {
    /**
     * A null answer is replied as null, not as false.
     */
    override fun onResult(result: Boolean?) = callback.success(result)

    override fun onError(e: Exception) = callback.error("error", e.toString(), null)
}
