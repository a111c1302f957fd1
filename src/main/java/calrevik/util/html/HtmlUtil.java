package calrevik.util.html;

/** HTML utilities of the server side: the same as the web
	application's {@link calrevik.jspapi.util.HtmlUtil}.
*/

public class HtmlUtil extends calrevik.jspapi.util.HtmlUtil {
}
