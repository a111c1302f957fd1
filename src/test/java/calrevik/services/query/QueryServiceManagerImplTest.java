/*
 * Checks the query-service manager in two ways. One test activates a suggestion service in slot 4
 * that reads from a local SqletServer; the server is opened on port 0, so it gets a free port, and
 * its URL is passed through a system property. The other test checks that a class that can't be
 * loaded leaves its slot inactive. The property is cleared and the server stopped in finally, even
 * when an assertion fails.
 */
package calrevik.services.query;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import calrevik.data.DataFactory;
import calrevik.services.query.sqlet.SqletServer;

public class QueryServiceManagerImplTest {

  @Test
  public void sqletProposesTheWordsOfTheSqletServer() throws Exception {
    SqletServer server = new SqletServer(0);
    System.setProperty("calrevik.QUERYSERVICE.sqlet.url", "http://127.0.0.1:" + server.getPort() + "/bin/sqletSearch");
    try {
      QueryServiceManager manager = new QueryServiceManagerImpl();
      manager.activateService(4, "sqlet", "calrevik.services.query.sqlet.SqletSuggestionService");
      Vector criteria = new Vector();
      criteria.add(DataFactory.createConstraint("Text", 1, "ranking"));
      manager.init(criteria.elements());

      // With the single "ranking" constraint, slot 4 yields one expression. Its proposals, rank
      // and ranked, come from the server.
      List expressions = manager.getProposals(null, 4, new Object[] {"english", null});
      assertEquals(1, expressions.size());
      OriginalExpression expression = (OriginalExpression) expressions.get(0);
      assertEquals("ranking", expression.getExp());
      assertEquals("[rank, ranked]", expression.getProposals().toString());
    } finally {
      System.clearProperty("calrevik.QUERYSERVICE.sqlet.url");
      server.stop();
    }
  }

  @Test
  public void aServiceWhoseClassCannotBeLoadedIsNotActivated() {
    QueryServiceManager manager = new QueryServiceManagerImpl();
    QueryException e = assertThrows(QueryException.class,
        () -> manager.activateService(0, "lost", "calrevik.services.query.NoSuchService"));
    assertTrue(e.getMessage().contains("unable to build query service"), e.getMessage());
    // The failed activation must throw and also leave slot 0 inactive.
    assertFalse(manager.isActive(0));
  }
}
