package calrevik.util.codec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Decodes Base64 text written with the standard table (line feeds allowed) or
 * with the URL safe table (see Base64Encoder).
 */
public class Base64Decoder
{
	/** The standard table: the value of each character, -1 if it is not in the table */
	public static final byte[] DECODING_TABLE = decodingTable(Base64Encoder.ENCODING_TABLE);

	/** The URL safe table */
	public static final byte[] URL_DECODING_TABLE = decodingTable(Base64Encoder.URL_ENCODING_TABLE);

	private String text;
	private byte[] table = DECODING_TABLE;

	public Base64Decoder(String text)
	{
		this.text = text;
	}

	public void setDecodingTable(byte[] table)
	{
		this.table = table;
	}

	/**
	 * @return the decoded data
	 * @throws Base64FormatException if the text is not valid Base64
	 */
	public byte[] processBytes()
		throws Base64FormatException
	{
		try
		{
			if (Arrays.equals(table, URL_DECODING_TABLE))
				return Base64.getUrlDecoder().decode(text.trim());
			return Base64.getMimeDecoder().decode(text);
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64FormatException("Invalid Base64 text. Caught:" + e.getMessage());
		}
	}

	/**
	 * @return the decoded data as a text (UTF-8)
	 * @throws Base64FormatException if the text is not valid Base64
	 */
	public String processString()
		throws Base64FormatException
	{
		return new String(processBytes(), StandardCharsets.UTF_8);
	}

	private static byte[] decodingTable(char[] encodingTable)
	{
		byte[] result = new byte[128];
		Arrays.fill(result, (byte) -1);
		for (int i = 0; i < encodingTable.length; i++)
			result[encodingTable[i]] = (byte) i;
		return result;
	}
}
