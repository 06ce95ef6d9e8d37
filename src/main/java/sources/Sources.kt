package sources

import database.KeyNode
import database.NodeOrder

interface ChildSource {
    fun getChildAfterChild(comparator: NodeOrder, post: KeyNode, direction: Boolean): KeyNode?
}
