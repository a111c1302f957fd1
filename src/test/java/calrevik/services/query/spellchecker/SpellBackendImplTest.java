/*
 * Builds a SpellBackendImpl for "english" from english.txt on the test classpath. The resource URL
 * is turned into a file path because the constructor takes a path.
 */
package calrevik.services.query.spellchecker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class SpellBackendImplTest {

  private static String dictionary() throws Exception {
    return new java.io.File(SpellBackendImplTest.class.getResource("/english.txt").toURI()).getPath();
  }

  @Test
  public void suggestsTheDictionaryWordForAMisspeltOne() throws Exception {
    SpellBackendImpl backend = new SpellBackendImpl("english", dictionary());
    // suggest returns an Enumeration, which Collections.list copies into a list for contains.
    List suggestions = Collections.list(backend.suggest("serch", null));
    assertTrue(suggestions.contains("search"), suggestions.toString());
  }

  @Test
  public void aKnownWordHasNoSuggestion() throws Exception {
    SpellBackendImpl backend = new SpellBackendImpl("english", dictionary());
    // A word that is in the dictionary yields an empty enumeration.
    assertFalse(backend.suggest("query", null).hasMoreElements());
  }
}
