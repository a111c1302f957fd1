/*
 * Mutable trie node used while building. child leads to the next letter of words sharing this
 * prefix, and sibling to the next alternative letter at the same position, with siblings in
 * ascending letter order. insert adds a word and returns the node that must now occupy this
 * position. write lists the stored words, and compress swaps each linked node for the smallest
 * class that holds its links.
 */
package calrevik.services.query.spellchecker;

import java.io.IOException;
import java.io.Writer;

/*
	Noeud de l'arbre normal, il se compose de 2 fils : un sibling
	c'est à dire le noeud suivant au même niveau et un child avec
	le noeud enfant qui porte la lettre suivante d'un mot.
*/
public class TrieBranchNode extends TrieNode {

  private TrieNode child;

  private TrieNode sibling = null;

  /**
   * A single-letter node starts terminal, i.e. it ends a word.
   */
  public TrieBranchNode(char letter) {
    super(letter, true);
    sibling = null;
    child = null;
  }

  public TrieBranchNode(char letter, TrieNode sibling, TrieNode child) {
    super(letter, false);
    this.sibling = sibling;
    this.child = child;
  }

  /**
   * Builds one node per letter, terminal only on the last, so cat gives c→a→t with t terminal; the
   * text must not be empty.
   */
  public TrieBranchNode(String text) {
    this(text.charAt(0));
    if (text.length() > 1) {
      setChild(new TrieBranchNode(text.substring(1, text.length())));
      terminal = false;
    }
    else {
      terminal = true;
    }
  }

  public TrieNode insert(String wordcheck) {
    int wordlength = wordcheck.length();
    if (wordlength > 0) {
      // Same letter: descend with the rest of the word, or, if this is its last letter, mark a
      // word end; inserting cat into a trie holding cats sets t terminal.
      if (letter == wordcheck.charAt(0)) {
        if (wordlength > 1) {
          String rest = wordcheck.substring(1, wordlength);
          if (child == null)
            setChild(new TrieBranchNode(rest));
          else
            setChild(child.insert(rest));
        }
        else {
          terminal = true;
        }
      }
      else {
        // Equality was handled above, so the new letter is smaller. A new chain is placed before
        // this node and returned, and the caller must store it in place of this node; inserting
        // apple at node m returns a, whose sibling is m.
        if (letter >= wordcheck.charAt(0))
          return createNode(wordcheck);
        else {
          // A larger letter moves along the sibling list, which keeps it sorted.
          if (sibling == null)
            setSibling(new TrieBranchNode(wordcheck));
          else
            setSibling(sibling.insert(wordcheck));
        }

      }
    }
    return this;
  }

  public TrieNode getChild() {
    return child;
  }

  public TrieNode getSibling() {
    return sibling;
  }

  protected TrieNode createNode(String wordcheck) {
    TrieNode nouveau = new TrieBranchNode(wordcheck);
    nouveau.setSibling(this);
    return nouveau;
  }

  public void write(Writer writer) throws IOException {
    write(writer, "");
  }

  /**
   * Depth-first: a word is written when this node ends one or has no child, then its longer words
   * via the child with the extended prefix, then the siblings with the unchanged prefix; cat, cats
   * and cow come out in that order.
   */
  protected void write(Writer writer, String preffix) throws IOException {
    String wordwrite = preffix + letter;
    if (terminal || getChild() == null)
      writer.write(wordwrite + '\n');
    if (getChild() != null)
      this.getChild().write(writer, wordwrite);
    if (getSibling() != null)
      this.getSibling().write(writer, preffix);
  }

  public void setChild(TrieNode child) {
    this.child = child;
  }

  public void setSibling(TrieNode sibling) {
    this.sibling = sibling;
  }

  /**
   * For each link, a node with neither link becomes a plain TrieNode, one with only a child a
   * TrieChildNode, and one with only a sibling a TrieSiblingNode; one with both stays and is
   * compressed in place. Each node is compressed before being copied, so the copy takes its
   * already compacted link. The node that receives compress is not itself replaced.
   */
  public void compress() {
    if (sibling != null)
      if (sibling.getSibling() == null && sibling.getChild() == null)
        sibling = new TrieNode(sibling.getLetter(), sibling.isTerminal());
      else if (sibling.getSibling() == null)
      {
        sibling.compress();
        sibling = new TrieChildNode(sibling.getLetter(), sibling
            .isTerminal(), sibling.getChild());
      }
      else if (sibling.getChild() == null)
      {
        sibling.compress();
        sibling = new TrieSiblingNode(sibling.getLetter(), sibling
            .isTerminal(), sibling.getSibling());
      }
      else {
        sibling.compress();
      }
    if (child != null) {
      if (child.getSibling() == null && child.getChild() == null)
        child = new TrieNode(child.getLetter(), child.isTerminal());
      else if (child.getSibling() == null) {
        child.compress();
        child = new TrieChildNode(child.getLetter(), child.isTerminal(),
            child.getChild());
      }
      else if (child.getChild() == null) {
        child.compress();
        child = new TrieSiblingNode(child.getLetter(), child
            .isTerminal(), child.getSibling());
      }
      else
        child.compress();
    }
  }

}
