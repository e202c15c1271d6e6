package org.jsoup.select;

import org.jsoup.nodes.Node;

/**
 * Depth-first node tree traversal.
 */
public class NodeTraversor {
	private NodeVisitor visitor;

	/**
	 * Create a new traversor.
	 * @param visitor a class implementing the {@link NodeVisitor} interface, to be called when visiting each node.
	 */
	public NodeTraversor(NodeVisitor visitor) {
		this.visitor = visitor;
	}

	/**
	 * Start a depth-first traverse of the root and all of its descendants.
	 * @param root the root node point to traverse.
	 */
	public void traverse(Node root) {
		Node node = root;
		int depth = 0;

		while (node != null) {
			visitor.head(node, depth);
			if (node.childNodes().size() > 0) {
				node = node.childNode(0);
				depth++;
			} else {
				// Climb back up while the node is a last child, calling tail on each. Depth > 0
				// stops the climb at the root, so the root's own siblings are never visited.
				while (node.nextSibling() == null && depth > 0) {
					visitor.tail(node, depth);
					node = node.parent();
					depth--;
				}
				visitor.tail(node, depth);
				// The root's tail has just run, so the walk ends here. This also covers a root
				// with no children.
				if (node == root)
					break;
				node = node.nextSibling();
			}
		}
	}
}
