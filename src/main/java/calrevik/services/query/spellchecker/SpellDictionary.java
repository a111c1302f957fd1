/*
 * Holds one word list as a trie rooted at root, filled from its source file by load and queried by
 * contains and suggest. toString gives the source name, which SpellBackendImpl compares with
 * request keys.
 */
package calrevik.services.query.spellchecker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Implémentation en arbre binaire.
 */
public class SpellDictionary {

  private DictionarySource source;
  private TrieNode root;

  public SpellDictionary(DictionarySource source) {
    this.source = source;
  }

  /**
   * insert returns a new head node when the word's first letter sorts before the root's, so root
   * is reassigned on every add.
   */
  public void add(String word) {
    if (root == null)
      root = new TrieBranchNode(word);
    else
      root = root.insert(word);
  }

  public DictionarySource getSource() {
    return source;
  }

  public Vector suggest(String word) {
    if (root != null) {
      return root.suggest(word);
    } else
      return new Vector();
  }

  /**
   * Reads the file as UTF-8, one lowercased word per line. All words must be added before
   * compress, because compress swaps in node classes whose insert returns null.
   */
  public void load() throws IOException {
	FileInputStream input = new FileInputStream( source.getFile() );
	BufferedReader reader = new BufferedReader( new InputStreamReader ( input, "UTF-8" ) );
    String line = reader.readLine();
    while (line != null) {
      add(line.toLowerCase());
      line = reader.readLine();
    }
    reader.close();
    if (root != null)
      root.compress();
  }
  public void save(File file) throws IOException {
	FileOutputStream output = new FileOutputStream( file );
	Writer writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
    try {
      root.write(writer);
    } finally {
      writer.close();
    }
  }

  /**
   * Stored words are lowercased, so the lookup lowercases too; an empty dictionary contains
   * nothing.
   */
  public boolean contains(String word) {
    if (root == null)
      return false;
    else
      return root.contains(word.toLowerCase());
  }

  public void setSource(DictionarySource source) {
    this.source = source;
  }

  public String toString() {
    return source.getName();
  }

}
