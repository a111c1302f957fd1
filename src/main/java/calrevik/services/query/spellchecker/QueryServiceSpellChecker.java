/*
 * Serves spelling suggestions from the shared SpellBackend fetched in initialization. It passes
 * the word and props straight to the backend and converts the returned enumeration with
 * QueryUtils.toList; autoFormat leaves words unchanged.
 */
package calrevik.services.query.spellchecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import calrevik.services.query.QueryException;
import calrevik.services.query.QueryServiceAbstract;
import calrevik.services.query.QueryUtils;
import calrevik.services.query.WrapperBridge;

public class QueryServiceSpellChecker extends QueryServiceAbstract {

  protected static final boolean debug = false;
  
  private SpellBackend backend;

  public void initialization(int serviceId, String serviceName,
       boolean interaction) throws Exception
  {
    super.initialization(serviceId, serviceName, interaction);
    // Every instance gets the same backend from SpellBackendHolder, so the dictionary name and
    // path must be configured there before the first service initializes.
    backend = SpellBackendHolder.getBackend();
  }

  public List getPropsWord(WrapperBridge bridge, String word, Object[] props)
      throws QueryException {

    log(1, "getPropsWord(" + word + ")");

    // props must hold at least two elements, because both are read here to build the log text even
    // though log does nothing.
    log(2, "\tproperties[0] = "+props[0]);
    log(2, "\tproperties[1] = "+props[1]);

    // Stays empty for words of three characters or fewer, such as cat.
    List suggestions = new ArrayList(5);
    // only words longer than 3 characters get suggestions
    if (word.length() > 3) {
        try
        {
          suggestions = QueryUtils.toList(backend.suggest(word,props));
        }
        catch (IOException ioe)
        {
          // Only a fixed message reaches the caller; the IOException's detail is not included.
          throw new QueryException("SpellChecker : IOError");
        }
    }
    return suggestions;
  }

  public String autoFormat(String word) {
    return word;
  }

  // debug logging; disabled
  private void log(int level, String text) {
  }

}
