/*
 * Compact trie node made by compression, keeping a letter, a terminal flag and only a child link;
 * getSibling stays null as in TrieNode.
 */
package calrevik.services.query.spellchecker;

public class TrieChildNode extends TrieNode {

  private TrieNode child;

  public TrieChildNode(char letter, boolean terminal, TrieNode child) {
    super(letter, terminal);
    this.child = child;
  }

  public TrieNode getChild() {
    return child;
  }

  public void setChild(TrieNode child) {
    this.child = child;
  }

}
