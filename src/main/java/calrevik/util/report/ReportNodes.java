package calrevik.util.report;

import java.util.StringTokenizer;
import java.util.Vector;

/** Access to the parts of a report template tree.
	@see ReportParser
*/

public final class ReportNodes {

	private ReportNodes() {
	}

	public static ReportNode getHeaderNode(ReportNode root) {
		return getSection(root, "header");
	}

	public static ReportNode getFooterNode(ReportNode root) {
		return getSection(root, "footer");
	}

	public static ReportNode getRowNode(ReportNode root) {
		return getSection(root, "row");
	}

	/** @return the text between two rows, "" if the template has none */
	public static String getRowSeparator(ReportNode root) {
		return getText(getSection(root, "separator"));
	}

	public static ReportNode getGroups(ReportNode root) {
		return getSection(root, "groups");
	}

	public static ReportNode getSummary(ReportNode root) {
		return getSection(root, "summary");
	}

	public static ReportNode getDetails(ReportNode root) {
		return getSection(root, "details");
	}

	public static String getTitle(ReportNode root) {
		return getText(getSection(root, "title"));
	}

	/** @param node an attribute loop with excluded names
		@return the names of the attributes the loop skips
	*/
	public static Vector getExcludedNames(ReportNode node) {
		Vector names = new Vector();
		if (node.getValue() != null) {
			StringTokenizer st = new StringTokenizer(node.getValue(), ",");
			while (st.hasMoreTokens()) {
				names.addElement(st.nextToken().trim());
			}
		}
		return names;
	}

	/** @return the section of the given name, null if the template has none */
	private static ReportNode getSection(ReportNode root, String name) {
		ReportItem[] sections = root.getChildren();
		for (int i = 0; sections != null && i < sections.length; i++) {
			ReportNode section = (ReportNode) sections[i];
			if (name.equals(section.getValue())) return section;
		}
		return null;
	}

	private static String getText(ReportNode section) {
		StringBuffer b = new StringBuffer();
		ReportItem[] items = (section == null) ? null : section.getChildren();
		for (int i = 0; items != null && i < items.length; i++) {
			ReportNode node = (ReportNode) items[i];
			if (node.getType() == ReportParser.TEXT) b.append(node.getValue());
		}
		return b.toString();
	}
}
