/*
 * Defines keyed tree nodes, a comparator over them, and an index holding a node's list of
 * children.
 */
package database

data class NodeKey(val name: String)

data class KeyNode(val key: NodeKey, val node: Any?)

fun interface NodeOrder {
    fun compare(a: KeyNode, b: KeyNode): Int
}

/** A complete node's children as cached. */
class NodeIndex(val children: List<KeyNode>)
