package calrevik.util.report;

import java.util.Vector;

/** Node of a report template tree, made by the ReportParser.
	A node has a type, a value (a text, an attribute name...), and
	children when it holds other nodes.
*/

public class ReportNode implements ReportItem {

	private int type;
	private String value;
	private Vector children = new Vector();
	private ReportNode nameNode = null;

	public ReportNode(int type, String value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	/** @return the children, <code>null</code> if the node has none */
	public ReportItem[] getChildren() {
		if (children.isEmpty())
			return null;
		ReportItem[] items = new ReportItem[children.size()];
		children.copyInto(items);
		return items;
	}

	/** @return the node naming the attribute a field node shows */
	public ReportNode getNameNode() {
		return nameNode;
	}

	void addChild(ReportNode child) {
		children.addElement(child);
	}

	void setNameNode(ReportNode node) {
		nameNode = node;
	}
}
