/*
 * Keeps one process-wide SpellBackend, created on the first getBackend call from the name and path
 * last passed to configure; both methods lock on the class.
 */
package calrevik.services.query.spellchecker;

import java.io.IOException;

public class SpellBackendHolder {

  private static SpellBackend backend;

  private static String dictionaryName = null;

  private static String dictionaryPath = null;

  static public synchronized SpellBackend getBackend() throws IOException {
    if (backend == null) {
      // Created only once, so a configure call made after this point no longer changes the
      // backend; with no earlier configure, the backend has no user dictionary.
      backend = new SpellBackendImpl(dictionaryName, dictionaryPath);
    }
    return backend;
  }

  static public synchronized void configure(String name, String path) {
    dictionaryName = name;
    dictionaryPath = path;
  }

}
