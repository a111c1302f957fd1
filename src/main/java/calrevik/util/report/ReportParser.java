package calrevik.util.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Stack;

/** Parser of the report templates (UTF-8 text).
	<p>
	A template is made of sections, <code>${header}...${/header}</code>,
	<code>${row}...${/row}</code>, <code>${separator}...${/separator}</code>,
	<code>${footer}...${/footer}</code> (and <code>title</code>, <code>groups</code>,
	<code>summary</code>, <code>details</code> for the applet reports); text out of
	the sections is a comment. In a section, the text is copied as it is and
	the tags are replaced by the report data:
	<ul>
	<li>query: <code>${queryName}</code>, <code>${queryDescription}</code>,
	<code>${date}</code>, <code>${resultCount}</code>, <code>${shownCount}</code>,
	<code>${queryId}</code>, <code>${reportTitle}</code>, <code>${lineWidth}</code>,
	<code>${locale xx}</code> (switches the language of the messages);</li>
	<li>result: <code>${value name}</code>, <code>${display name}</code>,
	<code>${urlValue name}</code> for the attribute of the given name;
	<code>${field name}...${/field}</code> shown only when the result has the attribute;
	<code>${attributes}...${/attributes}</code> repeated for each attribute,
	<code>${attributes except a,b}</code> skipping some of them,
	<code>${otherAttributes}...${/otherAttributes}</code> for the attributes
	not shown yet; in these loops <code>${attributeName}</code> and
	<code>${attributeValue}</code>.</li>
	</ul>
*/

public class ReportParser {

	static final int ROOT = 0;
	static final int TEXT = 1;
	static final int SECTION = 2;
	static final int NAME = 18;

	private static final String[] SECTIONS =
		{ "header", "row", "separator", "footer", "title", "groups", "summary", "details" };

	/** Tags: name, type, block or leaf, argument needed. */
	private static final Object[][] TAGS = {
		{ "field", Integer.valueOf(17), Boolean.TRUE, Boolean.TRUE },
		{ "attributes", Integer.valueOf(20), Boolean.TRUE, Boolean.FALSE },
		{ "otherAttributes", Integer.valueOf(22), Boolean.TRUE, Boolean.FALSE },
		{ "value", Integer.valueOf(4), Boolean.FALSE, Boolean.TRUE },
		{ "display", Integer.valueOf(5), Boolean.FALSE, Boolean.TRUE },
		{ "urlValue", Integer.valueOf(24), Boolean.FALSE, Boolean.TRUE },
		{ "queryName", Integer.valueOf(6), Boolean.FALSE, Boolean.FALSE },
		{ "queryDescription", Integer.valueOf(7), Boolean.FALSE, Boolean.FALSE },
		{ "date", Integer.valueOf(8), Boolean.FALSE, Boolean.FALSE },
		{ "resultCount", Integer.valueOf(9), Boolean.FALSE, Boolean.FALSE },
		{ "attributeName", Integer.valueOf(14), Boolean.FALSE, Boolean.FALSE },
		{ "attributeValue", Integer.valueOf(15), Boolean.FALSE, Boolean.FALSE },
		{ "queryId", Integer.valueOf(25), Boolean.FALSE, Boolean.FALSE },
		{ "reportTitle", Integer.valueOf(26), Boolean.FALSE, Boolean.FALSE },
		{ "lineWidth", Integer.valueOf(27), Boolean.FALSE, Boolean.FALSE },
		{ "shownCount", Integer.valueOf(28), Boolean.FALSE, Boolean.FALSE },
		{ "locale", Integer.valueOf(29), Boolean.FALSE, Boolean.TRUE }
	};

	private static Hashtable tags = new Hashtable();

	static {
		for (int i = 0; i < TAGS.length; i++) {
			tags.put(TAGS[i][0], TAGS[i]);
		}
	}

	private Reader reader;

	public ReportParser(Reader reader) {
		this.reader = reader;
	}

	public ReportParser(InputStream in) {
		ReInit(in);
	}

	/** Parse another template with this parser.
		@param in the UTF-8 template
	*/
	public void ReInit(InputStream in) {
		reader = new InputStreamReader(in, StandardCharsets.UTF_8);
	}

	/** Release the template reader. */
	public void cleanUp() {
		try {
			if (reader != null) reader.close();
		}
		catch (IOException e) {}
		reader = null;
	}

	/** Read and parse the template.
		@return the root node; its children are the sections
		@throws TemplateSyntaxException if a tag is unknown, misplaced or not closed
	*/
	public ReportNode createTree() throws TemplateSyntaxException {
		String text = readAll();
		ReportNode root = new ReportNode(ROOT, null);
		Stack open = new Stack();
		open.push(root);
		int pos = 0;

		while (pos < text.length()) {
			int start = text.indexOf("${", pos);
			if (start < 0) start = text.length();
			if (start > pos && open.size() > 1) {
				((ReportNode) open.peek()).addChild(new ReportNode(TEXT, text.substring(pos, start)));
			}
			if (start == text.length()) break;

			int end = text.indexOf('}', start);
			if (end < 0)
				throw new TemplateSyntaxException("Unclosed tag at " + start);
			String tag = text.substring(start + 2, end).trim();
			pos = end + 1;

			String name = tag;
			String arg = null;
			int space = tag.indexOf(' ');
			if (space > 0) {
				name = tag.substring(0, space);
				arg = tag.substring(space + 1).trim();
			}
			ReportNode current = (ReportNode) open.peek();

			if (name.startsWith("/")) {
				name = name.substring(1);
				if (open.size() == 1 || !name.equals(blockName(current)))
					throw new TemplateSyntaxException("Unexpected end tag ${" + tag + "}");
				open.pop();
			}
			else if (isSection(name)) {
				if (open.size() > 1)
					throw new TemplateSyntaxException("Section ${" + name + "} inside another one");
				ReportNode section = new ReportNode(SECTION, name);
				root.addChild(section);
				open.push(section);
			}
			else {
				Object[] def = (Object[]) tags.get(name);
				if (def == null || open.size() == 1)
					throw new TemplateSyntaxException("Unknown or misplaced tag ${" + tag + "}");
				if (((Boolean) def[3]).booleanValue() != (arg != null) && !name.equals("attributes"))
					throw new TemplateSyntaxException("Wrong argument in tag ${" + tag + "}");

				int type = ((Integer) def[1]).intValue();
				if (name.equals("attributes") && arg != null) {
					if (!arg.startsWith("except "))
						throw new TemplateSyntaxException("Wrong argument in tag ${" + tag + "}");
					type = 21;
					arg = arg.substring("except ".length()).trim();
				}
				ReportNode node = new ReportNode(type, arg);
				if (type == 17)
					node.setNameNode(new ReportNode(NAME, arg));
				current.addChild(node);
				if (((Boolean) def[2]).booleanValue())
					open.push(node);
			}
		}
		if (open.size() > 1)
			throw new TemplateSyntaxException("Missing end of ${" + blockName((ReportNode) open.peek()) + "}");
		return root;
	}

	private String blockName(ReportNode node) {
		switch (node.getType()) {
			case SECTION: return node.getValue();
			case 17: return "field";
			case 20:
			case 21: return "attributes";
			case 22: return "otherAttributes";
			default: return null;
		}
	}

	private boolean isSection(String name) {
		for (int i = 0; i < SECTIONS.length; i++) {
			if (SECTIONS[i].equals(name)) return true;
		}
		return false;
	}

	private String readAll() throws TemplateSyntaxException {
		if (reader == null)
			throw new TemplateSyntaxException("No template to parse");
		StringWriter b = new StringWriter();
		try {
			reader.transferTo(b);
		}
		catch (IOException e) {
			throw new TemplateSyntaxException("Can't read the template: " + e.getMessage());
		}
		return b.toString();
	}
}
