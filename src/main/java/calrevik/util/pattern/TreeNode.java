package calrevik.util.pattern;

import java.util.Iterator;
import java.util.Vector;

/** Node of a tree: each node holds the list of its children.
*/

public class TreeNode {

	private Vector children = null;

	public TreeNode() {
	}

	/** @return an iterator on the children, <code>null</code> if the node has none */
	public Iterator getChildren() {
		if (children == null || children.isEmpty())
			return null;
		return children.iterator();
	}

	public void addChild(TreeNode child) {
		if (children == null)
			children = new Vector();
		children.addElement(child);
	}

	public void removeChild(TreeNode child) {
		if (children != null)
			children.removeElement(child);
	}

	/** Search the father of a node in the sub-tree of this node.
		@param node the node whose father is searched
		@return the father, <code>null</code> if the node is not in the sub-tree
		or is this node
	*/
	public TreeNode findFather(TreeNode node) {
		if (children == null)
			return null;
		if (children.contains(node))
			return this;
		for (int i = 0; i < children.size(); i++) {
			TreeNode father = ((TreeNode) children.elementAt(i)).findFather(node);
			if (father != null) return father;
		}
		return null;
	}

	/** Apply an operation to this node and to every node of its sub-tree.
		@param method the operation to apply
	*/
	public void applyMethod(TreeNodeMethod method) {
		method.perform(this);
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				((TreeNode) children.elementAt(i)).applyMethod(method);
			}
		}
	}
}
