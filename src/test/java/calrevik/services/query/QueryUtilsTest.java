/*
 * Checks QueryUtils.applyReplacements, which swaps words in a constraint's value using a map and
 * keeps the constraint's name "text" and operator 1. The rewrite helper checks both of these
 * before returning only the new value.
 */
package calrevik.services.query;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import calrevik.data.Constraint;
import calrevik.data.DataFactory;

public class QueryUtilsTest {

  private static HashMap replacements() {
    HashMap map = new HashMap();
    map.put("serch", "search");
    map.put("engin", "engine");
    map.put("fast", "very fast");
    return map;
  }

  private static String rewrite(String expression) throws Exception {
    Constraint c = DataFactory.createConstraint("text", 1, expression);
    Constraint rewritten = QueryUtils.applyReplacements(replacements(), c);
    assertEquals("text", rewritten.getName());
    assertEquals(1, rewritten.getOp());
    return rewritten.getValue();
  }

  @Test
  public void rewritesWordsInPhrasesGroupsAndProximityExpressions() throws Exception {
    assertEquals("search engine", rewrite("serch engin"));
    // A replacement that contains a space is put in quotes when it stands outside a phrase, so
    // fast becomes "very fast". Operators such as or, OR, and not, near(3) and within are left as
    // they are.
    assertEquals("\"search engine\" or \"very fast\"", rewrite("\"serch engin\" or fast"));
    assertEquals("(search OR engine) and not \"very fast\"", rewrite("(serch OR engin) and not fast"));
    assertEquals("search near(3) engine within \"very fast\"", rewrite("serch near(3) engin within fast"));
  }

  @Test
  public void keepsAnExpressionThatDoesNotParse() throws Exception {
    // The trailing operator makes "serch or" fail to parse, so the value comes back unchanged and
    // serch is not replaced either.
    assertEquals("serch or", rewrite("serch or"));
  }
}
