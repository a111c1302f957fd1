package calrevik.jspapi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import calrevik.util.Assert;

/**
 * A TreeView is a tree compound of TreeViewNode, each one carrying an Info.
 * Nodes are identified by a unique ID. The tree is browsed through a 'current'
 * node: most methods act on the current node, which is changed with
 * {@link #setCurrent(String)}. At most one node is selected at the time.
 */
public class TreeView {
	/**
	 * Never reset, not even by clearAll, so ids are not reused within one tree. The first root is
	 * "0" and its first child "1".
	 */
	private int nextId;
	private String current;
	private TreeViewNode root;
	/**
	 * Maps every id in the tree, root included, to its node. NodeRemover keeps it in step on
	 * removal.
	 */
	protected HashMap nodes;
	
	/** 
	 * Id of the currently selected node. 
	 */
	protected String selectedId;
	
	public TreeView(){
		nextId = 0;
		clearAll();
	}
	// the interface allowing user to access to informations in the current
	// node
	
	/**
	 * Return the information associated to the current node
	 * @return info of the current node
	 */
	public Info getInfo(){
		// Methods on the current node throw NullPointerException when current names an id not in
		// nodes, because setCurrent does not check.
		return getNode(current).getInfo();
	}
	
	/**
	 * This method allow information to be stored into the current node. 
	 */
	public void setInfo(Info info){
		getNode(current).setInfo(info);
	}
	
	/**
	 * Tells whether or not the current cluster is terminal
	 */
	public boolean isTerminal(){
		return getNode(current).isTerminal();
		
	}
	
	/**
	 * Defines the nature of the current cluster 
	 */
	public void setTerminal(boolean isTerminal){
		getNode(current).setTerminal(isTerminal);
	}
	
	/**
	 * Allows to set the opened icon of the current node
	 * @param icon relative path of the open icon
	 */
	public void setOpenedIcon(String icon){
		getNode(current).setOpenedIcon(icon);
	}
	
	/**
	 * Gets the path to the opened icon 
	 */
	public String getOpenedIcon(){
		return getNode(current).getOpenedIcon();
	}
	
	/**
	 * Allows to set the closed icon of the current node
	 * @param icon relative path of the close icon
	 */
	public void setClosedIcon(String icon){
		getNode(current).setClosedIcon(icon);
	}
	
	/**
	 * Gets the path to the closed icon 
	 */
	public String getClosedIcon(){
		return getNode(current).getClosedIcon();
	}
	
	/**
	 * The treeView is meant to be only in one selected node at the time. This
	 * permits to see what was the previous selection before even if the current
	 * node change during the user browsing in the tree (using children, remove,
	 * and so on).
	 * @return true if the current node is selected, false otherwise
	 */
	public boolean isSelected(){
		// check that the consistency is guarantied
		TreeViewNode node = getNode(current);
		// The selected flag of a node and selectedId must agree.
		Assert.check(node != null && node.isSelected() ? node.getUniqueId().equals(selectedId) : true, "selectedId_ inconsistant");
		return node.isSelected();
	}
	
	/**
	 * Set the current node as selected or unselected depending on the boolean flag
	 * @param flag true if the user wants to enables the selected state, 
	 * false otherwise.	
	 */
	public void setSelected(boolean flag){
		TreeViewNode node = getNode(current);
		// The previous selection is cleared first, so at most one node stays selected. Unselecting
		// a node that is not selected leaves selectedId as it was.
		if(flag ){
			// search for a potential previous selected node
			if(selectedId != null){
				TreeViewNode selectedNode = getNode(selectedId);
				selectedNode.setSelected(false);
			}
			// change the current selected node
			selectedId = current;
		}else if(node.isSelected())
			selectedId = null; 
		node.setSelected(flag);
	}
	
	/**
	 * Tells whether the node is displayed opened or closed.
	 */
	public boolean isOpened(){
		return getNode(current).isOpened();
	}
	
	/**
	 * Set the display state (opened or closed) of the current node (depending on the flag)
	 * @param flag if true, the opened state is set, closed state otherwise.
	 */
	public void setOpened(boolean flag){
		getNode(current).setOpened(flag);
	}
	
	/**
	 * Launch the opened state if the current node is supposed to be displayed closed and
	 * vice-versa
	 */
	public void openClose(){
		TreeViewNode node = getNode(current);
		node.setOpened(!node.isOpened());
	}
	
	/**
	 * Return an iterator containing the unique IDs' of the current node children.
	 * @return an iterator containing uniqueIds of each node children, or <code>null</code>
	 * if the current node has no children
	 */
	public Iterator getChildrenId(){
		// Ids are copied out so callers never hold nodes. Returns null, not an empty iterator,
		// when getChildren returns null.
		Iterator it = getNode(current).getChildren();
		if(it == null) return null;
		ArrayList list = new ArrayList();
		while(it.hasNext()){
			list.add(((TreeViewNode) it.next()).getUniqueId());
		}
		return list.iterator();
	}
	
	/**
	 * Tells whether the current node has children or not
	 * @return true if the current node has sub nodes
	 */
	public boolean hasChildren(){
		return getNode(current).getChildren() != null;		
	}
	
	/**
	 * Return the unique ID of the current node father
	 * @return a unique ID of the father of the current node or <code>null</code> if there is not any father
	 */
	public String getFatherId(){
		TreeViewNode node = getNode(current);
		// The father is searched from the root and is null for the root itself.
		TreeViewNode father = (TreeViewNode) root.findFather(node);
		return father == null ? null : father.getUniqueId();
	}
	
	
	/**
	 * Add a child to the current node. If the current node is terminal, no node is
	 * added and the method returns <code>null</code>.
	 * @param info Information of the node being added as a child
	 * @return the unique ID of the node beeing added or <code>null</code> if
	 * the operation cannot be performed
	 */
	public String addChild(Info info){
		return addChild(info, false, false);
	}
	
	/**
	 * This method add a child to to the current node.
	 * @param info informations of the node being added
	 * @param terminal define the terminal state of the node
	 * @param opened define the opening state of the node
	 * @return the uniqueId of the node added or <code>null</code> if no node is added.
	 * @see #addChild(Info)
	 */
	public String addChild(Info info, boolean terminal, boolean opened){
		TreeViewNode node = getNode(current);
		// -- check whether the current node supports children --
		if(node.isTerminal()) return null;
		
		
		// Ids are decimal strings of the counter, unique for the tree's lifetime.
		String id = Integer.toString(nextId);
		nextId++;
		TreeViewNode child = new TreeViewNode(id);
		
		// -- initiaisation of the new node --
		child.setInfo(info);
		child.setTerminal(terminal);
		child.setOpened(opened);
		child.setSelected(false);
		child.setOpenedIcon(null);
		child.setClosedIcon(null);

		
		// -- add new node to the tree --
		nodes.put(id, child);
		node.addChild(child);
		
		return id;
	}
	
	/**
	 * Remove the current node of the tree with its associated sub-tree (in the
	 * case where children are present).
	 *  
	 * If the current node has no father, nothing is performed and no
	 * node is removed.
	 * If the selected node is among the removed nodes, the selection is
	 * cleared.
	 */
	public void remove(){
		TreeViewNode node = getNode(current);
		TreeViewNode father = (TreeViewNode) root.findFather(node);
		// The virtual root has no father, so it is never removed. Use clearAll to empty the tree.
		if(father == null) return;
		father.removeChild(node);
		// The node is detached first, then its subtree ids are dropped from nodes. Current still
		// names the removed id afterwards.
		node.applyMethod( new NodeRemover(this) );
		
	}
	
	/**
	 * Get the unique id of the selected node.
	 * @return the Id of the selected node, <code>null</code> if no node is selected.
	 */
	public String getSelectedId(){
		// Consistency check: a non-null selectedId must name an existing node.
		Assert.check(selectedId == null || getNode(selectedId) != null, "incoherent selectedId_");
		return selectedId;
	}
	
	/**
	 * Get the virtual root node
	 * @return unique ID of the virtual root node.
	 */
	public String getVirtualRoot(){
		return root.getUniqueId();
	}
	
	/**
	 * clear the whole content of the tree and brings back the tree in its genesis status
	 * with only a virtual root. This immediatly implies node removal and no selection
	 * will remains available.
	 */
	public void clearAll(){
		// The new root takes the next id, so the old ids stay unused. Current moves to the root
		// and the selection is cleared.
		String id = Integer.toString(nextId);
		root = new TreeViewNode(id);
		nextId ++;
		nodes = new HashMap();
		nodes.put(id, root);
		selectedId = null;
		current = id;
	}
	
	/**
	 * return the node associated to the uniqueId, or <code>null</code> if there is no such node.
	 */
	private TreeViewNode getNode(String id){
		return (TreeViewNode) nodes.get(id);
	}
	
	/**
	 * Allows to set any node of the tree to the state of current node. From this
	 * new node as current, the user can obtain any information in this state.
	 * The ID is not checked.
	 * @param id the ID of the new current node
	 */
	public void setCurrent(String id){
		current = id;
	}
	
	public String getCurrent(){
		return current;
	}
	
	/**
	 * Check whether a given ID exists inside for the current tree. If the ID doesn't
	 * appear in the tree, then <code>false</code> is returned. This must be interpreted
	 * as "node doesn't exists" or "node has been removed".
	 */
	public boolean exists(String id){
		return getNode(id) != null;
	}
	
	public TreeViewNode getRoot(){
		return root;
	}
}
