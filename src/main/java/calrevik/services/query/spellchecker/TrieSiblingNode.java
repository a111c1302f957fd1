/*
 * Compact trie node made by compression, keeping a letter, a terminal flag and only a sibling
 * link; getChild stays null as in TrieNode.
 */
package calrevik.services.query.spellchecker;

public class TrieSiblingNode extends TrieNode {

  private TrieNode sibling;

  public TrieSiblingNode(char letter, boolean terminal, TrieNode sibling) {
    super(letter, terminal);
    this.sibling = sibling;
  }

  public TrieNode getSibling() {
    return sibling;
  }

  public void setSibling(TrieNode sibling) {
    this.sibling = sibling;
  }
}
