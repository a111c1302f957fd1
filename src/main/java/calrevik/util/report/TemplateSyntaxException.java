package calrevik.util.report;

/** Thrown when a report template can't be parsed.
*/

public class TemplateSyntaxException extends Exception {

	public TemplateSyntaxException(String msg) {
		super(msg);
	}
}
