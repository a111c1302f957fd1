/*
 * Checks how DataFactory builds constraints and embedded object references: a constraint made from
 * an operator label equals one made from its numeric code, and malformed operators, values or
 * attribute names throw DataException. It also packs a reference into a URL through an attribute
 * and unpacks it again, with and without the file name part, and checks that only a reference can
 * be packed or unpacked.
 */
package calrevik.data;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class DataFactoryTest {

  @Test
  public void buildsAConstraintFromAnOperatorLabelOrCode() throws Exception {
    // The value mixes parentheses, a boolean operator and a quoted phrase, all balanced, so it is
    // accepted.
    Constraint byLabel = DataFactory.createConstraint("Text", "contains", "(web or \"search engine\") and java");
    assertEquals(1, byLabel.getOp());
    assertEquals(DataConstants.CONTAINS_CONSTRAINT_LABEL, byLabel.getOpName());
    // Constraints are equal when built from the label or from the matching code 1.
    assertEquals(byLabel, DataFactory.createConstraint("Text", 1, "(web or \"search engine\") and java"));
    assertEquals(DataUtility.getOp(DataConstants.AFTER_CONSTRAINT_LABEL),
        DataFactory.createConstraint("date", DataConstants.AFTER_CONSTRAINT_LABEL, "2004-01-01").getOp());
  }

  @Test
  public void refusesAnInvalidConstraint() {
    // Refused in turn: an unknown label, code 99, an unclosed quote, an unclosed parenthesis, a
    // closing parenthesis before its opening one, a blank value and an empty attribute name.
    assertThrows(DataException.class, () -> DataFactory.createConstraint("Text", "LIKE", "web"));
    assertThrows(DataException.class, () -> DataFactory.createConstraint("Text", 99, "web"));
    assertThrows(DataException.class, () -> DataFactory.createConstraint("Text", 1, "\"search engine"));
    assertThrows(DataException.class, () -> DataFactory.createConstraint("Text", 1, "(web or java"));
    assertThrows(DataException.class, () -> DataFactory.createConstraint("Text", 1, "web) (java"));
    assertThrows(DataException.class, () -> DataFactory.createConstraint("Text", 1, "  "));
    assertThrows(DataException.class, () -> DataFactory.createConstraint("", 1, "web"));
  }

  @Test
  public void anEmbeddedObjectReferenceComesBackFromItsUrl() throws Exception {
    // The token holds characters that have meaning in URLs and a non-ASCII letter, so packaging
    // must encode it rather than copy it.
    byte[] token = "doc?=1/+x\u00e9".getBytes(StandardCharsets.UTF_8);
    EmbeddedObjectReference ref = DataFactory.createEmbeddedObjectReference("web/intranet", token);
    Attribute url = new AttributeImpl(DataConstants.URL_ATTRIBUTE_LABEL, "file:/docs/annual report.html", ref);

    String packaged = url.packageEmbeddedRefInUrl();
    int slash = packaged.indexOf('/');
    // The part before the first slash may hold only letters, digits, '_' and '-', so it needs no
    // escaping in a URL.
    assertTrue(packaged.substring(0, slash).matches("[A-Za-z0-9_-]+"), packaged);
    // The file name follows the slash, with its space turned into '+'; the rest of the file URL is
    // not kept.
    assertEquals("annual+report.html", packaged.substring(slash + 1));

    assertEquals(ref, DataFactory.unpackageEmbeddedRefFromUrl(packaged));
    // The file name part is optional: the prefix alone gives back the same reference.
    assertEquals(ref, DataFactory.unpackageEmbeddedRefFromUrl(packaged.substring(0, slash)));
  }

  @Test
  public void onlyAReferenceCanBePackagedAndUnpackaged() {
    // An attribute built without a reference has nothing to package.
    assertThrows(DataException.class, () -> new AttributeImpl("title", "Report").packageEmbeddedRefInUrl());
    // A prefix containing '*' falls outside the allowed characters.
    assertThrows(DataException.class, () -> DataFactory.unpackageEmbeddedRefFromUrl("not*base64/x.html"));
    assertThrows(DataException.class, () -> DataFactory.unpackageEmbeddedRefFromUrl("AAAA"));
  }
}
