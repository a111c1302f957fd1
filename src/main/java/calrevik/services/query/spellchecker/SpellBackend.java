package calrevik.services.query.spellchecker;

import java.io.IOException;
import java.util.Enumeration;

/*
	Interface pour un fournisseur de suggestions orthographiques.
*/

public interface SpellBackend {

  /** Suggest possible words for the specified one */
  Enumeration suggest(String word, Object[] insertParams) throws IOException;

}
