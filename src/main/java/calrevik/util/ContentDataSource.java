package calrevik.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

/** Content of a mail held in memory, for the Mailer.
*/

public class ContentDataSource implements DataSource {

	private byte[] content;
	private String mimeType;

	/** @param content the text, encoded in UTF-8
		@param mimeType the mime type of the content
	*/
	public ContentDataSource(String content, String mimeType)
		throws UnsupportedEncodingException
	{
		this(content.getBytes("UTF-8"), mimeType);
	}

	public ContentDataSource(byte[] content, String mimeType) {
		this.content = content;
		this.mimeType = mimeType;
	}

	/** @param content the stream the content is read from, up to its end
		@param mimeType the mime type of the content
	*/
	public ContentDataSource(InputStream content, String mimeType) throws IOException {
		this(content.readAllBytes(), mimeType);
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("ContentDataSource is read only");
	}

	public String getContentType() {
		return mimeType;
	}

	public String getName() {
		return "ContentDataSource";
	}
}
