/*
 * Stand-in for the summarizer of AskOnce's library (com.askonce.summary), which is not to be had. The text
 * is cut into sentences (at line ends and with java.text.BreakIterator); the keywords are the query's
 * keywords found in the text, then the text's most frequent words (stop words left out, see
 * com.askonce.dlcc.English); the summary keeps, in the text's order, the sentences that hold most keywords.
 */
package com.askonce.summary;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.askonce.dlcc.English;

public class SummaryFactory {
  private static final int MAX_KEYWORDS = 10;
  private static final int MAX_SENTENCES = 10;

  /**
   * @param text the text to summarize
   * @param queryKeywords the query's keywords, or null
   */
  public static Summary create(String text, String[] queryKeywords) {
    List all = new ArrayList();
    BreakIterator breaks = BreakIterator.getSentenceInstance(Locale.ENGLISH);
    String[] lines = text.split("\\s*\n\\s*");
    for (int l = 0; l < lines.length; l++) {
      breaks.setText(lines[l]);
      for (int start = breaks.first(), end = breaks.next(); end != BreakIterator.DONE; start = end, end = breaks.next()) {
        String sentence = lines[l].substring(start, end).trim();
        if (sentence.length() > 0) {
          all.add(sentence);
        }
      }
    }

    List keywords = new ArrayList();
    for (int i = 0; queryKeywords != null && i < queryKeywords.length; i++) {
      if (!keywords.contains(queryKeywords[i]) && Summary.holds(text, queryKeywords[i])) {
        keywords.add(queryKeywords[i]);
      }
    }
    final Map counts = new HashMap();
    for (Iterator w = English.words(text).iterator(); w.hasNext(); ) {
      String word = (String) w.next();
      counts.put(word, Integer.valueOf(counts.containsKey(word) ? ((Integer) counts.get(word)).intValue() + 1 : 1));
    }
    List words = new ArrayList(counts.keySet());
    words.sort((a, b) -> {
      int order = ((Integer) counts.get(b)).compareTo((Integer) counts.get(a));
      return order != 0 ? order : ((String) a).compareTo((String) b);
    });
    for (Iterator w = words.iterator(); w.hasNext() && keywords.size() < MAX_KEYWORDS; ) {
      String word = (String) w.next();
      if (((Integer) counts.get(word)).intValue() > 1 && !containsIgnoreCase(keywords, word)) {
        keywords.add(word);
      }
    }

    final int[] scores = new int[all.size()];
    List order = new ArrayList();
    for (int s = 0; s < all.size(); s++) {
      for (int k = 0; k < keywords.size(); k++) {
        if (Summary.holds((String) all.get(s), (String) keywords.get(k))) {
          scores[s] += queryKeywords != null && contains(queryKeywords, (String) keywords.get(k)) ? 2 : 1;
        }
      }
      if (scores[s] > 0) {
        order.add(Integer.valueOf(s));
      }
    }
    order.sort((a, b) -> scores[((Integer) b).intValue()] - scores[((Integer) a).intValue()]);
    if (order.size() > MAX_SENTENCES) {
      order = order.subList(0, MAX_SENTENCES);
    }
    Collections.sort(order);
    List sentences = new ArrayList();
    for (Iterator s = order.iterator(); s.hasNext(); ) {
      sentences.add(all.get(((Integer) s.next()).intValue()));
    }
    return new Summary(keywords, sentences);
  }

  private static boolean contains(String[] strings, String string) {
    for (int i = 0; i < strings.length; i++) {
      if (strings[i].equals(string)) {
        return true;
      }
    }
    return false;
  }

  private static boolean containsIgnoreCase(List strings, String string) {
    for (Iterator i = strings.iterator(); i.hasNext(); ) {
      if (((String) i.next()).equalsIgnoreCase(string)) {
        return true;
      }
    }
    return false;
  }
}
