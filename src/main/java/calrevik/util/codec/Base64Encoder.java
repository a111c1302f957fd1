package calrevik.util.codec;

import java.util.Arrays;
import java.util.Base64;

/**
 * Encodes binary data in Base64, with the standard table or with the URL safe
 * table ('-' and '_', no padding), on one line or in lines of 76 characters.
 */
public class Base64Encoder
{
	/** The standard table */
	public static final char[] ENCODING_TABLE =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/** The URL safe table: the text can be put in a URL without escaping */
	public static final char[] URL_ENCODING_TABLE =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

	private byte[] data;
	private char[] table = ENCODING_TABLE;
	private boolean lineFeedMode = false;

	public Base64Encoder(byte[] data)
	{
		this.data = data;
	}

	public void setEncodingTable(char[] table)
	{
		this.table = table;
	}

	/**
	 * @param lineFeedMode true to cut the text in lines of 76 characters
	 */
	public void setLineFeedMode(boolean lineFeedMode)
	{
		this.lineFeedMode = lineFeedMode;
	}

	/**
	 * @return the encoded data
	 */
	public String processString()
	{
		Base64.Encoder encoder = lineFeedMode ? Base64.getMimeEncoder(76, new byte[] { '\n' }) : Base64.getEncoder();
		String result = encoder.encodeToString(data);
		if (Arrays.equals(table, URL_ENCODING_TABLE))
			result = result.replace('+', '-').replace('/', '_').replace("=", "");
		return result;
	}
}
