package calrevik.jspapi.util;

import calrevik.util.Assert;
import calrevik.util.pattern.TreeNodeMethod;

/**
 * This perform method allows to remove all the node associated to
 * a TreeNode sub-tree, deleting all entries in the associated nodes
 * hashmap.
 */
class NodeRemover implements TreeNodeMethod {
  private TreeView tree;
  
  public NodeRemover(TreeView treeView){
    tree = treeView;
  }
  
  /**
   * Applied to every node of a detached subtree. It drops each id from the tree's map and clears
   * selectedId when the removed node was the selected one.
   */
  public void perform(Object obj){
    Assert.check(obj != null && obj instanceof TreeViewNode, "strange node to remove");
    
    // remove the cluster from the hash table.
    String uniqueId = ((TreeViewNode) obj).getUniqueId();
    tree.nodes.remove(uniqueId);
      
    // check the validation of the selected node
    if(uniqueId.equals(tree.selectedId))
      tree.selectedId=null;
  }
}
