/*
 * Answers spelling queries against an optional user dictionary loaded at construction, plus one
 * per-request dictionary chosen by insertParams and cached by key. suggest resets the active list
 * and picks or loads the request's dictionary. It then returns nothing for words with disallowed
 * characters or words already known, and otherwise the merged suggestions without duplicates.
 * dictionaries is shared state rebuilt on each call, so suggest is synchronized.
 */
package calrevik.services.query.spellchecker;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implémentation en cache, qui utilise les dictionnaires de
 * mots passés en paramètres.
 */
public class SpellBackendImpl implements SpellBackend {

  /**
   * Dictionaries active for the current suggest call only; emptied at its start.
   */
  private Vector dictionaries = new Vector();

  private SpellDictionary userDictionary;

  /**
   * Loaded dictionaries keyed by insertParams[0]; entries are never removed, so each key's file is
   * read at most once.
   */
  private Hashtable cache;

  public SpellBackendImpl(String name, String path) throws IOException {

    // Both name and path are needed, otherwise there is no user dictionary; a load failure
    // propagates as IOException from the constructor.
    if (name != null && path != null) {
      DictionarySource source = new DictionarySource(name, path);
      userDictionary = new SpellDictionary(source);
      userDictionary.load();
    }
    else {
      userDictionary = null;
    }
    cache = new Hashtable();
  }

  private void addDictionary(SpellDictionary dictionary) {
    dictionaries.addElement(dictionary);
  }

  private void cacheDictionary(String key, DictionarySource source)
      throws IOException {
    SpellDictionary dictionary = new SpellDictionary(source);
    dictionary.load();
    // If the key is already present, the freshly loaded dictionary is discarded and the first one
    // kept.
    if (!cache.containsKey(key))
      cache.put(key, dictionary);
  }

  /**
   * Appends each element of source2 not already in source (compared by equals), mutating and
   * returning source; [a,b] merged with [b,c,c] gives [a,b,c].
   */
  private Vector mergeUnique(Vector source, Vector source2) {
    for (int i = 0; i < source2.size(); i++)
      if (!source.contains(source2.elementAt(i)))
        source.addElement(source2.elementAt(i));
    return source;
  }

  private Vector lookup(String word) {
    Vector suggestions = new Vector();
    for (int i = 0; i < dictionaries.size(); i++) {
      mergeUnique(suggestions, ((SpellDictionary) dictionaries
          .elementAt(i)).suggest(word));
    }
    // The user dictionary is a fallback here: it is consulted only when the active dictionaries
    // produced no suggestion.
    if (suggestions.isEmpty() && userDictionary != null)
      mergeUnique(suggestions, userDictionary.suggest(word));
    return suggestions;
  }

  public void clear() {
    dictionaries.clear();
  }

  private boolean isKnown(String word) {
    for (int i = 0; i < dictionaries.size(); i++) {
      if (((SpellDictionary) dictionaries.elementAt(i)).contains(word))
        return true;
    }
    // Unlike lookup, this always checks the user dictionary, so a word it contains gets no
    // suggestions.
    return userDictionary != null && userDictionary.contains(word);
  }

  public synchronized Enumeration suggest(String word, Object[] insertParams) throws IOException{
    Vector out = new Vector();
    clear();
    // insertParams[0] is the cache key and dictionary name and insertParams[1] the file path; both
    // are cast to String when a new dictionary is loaded.
    if (insertParams != null && insertParams.length > 0
        && insertParams[0] != null) {
      SpellDictionary dictionary = (SpellDictionary) cache
          .get(insertParams[0]);

      if (dictionary != null)
        addDictionary(dictionary);
      else if (insertParams.length >= 2 && insertParams[1] != null) {
        // No extra dictionary is loaded when the key equals the user dictionary's name, since that
        // dictionary is already consulted.
        if (userDictionary == null
            || !userDictionary.toString().equals(insertParams[0])) {
          cacheDictionary((String) insertParams[0],
              new DictionarySource((String) insertParams[0],
                  (String) insertParams[1]));
          addDictionary((SpellDictionary) cache.get(insertParams[0]));
        }
      }
    }

    // Words with any character rejected by TrieNode.isWordChar, such as digits or hyphens, get no
    // suggestions.
    if (!TrieNode.isWord(word))
      return out.elements();

    // un mot connu n'a pas de suggestion
    if (isKnown(word))
      return out.elements();

    return lookup(word).elements();
  }

}
