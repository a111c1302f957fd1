/*
 * Base trie node carrying a letter and a terminal flag. Having no link fields, it also serves as
 * the compact leaf produced by compression. Subclasses add child and sibling links through the
 * getters and setters, which here return null or do nothing. suggest walks the links allowing one
 * typing error per word, contains does an exact walk, and the static isWord filter decides which
 * words are checked at all.
 */
package calrevik.services.query.spellchecker;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/*
	Le trie est un arbre n-aire(ou binaire si on considère que l'alphabet
	est encodé en binaire)
	utilisé pour la recherche de mots.
*/
//	Elle est basé sur l'hypothèse qu'un mot un peu mal tapé(sans accent
//	et avec faute de frappe) admette une distance de complétion
//	uniquement sur une lettre.
public class TrieNode {

  protected char letter;

  protected boolean terminal = false;

  public TrieNode() {
  }

  public TrieNode(char letter, boolean terminal) {
    this.letter = letter;
    this.terminal = terminal;
  }

  /**
   * Appends in place and keeps duplicates; SpellBackendImpl.mergeUnique removes them later.
   */
  public static Vector appendAll(Vector source, Vector source2) {
    for (int i = 0; i < source2.size(); i++)
      source.addElement(source2.elementAt(i));
    return source;
  }

  /**
   * The compact node classes don't override this, so they cannot take new words.
   */
  public TrieNode insert(String wordcheck) {
    return null;
  }

  public char getLetter() {
    return letter;
  }

  public TrieNode getChild() {
    return null;
  }

  public TrieNode getSibling() {
    return null;
  }

  /**
   * Depth 1 allows at most one correction; the word is lowercased to match stored words.
   */
  public Vector suggest(String word) {
    return collectSuggestions(word.toLowerCase(), 1);
  }

  /**
   * Returns the endings, from this node's level on, of stored words that match wordcheck with at
   * most depth corrections; siblings are searched with the same wordcheck and depth.
   */
  protected Vector collectSuggestions(String wordcheck, int depth) {
    Vector entries = new Vector();
    // sortir au plus tôt si le mot est null
    if (wordcheck == null)
      return entries;

    if (getSibling() != null)
    	appendAll(entries, getSibling().collectSuggestions(wordcheck, depth));
    // Exact match of the last letter at a word end.
    if ((terminal) && (wordcheck.length() == 1) && (wordcheck.charAt(0) == letter))
      entries.addElement(""+letter);
    // Exact match of the first letter: the rest is searched in the child and this letter is
    // prefixed to each result.
    if ((getChild() != null) && (wordcheck.length() != 0)
       && (wordcheck.charAt(0) == letter))
      appendAll(entries, prefixAll(""+letter, getChild().collectSuggestions(
          wordcheck.substring(1, wordcheck.length()), depth)));
    // corrections : insertion, substitution, suppression, inversion
    if (depth > 0) {
    	// Insertion: the typed word lacks this letter, so the child is searched with the unchanged
    	// word; at node a below c, typed ct leaves t, which matches child t and yields cat.
    	if (getChild() != null)
    		appendAll(entries, prefixAll(""+letter, getChild()
    				.collectSuggestions(wordcheck, depth - 1)));
    			// Substitution, run whether or not there is a child: the first character is
    			// replaced by this letter and retried here, so at node a below c, typed cot leaves
    			// ot, retried as at. With nothing left to match this tries just this letter,
    			// adding a missing last letter: typed ca reaches t with nothing left and yields
    			// cat.
    			if (wordcheck.length() > 1)
    				appendAll(entries, collectSuggestions(""+letter
    						+ wordcheck.substring(1, wordcheck.length()), depth - 1));
    			else
    				appendAll(entries, collectSuggestions(""+letter,
    						depth - 1));
    		if (wordcheck.length() > 1) {
    			// Deletion: the typed word has an extra character before this letter, which is
    			// dropped; at node a below c, typed cxat leaves xat, then at, yielding cat.
    			if (wordcheck.charAt(1) == letter)
    				if (wordcheck.length() > 2)
    					appendAll(entries, collectSuggestions(wordcheck
    							.substring(1, wordcheck.length()), depth - 1));
    				else if (terminal)
    					entries.addElement(""+letter);
    			// An extra character after the last letter: at node t below c and a, typed catx
    			// leaves tx and yields cat.
    			if ((terminal) && (wordcheck.length() == 2)
    					&& (wordcheck.charAt(0) == letter))
    				entries.addElement(""+letter);

    			// Transposition: the first two characters are swapped and retried here; at node a
    			// below c, typed cta leaves ta, retried as at, yielding cat.
    			if (wordcheck.charAt(1) == letter) {
    				String reverse = "";
    				if (wordcheck.length() > 2)
    					reverse = wordcheck.charAt(1) + "" + wordcheck.charAt(0)
    							+ wordcheck.substring(2, wordcheck.length());
    				else
    					reverse = wordcheck.charAt(1) + "" + wordcheck.charAt(0);
    				appendAll(entries, collectSuggestions(reverse, depth - 1));
    			}
    		}
    	
    }
    return entries;
  }

  /**
   * Returns a new vector with the prefix before each entry; null gives an empty vector.
   */
  protected Vector prefixAll(String prefix, Vector words) {
    Vector prefixed = new Vector();
    if (words != null) {
      for (int i = 0; i < words.size(); i++)
        prefixed.addElement(prefix + (String) words.elementAt(i));
    }
    return prefixed;
  }

  protected TrieNode createNode(String wordcheck) {
    return null;
  }

  public boolean isTerminal() {
    return terminal;
  }

  /**
   * Accepts the apostrophe, ASCII letters and the lowercase accented letters é, â, ç, ê, è, ù and
   * à; digits, uppercase accented letters and every other character are rejected.
   */
  static public boolean isWordChar(char c) {
    return (c=='\'' ||
		    (c>='a' && c<='z') ||
		    (c>='A' && c<='Z') ||
		    (c=='\u00e9' || c=='\u00e2'
		     || c=='\u00e7' || c=='\u00ea'
		     || c=='\u00e8' || c=='\u00f9'
		     || c=='\u00e0'));
  }

  /**
   * Every character must pass isWordChar, so l'été passes and naïve fails; the empty string
   * passes.
   */
  static public boolean isWord(String word) {
    for (int i=0 ; i<word.length() ; i++)
	  if (!isWordChar(word.charAt(i)))
	    return false;
	return true;
  }

  public void write(Writer writer) throws IOException {
    write(writer, "");
  }

  /**
   * Writes nothing; only TrieBranchNode produces output.
   */
  protected void write(Writer writer, String prefix) throws IOException {
  }

  /**
   * Exact lookup: a matching letter ends the word when it is terminal or a leaf, otherwise the
   * search goes on in the child with the rest; a non-matching letter moves to the sibling. An
   * empty word is never contained.
   */
  public boolean contains(String word) {
    if (word.length() == 0)
      return false;
    if (word.charAt(0) == letter) {
      if ((terminal) || (getChild() == null)) {
        if (word.length() == 1) {
          return true;
        }
      }
      if ((getChild() != null)
          && (getChild().contains(word.substring(1, word.length()))))
        return true;
    }
    else {
      if ((getSibling() != null) && (getSibling().contains(word)))
        return true;
    }
    return false;
  }

  public void setLetter(char letter) {
    this.letter = letter;
  }

  public void setChild(TrieNode node) {
  }

  public void setSibling(TrieNode node) {
  }

  public void setTerminal(boolean terminal) {
    this.terminal = terminal;
  }

  public void compress() {
  }

}
