/*
 * Checks two tree structures reached through PluginHandler: a sparse tree of TreeNode values
 * edited through child handles, and a search for the child next to a given key in a compound node.
 * The first test shows that resolving a path changes nothing until updateEntry writes a value
 * back, and that clearing the value prunes the empty branch again. The second shows which source
 * of children the search prefers. These tests run on plain JUnit, without Robolectric.
 */
package app.launcher

import base.IndexProvider
import database.KeyNode
import database.NodeIndex
import database.NodeKey
import database.NodeOrder
import logging.LogTarget
import nodes.TreeNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pairs.ObjectPair
import tree.CompoundNode
import tree.NodePath
import tree.TreeVisitor
import tree.WriteHolder

class TreeTest {
    private val path = NodePath(NodeKey("a")).child(NodeKey("b"))

    @Test
    fun editsTheSparseTree() {
        val root = PluginHandler(null, null, TreeNode(), 1)
        // The handle's spec is the path a/b, but the root's children stay empty until updateEntry
        // writes.
        val leaf = root.resolveChild(path)
        assertEquals(path, leaf.getSpec())
        assertTrue((root.target as TreeNode).children.isEmpty())
        (leaf.target as TreeNode).value = 5
        // Writes the leaf's value into the root, creating a and b along the way.
        leaf.updateEntry()
        assertEquals(5, (root.resolveChild(path).target as TreeNode).value)
        // Each node prints its value and then its children, one tab deeper per level. The unnamed
        // root prints as <anon>.
        assertEquals("<anon>\n\tvalue: null\n\ta:\n\t\tvalue: null\n\t\tb:\n\t\t\tvalue: 5\n", root.toString())
        var visits = 0
        // The root, a and b are each visited once, and each visit receives the LogTarget's second
        // argument p: three calls.
        root.notifyChildren(LogTarget(TreeVisitor { _, value -> assertEquals("p", value); visits++ }, "p"), true)
        assertEquals(3, visits)
        (leaf.target as TreeNode).value = null
        // Writing back a null value removes the leaf and then a, which is left empty, so the root
        // has no children.
        leaf.updateEntry()
        assertTrue((root.target as TreeNode).children.isEmpty())
    }

    @Test
    fun findsTheNeighbourOfAChild() {
        // Children are compared by key name, so 4 falls between 3 and 5.
        val order = NodeOrder { a, b -> a.key.name.compareTo(b.key.name) }
        val children = listOf("1", "3", "5").map { KeyNode(NodeKey(it), it) }
        val post = KeyNode(NodeKey("4"), null)
        fun source(compound: CompoundNode, target: NodeIndex?, provided: NodeIndex?) =
            PluginHandler(ObjectPair(NodePath(NodeKey("x")), WriteHolder(CompoundNode().apply { this.children[NodeKey("x")] = compound })), IndexProvider { provided }, target, 0)
        val written = source(CompoundNode(children), null, null)
        // With true the neighbour is 3, the child before 4. With false it is 5, the child after.
        assertEquals(children[1], written.getChildAfterChild(order, post, true))
        assertEquals(children[2], written.getChildAfterChild(order, post, false))
        // With an empty compound node, the target index is used instead of the empty provided
        // index, so the result is still 3.
        assertEquals(children[1], source(CompoundNode(), NodeIndex(children), NodeIndex(listOf())).getChildAfterChild(order, post, true))
        val pending = CompoundNode().apply { this.children[NodeKey("5")] = CompoundNode(listOf()) }
        // The compound node's own 5, with its empty child list, wins over the 5 in the provided
        // index.
        assertEquals(KeyNode(NodeKey("5"), listOf<KeyNode>()), source(pending, null, NodeIndex(children)).getChildAfterChild(order, post, false))
        // With no children anywhere and no index, there is no neighbour.
        assertNull(source(CompoundNode(), null, null).getChildAfterChild(order, post, true))
    }
}
