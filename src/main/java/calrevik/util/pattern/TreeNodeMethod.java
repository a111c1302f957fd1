package calrevik.util.pattern;

/** Operation applied to each node of a TreeNode sub-tree.
	@see TreeNode#applyMethod(TreeNodeMethod)
*/

public interface TreeNodeMethod {

	/** @param node the node the operation is applied to */
	void perform(Object node);
}
