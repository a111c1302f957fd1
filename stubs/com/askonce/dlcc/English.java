/*
 * Helper of the stand-ins for AskOnce's libraries (com.askonce.dlcc, .profile, .summary), which are not to
 * be had: Carrot2's English language components (org.carrot2:carrot2-core), loaded once, and the content
 * words of a text (lower case, stop words left out).
 */
package com.askonce.dlcc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
}
