/*
 * Checks QueryImpl: ids that pack an account uid and a query index and refuse values out of range,
 * results filtered for duplicates by filtering level with statuses after a search again, one
 * constraint per attribute, and Java serialization with results and marks. The filtering test adds
 * results in several batches and traces how many each batch keeps, which statuses come out and
 * which duplicates filter then removes, with or without the marked ones.
 */
package calrevik.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Vector;

import org.junit.jupiter.api.Test;

public class QueryImplTest {

  @Test
  public void aQueryIdHoldsItsAccountAndIndex() throws Exception {
    // The largest uid and index still accepted; the uid is recovered from the combined id.
    long id = QueryImpl.generateId(0x7FFFFFFFL, 0xFFFFFFFFL);
    assertEquals(0x7FFFFFFFL, QueryImpl.extractClientUid(id));
    QueryImpl query = new QueryImpl(QueryImpl.generateId(42, 7));
    assertEquals(42, QueryImpl.extractClientUid(query.getUid()));
    assertEquals(7, query.getQueryIndex());
    assertNotEquals(QueryImpl.generateId(42, 7), QueryImpl.generateId(43, 7));
  }

  @Test
  public void aQueryIdOutOfRangeIsRefused() {
    // A uid below 0 or above 0x7FFFFFFF and an index below 0 or above 0xFFFFFFFF are refused.
    assertThrows(QueryIdException.class, () -> QueryImpl.generateId(-1, 1));
    assertThrows(QueryIdException.class, () -> QueryImpl.generateId(0x80000000L, 1));
    assertThrows(QueryIdException.class, () -> QueryImpl.generateId(1, 0x100000000L));
    assertThrows(QueryIdException.class, () -> QueryImpl.generateId(1, -1));
  }

  private static ResultImpl result(String backend, String url, String title) {
    return new ResultImpl(backend, new Attribute[] {
      new AttributeImpl(DataConstants.URL_ATTRIBUTE_LABEL, url), new AttributeImpl("title", title) });
  }

  private static Vector results(ResultImpl... r) {
    Vector v = new Vector();
    Collections.addAll(v, r);
    return v;
  }

  @Test
  public void theFilteringLevelDropsDuplicatesAndASearchAgainMarksTheKnownResults() throws Exception {
    QueryImpl query = new QueryImpl(1);
    query.setFilteringLevel(1);
    // At level 1 both results are kept though their titles match, since their URLs differ.
    assertEquals(2, query.addResults(results(result("b1", "http://a", "A"), result("b1", "http://b", "A"))));
    // The same URL from another backend counts as a duplicate, so 0 are added.
    assertEquals(0, query.addResults(results(result("b2", "http://a", "A again"))));
    query.setFilteringLevel(2);
    // At level 2 the titles C and c count as duplicates, so only one of the two is kept.
    assertEquals(1, query.addResults(results(result("b2", "http://c", "C"), result("b2", "http://d", "c"))));
    assertThrows(DataException.class, () -> query.setFilteringLevel(3));

    query.resetAllResultsStatus();
    // After the reset, b's URL is already known and only e is added, so 1 is returned.
    assertEquals(1, query.addResults(results(result("b1", "http://b", "A"), result("b2", "http://e", "E"))));
    int[] statuses = new int[query.getNbrResults()];
    for (int i = 0; i < statuses.length; i++)
      statuses[i] = query.getResultAt(i).getStatus();
    // The four results a, b, c, e end with statuses 1, 3, 1, 2: b, found again, gets 3 and the
    // newly added e gets 2.
    assertArrayEquals(new int[] {1, 3, 1, 2}, statuses);
    // Looking up the last result by its sequence number gives back position 3.
    assertEquals(3, query.getResultPosition(query.getResultAt(3).getSequenceNumber()));
    assertThrows(DataException.class, () -> query.getResultAt(4));

    query.setFilteringLevel(1);
    // Marks b, whose title A duplicates a's.
    query.getResultAt(1).mark();
    query.filter(true);
    // At level 1 no two URLs match, so all 4 results stay.
    assertEquals(4, query.getNbrResults());
    query.setFilteringLevel(2);
    query.filter(true);
    assertEquals(4, query.getNbrResults(), "the marked duplicate title is kept");
    query.filter(false);
    // With false the marked duplicate is no longer protected, leaving 3 results.
    assertEquals(3, query.getNbrResults());
  }

  @Test
  public void aQueryKeepsOneConstraintPerAttributeAndIsValidWithBackends() throws Exception {
    QueryImpl query = new QueryImpl(2);
    query.setDomain(DomainConfig.getConfig(0).createNewBackend("QueryImplTest/b1", new BackendInfoImpl()));
    // A backend alone is not enough; the query also needs a constraint.
    assertFalse(query.isValid());
    query.addConstraint(DataFactory.createConstraint("Text", 1, "web"));
    query.addConstraint(DataFactory.createConstraint("Text", 1, "java"));
    assertTrue(query.isValid());
    // The second Text constraint replaces the first rather than adding to it.
    assertEquals("java", query.getConstraint("Text").getValue());
    assertEquals(1, Collections.list(query.getConstraints()).size());
    query.delConstraint("Text");
    assertFalse(query.isValid());
  }

  @Test
  public void aQueryCrossesJavaSerializationWithItsResults() throws Exception {
    QueryImpl query = new QueryImpl(QueryImpl.generateId(5, 3));
    query.setDomain(DomainConfig.getConfig(0).createNewBackend("QueryImplTest/b2", new BackendInfoImpl()));
    query.setName("reports");
    query.addConstraint(DataFactory.createConstraint("title", DataConstants.EQUALS_TO_CONSTRAINT_LABEL, "\"annual report\""));
    query.addResults(results(result("QueryImplTest/b2", "http://r", "Report")));
    query.getResultAt(0).mark();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(query);
    out.close();
    QueryImpl copy = (QueryImpl) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

    assertEquals(query, copy);
    // The copy refers to the very same domain object, not to an equal copy.
    assertSame(query.getDomainSelection(), copy.getDomainSelection());
    // The mark on the result also crosses serialization.
    assertTrue(copy.getResultAt(0).isMarked());
    assertEquals("http://r", copy.getResultAt(0).getAttribute(DataConstants.URL_ATTRIBUTE_LABEL).getValue());
  }
}
