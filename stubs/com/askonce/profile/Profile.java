/*
 * Stand-in for the relevance-profile engine of AskOnce's library (com.askonce.profile), which is not to be
 * had. Per profile type, the documents given as positive and as negative examples each make a centroid of
 * word vectors (words of the type's relevant attributes, stop words left out, see com.askonce.dlcc.English);
 * a document ranks by how much nearer (cosine) it is to the positive centroid than to the negative one, and
 * the keywords of a side are the words that weigh most in its centroid over the other's.
 */
package com.askonce.profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.askonce.dlcc.Document;
import com.askonce.dlcc.English;

public class Profile {
  private List entries = new ArrayList();
  private Map relevantAttributes = new HashMap();

  /**
   * Sets the attributes whose words make the documents' vectors for a profile type.
   * @param attributes comma separated attribute names; all attributes when null or empty
   */
  public void setRelevantAttributes(String type, String attributes) {
    relevantAttributes.put(type, English.attributeNames(attributes));
  }

  public void addEntry(DocProfileEntry entry) {
    entries.add(entry);
  }

  /** Removes the entries of the same type and sign whose document equals the entry's. */
  public void removeEntry(DocProfileEntry entry) {
    for (Iterator i = entries.iterator(); i.hasNext(); ) {
      DocProfileEntry e = (DocProfileEntry) i.next();
      if (e.getType().equals(entry.getType()) && e.isPositive() == entry.isPositive()
          && e.getDocument().equals(entry.getDocument())) {
        i.remove();
      }
    }
  }

  public void clear() {
    entries.clear();
  }

  public int size() {
    return entries.size();
  }

  /** Iterator of all the entries (DocProfileEntry), in the order they were added. */
  public Iterator getEntries() {
    return new ArrayList(entries).iterator();
  }

  /** Iterator of the entries (DocProfileEntry) of a profile type. */
  public Iterator getEntries(String type) {
    List list = new ArrayList();
    for (Iterator i = entries.iterator(); i.hasNext(); ) {
      DocProfileEntry e = (DocProfileEntry) i.next();
      if (e.getType().equals(type)) {
        list.add(e);
      }
    }
    return list.iterator();
  }

  /** Iterator of the profile types (String) that have entries. */
  public Iterator getTypes() {
    Set types = new LinkedHashSet();
    for (Iterator i = entries.iterator(); i.hasNext(); ) {
      types.add(((DocProfileEntry) i.next()).getType());
    }
    return types.iterator();
  }

  /**
   * Ranking of a document: from -100 (like the negative examples only) to 100 (like the positive
   * examples only), averaged over the profile types; 0 without entries.
   */
  public int getRanking(Document document) {
    double ranking = 0;
    int types = 0;
    for (Iterator t = getTypes(); t.hasNext(); types++) {
      String type = (String) t.next();
      Map vector = vector(type, document);
      ranking += cosine(vector, centroid(type, true)) - cosine(vector, centroid(type, false));
    }
    return types == 0 ? 0 : (int) Math.round(100 * ranking / types);
  }

  /** The <code>maxSize</code> best keywords of the positive or negative examples of a type. */
  public ProfileKey getRankingKeys(String type, boolean positive, int maxSize) {
    Map weights = centroid(type, positive);
    Map others = centroid(type, !positive);
    List keys = new ArrayList();
    for (Iterator i = weights.keySet().iterator(); i.hasNext(); ) {
      String word = (String) i.next();
      double weight = weight(weights, word) - weight(others, word);
      if (weight > 0) {
        weights.put(word, Double.valueOf(weight));
        keys.add(word);
      }
    }
    keys.sort((a, b) -> {
      int order = Double.compare(weight(weights, (String) b), weight(weights, (String) a));
      return order != 0 ? order : ((String) a).compareTo((String) b);
    });
    if (keys.size() > maxSize) {
      keys = keys.subList(0, maxSize);
    }
    return new ProfileKey(type, positive, (String[]) keys.toArray(new String[keys.size()]));
  }

  /** Iterator of the keywords (ProfileKey) of each type and sign that has entries. */
  public Iterator getRankingKeys(int maxSize) {
    List keys = new ArrayList();
    for (Iterator t = getTypes(); t.hasNext(); ) {
      String type = (String) t.next();
      for (int sign = 0; sign < 2; sign++) {
        boolean positive = sign == 0;
        boolean found = false;
        for (Iterator i = getEntries(type); i.hasNext(); ) {
          found |= ((DocProfileEntry) i.next()).isPositive() == positive;
        }
        if (found) {
          keys.add(getRankingKeys(type, positive, maxSize));
        }
      }
    }
    return keys.iterator();
  }

  private Map centroid(String type, boolean positive) {
    Map centroid = new HashMap();
    for (Iterator i = getEntries(type); i.hasNext(); ) {
      DocProfileEntry e = (DocProfileEntry) i.next();
      if (e.isPositive() != positive) {
        continue;
      }
      Map vector = vector(type, e.getDocument());
      double norm = Math.sqrt(dot(vector, vector));
      for (Iterator w = vector.keySet().iterator(); w.hasNext(); ) {
        String word = (String) w.next();
        centroid.put(word, Double.valueOf(weight(centroid, word) + weight(vector, word) / norm));
      }
    }
    return centroid;
  }

  private Map vector(String type, Document document) {
    Iterator names = English.attributeNames(document, (String[]) relevantAttributes.get(type));
    Map vector = new HashMap();
    while (names.hasNext()) {
      String value = document.getAttribute((String) names.next());
      if (value != null) {
        for (Iterator w = English.words(value).iterator(); w.hasNext(); ) {
          String word = (String) w.next();
          vector.put(word, Double.valueOf(weight(vector, word) + 1));
        }
      }
    }
    return vector;
  }

  private static double weight(Map vector, String word) {
    Double weight = (Double) vector.get(word);
    return weight == null ? 0 : weight.doubleValue();
  }

  private static double dot(Map a, Map b) {
    double dot = 0;
    for (Iterator w = a.keySet().iterator(); w.hasNext(); ) {
      String word = (String) w.next();
      dot += weight(a, word) * weight(b, word);
    }
    return dot;
  }

  private static double cosine(Map a, Map b) {
    double norms = Math.sqrt(dot(a, a) * dot(b, b));
    return norms == 0 ? 0 : dot(a, b) / norms;
  }
}
