/*
 * Models key paths and a tree of pending writes. childCompound walks a path down from a node,
 * childrenAt reads the write found there, and childrenFor lays child writes over a cached index.
 */
package tree

import app.launcher.PluginHandler
import database.KeyNode
import database.NodeIndex
import database.NodeKey

@ConsistentCopyVisibility
data class NodePath private constructor(private val keys: List<NodeKey>) {
    constructor(key: NodeKey) : this(listOf(key))

    fun front(): NodeKey? = keys.firstOrNull()

    fun popFront() = NodePath(keys.drop(1))

    /**
     * A null key throws NullPointerException.
     */
    fun child(key: NodeKey?) = NodePath(keys + key!!)

    companion object {
        @JvmField
        val EMPTY = NodePath(emptyList())
    }
}

fun interface TreeVisitor {
    fun visit(handler: PluginHandler, value: Any?)
}

class WriteHolder(@JvmField val root: Any?)

/** Pending writes as a tree: a node holds a complete write of its children, or null, and sub-nodes by key. */
class CompoundNode(@JvmField val write: List<KeyNode>? = null) {
    @JvmField
    val children = HashMap<NodeKey, CompoundNode>()

    fun childCompound(path: NodePath): CompoundNode {
        var node = this
        var rest = path
        while (true) {
            // An empty path returns the current node. A missing step returns a new empty node
            // rather than null, so childrenAt then gives null. Example: path a/b with only a
            // present gives an empty node.
            node = node.children[rest.front() ?: return node] ?: return CompoundNode()
            rest = rest.popFront()
        }
    }

    fun childrenAt(path: NodePath): List<KeyNode>? = childCompound(path).write

    // A child with a complete write of its own is given that write as its node.
    fun childrenFor(index: NodeIndex): List<KeyNode> = index.children.map { child -> children[child.key]?.write?.let { KeyNode(child.key, it) } ?: child }
}
