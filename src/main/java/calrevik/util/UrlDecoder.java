/*
 * Decodes URL-encoded text: '+' becomes a space, '%' followed by two hex digits becomes the
 * character with that code, and everything else is copied; a bad escape raises DataException.
 */
package calrevik.util;

import calrevik.data.DataException;

public final class UrlDecoder {

  public static final String decode(String encodedText) throws DataException
  {
    if (encodedText.equals(""))
      return encodedText;

    // Decoding never lengthens text, so the input length is enough, and only the first j slots are
    // returned.
    char [] decodedText = new char[encodedText.length()];

    int i, j;

    for (i=0, j=0; i< encodedText.length(); i++)
    {
      char currentChar=encodedText.charAt(i);

      switch(currentChar)
      {
        case '+':
          decodedText[j++]=' ';
          break;

        case '%':
          try
          {
            // Each escape yields one char, so "%C3%A9" gives the two chars U+00C3 and U+00A9, not
            // one UTF-8 character.
            decodedText[j++]=(char) Integer.parseInt(encodedText.substring(i+1, i+3), 16);
            i+=2;
            break;
          }
          catch (NumberFormatException | StringIndexOutOfBoundsException exception)
          {
            // A truncated escape such as "a%2" fails in substring and is reported as "%2 is an
            // invalid code".
            throw new DataException(encodedText.substring(i, Math.min(i+3, encodedText.length()))+" is an invalid code");
          }

        default:
          decodedText[j++]=currentChar;
          break;
      }
    }

    return String.valueOf(decodedText, 0, j);
  }
}
