/*
 * Stand-in for the summary of AskOnce's summarizer library (com.askonce.summary), which is not to be had:
 * the keywords of a text and the sentences of the text that hold them. Built by SummaryFactory.
 */
package com.askonce.summary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class Summary {
  private List keywords;
  private List sentences;

  Summary(List keywords, List sentences) {
    this.keywords = keywords;
    this.sentences = sentences;
  }

  /** Iterator of the keywords (String): the query's keywords found in the text, then the text's own. */
  public Iterator getKeywords() {
    return keywords.iterator();
  }

  /** Iterator of the sentences (String) of the summary, in the text's order. */
  public Iterator getSentences() {
    return sentences.iterator();
  }

  /** Iterator of the indexes (Integer) of the summary's sentences that hold the keyword. */
  public Iterator getKeywordSentences(String keyword) {
    List indexes = new ArrayList();
    for (int i = 0; i < sentences.size(); i++) {
      if (holds((String) sentences.get(i), keyword)) {
        indexes.add(Integer.valueOf(i));
      }
    }
    return indexes.iterator();
  }

  public String getSentence(int index) {
    return (String) sentences.get(index);
  }

  /** Does the text hold the keyword as a whole word (case ignored)? */
  static boolean holds(String text, String keyword) {
    return Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(keyword) + "(?![\\p{L}\\p{N}])",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find();
  }
}
