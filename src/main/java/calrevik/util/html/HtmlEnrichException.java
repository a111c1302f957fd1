package calrevik.util.html;

/** Thrown when a page can't be enriched.
	@see HtmlEnricher
*/

public class HtmlEnrichException extends Exception {

	public HtmlEnrichException(String msg) {
		super(msg);
	}
}
