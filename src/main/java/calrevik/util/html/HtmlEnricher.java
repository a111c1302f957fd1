package calrevik.util.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Enriches an HTML page: a base reference to the page address is added
	at the start of the page head, so that its relative links still work once
	it is served from elsewhere, and the header content at the end of the head;
	the info content is added at the start of the page body.
	<p>
	The page bytes are kept as they are (read and written as ISO-8859-1).
*/

public class HtmlEnricher {

	/**
	 * ISO-8859-1 maps each byte to one char and back, so pages in any encoding pass through
	 * unchanged.
	 */
	private static final String ENCODING = "ISO-8859-1";

	/**
	 * Requiring whitespace or > after "head" keeps a <header> tag from matching.
	 */
	private static final Pattern HEAD_START = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HEAD_END = Pattern.compile("</head\\s*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern BODY_START = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HTML_START = Pattern.compile("<html[^>]*>", Pattern.CASE_INSENSITIVE);

	private byte[] headerContent = new byte[0];
	private byte[] infoContent = new byte[0];

	public HtmlEnricher() {
	}

	/** @param content the HTML added to the head of the page */
	public void setHeaderContent(byte[] content) {
		headerContent = content;
	}

	/** @param content the HTML added at the start of the page body */
	public void setInfoContent(byte[] content) {
		infoContent = content;
	}

	/** Write the enriched page.
		@param page the address of the page
		@param in the page content
		@param out the stream the enriched page is written to
		@throws HtmlEnrichException if the content is not an HTML page
	*/
	public void enrich(URL page, InputStream in, OutputStream out)
		throws HtmlEnrichException, IOException
	{
		StringBuffer html = new StringBuffer(new String(in.readAllBytes(), ENCODING));

		Matcher body = BODY_START.matcher(html);
		// Checked first, so a page with no body throws before anything is written to out.
		if (!body.find())
			throw new HtmlEnrichException("No body in the page " + page);
		html.insert(body.end(), new String(infoContent, ENCODING));

		String base = "<base href=\"" + HtmlUtil.getHTMLString(page.toString()) + "\">";
		String header = new String(headerContent, ENCODING);
		Matcher headStart = HEAD_START.matcher(html);
		Matcher htmlStart = HTML_START.matcher(html);
		if (headStart.find()) {
			// Placed right after the head tag, so the base precedes every relative link in the
			// head.
			html.insert(headStart.end(), base);
			Matcher headEnd = HEAD_END.matcher(html);
			// Searched again because the insertion shifted the text; with no </head>, the header
			// goes right after the base.
			html.insert(headEnd.find() ? headEnd.start() : headStart.end() + base.length(), header);
		}
		else if (htmlStart.find()) {
			html.insert(htmlStart.end(), "<head>" + base + header + "</head>");
		}
		else {
			// With neither a head nor an html tag, a head is put at the very start.
			html.insert(0, "<head>" + base + header + "</head>");
		}
		out.write(html.toString().getBytes(ENCODING));
		out.flush();
	}
}
