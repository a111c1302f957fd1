package calrevik.util.report;

/** Item of a report template tree.
	@see ReportNode
*/

public interface ReportItem {
}
