/*
 * Declares a lookup for the child next to a given child, in the given order and direction.
 */
package sources

import database.KeyNode
import database.NodeOrder

interface ChildSource {
    fun getChildAfterChild(comparator: NodeOrder, key: KeyNode, direction: Boolean): KeyNode?
}
