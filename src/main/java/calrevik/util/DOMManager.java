package calrevik.util;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Output of DOM documents.
*/

public final class DOMManager {

	private DOMManager() {
	}

	/** Write a DOM document as XML text.
		@param out the writer the XML is written to
		@param doc the document to write
		@throws IOException if the document can't be written
	*/
	public static void generateXML(Writer out, Document doc) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(out));
		}
		catch (TransformerException e) {
			IOException ioe = new IOException("Can't write the XML document: " + e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
		out.flush();
	}
}
