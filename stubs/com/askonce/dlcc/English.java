/*
 * Helper of the stand-ins for AskOnce's libraries (com.askonce.dlcc, .profile, .summary), which are not to
 * be had: Carrot2's English language components (org.carrot2:carrot2-core), loaded once, the content
 * words of a text (lower case, stop words left out) and the relevant attributes of the documents.
 */
package com.askonce.dlcc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.carrot2.language.LanguageComponents;
import org.carrot2.language.LanguageComponentsLoader;
import org.carrot2.language.StopwordFilter;

public final class English {
  private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
  private static LanguageComponents components;

  private English() {
  }

  public static synchronized LanguageComponents components() {
    if (components == null) {
      try {
        components = new LanguageComponentsLoader().limitToLanguages("English")
            .load(LanguageComponentsLoader.loadProvidersFromSpi(English.class.getClassLoader()))
            .language("English");
      } catch (IOException e) {
        throw new IllegalStateException("Carrot2 English language components not found", e);
      }
    }
    return components;
  }

  /** The words of the text, in lower case, without stop words and one-letter words. */
  public static List words(String text) {
    List words = new ArrayList();
    StopwordFilter filter = components().get(StopwordFilter.class);
    Matcher matcher = WORD.matcher(text);
    while (matcher.find()) {
      String word = matcher.group().toLowerCase();
      if (word.length() > 1 && filter.test(word)) {
        words.add(word);
      }
    }
    return words;
  }

  /** The names of a comma separated attribute list, or null (all attributes) when it names none. */
  public static String[] attributeNames(String attributes) {
    StringTokenizer tokenizer = new StringTokenizer(attributes == null ? "" : attributes, ", ");
    if (!tokenizer.hasMoreTokens()) {
      return null;
    }
    String[] names = new String[tokenizer.countTokens()];
    for (int i = 0; tokenizer.hasMoreTokens(); i++) {
      names[i] = tokenizer.nextToken();
    }
    return names;
  }

  /** Iterator of the names (String) of the document's attributes to read: the given ones, or all when null. */
  public static Iterator attributeNames(Document document, String[] names) {
    return names == null ? document.getAllAttributeNames() : List.of(names).iterator();
  }
}
