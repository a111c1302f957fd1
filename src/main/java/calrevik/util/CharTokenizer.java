/*
 * Splits a string so that each delimiter character is a token by itself and each run of other
 * characters is one token. Delimiters are held in a boolean table that spans the smallest to the
 * largest delimiter code. Callers set the input, then loop on hasMore and next; each next returns
 * a token's start offset, and the token ends at the following start or at the input's end.
 */
package calrevik.util;

public class CharTokenizer {

  private int minChar;
  private int maxChar;
  private boolean[] charMap;
  private String input;
  private int position;

  public CharTokenizer(String input, String delims) {
    this(delims);
    setInput(input);
  }

  public CharTokenizer(String delims) {
    int min = Integer.MAX_VALUE;
    int max = -1;
    int i, len = delims.length();
    char c;
    for (i = 0; i < len; i++) {
      c = delims.charAt(i);
      if (c < min) {
        min = c;
      }
      if (c > max) {
        max = c;
      }
    }
    // The table is indexed by code minus min, so delims ",;" give 16 entries, with true only at
    // both ends.
    charMap = new boolean[max - min + 1];
    len = charMap.length;
    for (i = 0; i < len; i++) {
      charMap[i] = false;
    }
    len = delims.length();
    for (i = 0; i < len; i++) {
      c = delims.charAt(i);
      charMap[c - min] = true;
    }
    maxChar = max;
    minChar = min;
  }

  public boolean hasMore() {
    return position < input.length();
  }

  public void setInput(String input) {
    if (input == null) {
      this.input = "";
    } else {
      this.input = input;
    }
    position = 0;
  }

  /**
   * For "a,bc" with delimiter "," it returns 0, then 1, then 2.
   */
  public int next() {
    int start = position;
    advance();
    return start;
  }

  private void advance() {
    int len = input.length();
    if (position >= len) {
      return;
    }

    // a delimiter is a token of its own
    char c = input.charAt(position);
    if ((c >= minChar) && (c <= maxChar) && charMap[c - minChar]) {
      position++;
      return;
    }

    position++;
    if (position >= len) {
      return;
    }

    // skip to the next delimiter
    c = input.charAt(position);
    while ((position < len)
        && ((c < minChar)
        || (c > maxChar)
        || !charMap[c - minChar])) {
      position++;
      if (position >= len) {
        break;
      }
      c = input.charAt(position);
    }
  }

}
