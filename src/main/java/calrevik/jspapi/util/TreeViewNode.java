package calrevik.jspapi.util;

import calrevik.util.pattern.TreeNode;

/**
 * This class is used by the TreeView structure to store informations and control
 * each cluster. This class is the only one used inside a tree to control the
 * nodes.
 */
public class TreeViewNode extends TreeNode {
	// -- Variable attributes --
	
	/**
	 * unique identification for the node.
	 */
	private String uniqueId;
	/**
	 * A new node is closed, non-terminal, unselected, with no icons and no info.
	 */
	private boolean opened;
	private boolean terminal;
	private boolean selected;
		
	/**
	 * Unique icon used when the subtree is shown.
	 */ 
	private String openedIcon;
	
	/**
	 * Unique icon used when the subtree is hidden
	 */
	private String closedIcon;
	
	/**
	 * Represents the information associated to the node. Each node carries an information
	 * which represents an object suitable for the tree manipulation
	 */
	private Info info = null;
	
	// -- Methods --
	protected TreeViewNode(String id){
		// Protected, so nodes are made by TreeView (addChild, clearAll) or subclasses.
		opened = false;
		terminal = false;
		openedIcon = null;
		closedIcon = null;
		selected=false;
		uniqueId = id;
	}
	
	/**
	 * Tells whether or not the current node is opened
	 * @return true if the node is opened
	 */
	public final boolean isOpened(){
		return opened;
	}


	/**
	 * Sets whether the current node is opened
	 * @param flag opened state of the node
	 */
	protected final void setOpened(boolean flag){
		opened = flag;
	}

	/**
	 * Tells whether the current node is terminal
	 * @return the terminal nature of  the node
	 */
	public final boolean isTerminal(){
		return terminal;
	}

	/**
	 * Allows to specify the nature of the node (terminal or not).
	 * @param flag nature of the node
	 */
	protected final void setTerminal(boolean flag){
		terminal = flag;
	}

	/**
	 * Tells whether the current node is selected or not
	 * @return true if the node is selected, false otherwise
	 */
	public final boolean isSelected(){
		return selected;
	}

	/**
	 * Sets whether the current node is selected
	 * @param flag selected state of the node
	 */
	protected final void setSelected(boolean flag){
		// This does not update TreeView.selectedId. Go through TreeView.setSelected to keep both
		// in step.
		selected = flag;
	}

	/**
	 * Return the icon used in the opened state of the node
	 * @return the locating path to the icon used in the opened state (if any)
	 */
	public final String getOpenedIcon(){
		return openedIcon;
	}

	/**
	 * set the icon associated to the opened state of the current node
	 * @param icon contains the icon path. If there is no icon, a null pointer is used.
	 */
	protected final void setOpenedIcon(String icon){
		openedIcon = icon;
	}
	
	/**
	 * Return the icon used in the closed state of the node
	 * @return the locating path to the icon used in the closed state (if any)
	 */
	public final String getClosedIcon(){
		return closedIcon;
	}

	/**
	 * set the icon associated to the closed state of the current node
	 * @param icon contains the icon path. If there is no icon, a null pointer is used.
	 */
	protected final void setClosedIcon(String icon){
		closedIcon = icon;
	}


	/**
	 * Allows to access the information stored into the node.
	 * @return the information of the node or <code>null</code> if there is
	 * nothing.
	 */
	public final Info getInfo(){
		// Null until setInfo is called. TreeView.addChild stores whatever info it is given, null
		// included.
		return info;
	}

	/**
	 * Allows to store any information to the current cluster. 
	 * @param info represents the informations of the cluster 
	 * @see Info
	 */
	protected final void setInfo(Info info){
		this.info = info;
	}

	/**
	 * Return the unique identification associated to the cluster.
	 * 
	 * <b>This ID is set at the creation of a node and is not modified
	 * during the node life time</b>
	 */
	public String getUniqueId(){
		// No setter exists. The id is the key in TreeView.nodes, so it must stay fixed.
		return uniqueId;
	}
}
