/*
 * Stand-in for the HTML to text converter of AskOnce's summarizer library (com.askonce.summary.html),
 * which is not to be had. It hands the parsing on to jsoup (org.jsoup:jsoup); the text of each block
 * element (paragraph, heading, list item, cell...) and each <br> ends a line.
 */
package com.askonce.summary.html;

import java.io.IOException;
import java.io.InputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

public class Html2Text {
  /** Converts an HTML document, its charset read from the document or else taken as UTF-8. */
  public String convertHtml(InputStream in) throws IOException {
    return convertHtml(in, null);
  }

  public String convertHtml(InputStream in, String charset) throws IOException {
    final StringBuilder text = new StringBuilder();
    Jsoup.parse(in, charset, "").body().traverse(new NodeVisitor() {
      public void head(Node node, int depth) {
        if (node instanceof TextNode) {
          text.append(((TextNode) node).text());
        } else if (node instanceof Element && (((Element) node).isBlock() || ((Element) node).nameIs("br"))) {
          text.append('\n');
        }
      }

      public void tail(Node node, int depth) {
        if (node instanceof Element && ((Element) node).isBlock()) {
          text.append('\n');
        }
      }
    });
    return text.toString().replaceAll("[ \\t\\x0B\\f\\r\\u00A0]+", " ").replaceAll(" ?\n[\\s]*", "\n").trim();
  }
}
