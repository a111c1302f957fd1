/*
 * Checks the resource manager: plain and compound messages from the en bundle, operator
 * translation in both directions, and a Java-serialized copy. It also checks UrlDecoder on valid
 * and incomplete percent codes.
 */
package calrevik.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import calrevik.data.DataConstants;
import calrevik.data.DataException;

public class ResourceManagerTest {

  @Test
  public void findsMessagesAndCompoundMessagesInTheShippedBundles() throws Exception {
    ResourceManager rm = new RmiClientResourceManagerImpl();
    rm.loadBundle("en");
    assertEquals("contains", rm.getMessage("Constraint.OperatorContains"));
    // With the arguments {"Demo", "3"}, the count is the second element but appears first in the
    // message.
    assertEquals("3 documents found in Demo for:",
        rm.getCompoundMessage("QueryImpl.FoundDocuments", new String[] { "Demo", "3" }));

    // The translation table is set up before the lookups. true maps a label to its word, and false
    // maps the word back.
    rm.setOperatorTranslationTable();
    assertEquals("contains", rm.getOperatorTranslation(true, DataConstants.CONTAINS_CONSTRAINT_LABEL));
    assertEquals(DataConstants.CONTAINS_CONSTRAINT_LABEL, rm.getOperatorTranslation(false, "contains"));

    // handed on as the server hands it to its clients, with no extra locales set
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The manager is written and read back through Java serialization, and the copy must still
    // answer messages.
    new ObjectOutputStream(bytes).writeObject(rm);
    ResourceManager copy = (ResourceManager) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals("contains", copy.getMessage("Constraint.OperatorContains"));
  }

  @Test
  public void urlDecoderDecodesAndReportsAnIncompleteCodeAsADataError() throws Exception {
    // A plus sign decodes to a space and %2F to a slash. A % with no hex digits or only one is
    // rejected with a DataException.
    assertEquals("a b/c", UrlDecoder.decode("a+b%2Fc"));
    assertThrows(DataException.class, () -> UrlDecoder.decode("100%"));
    assertThrows(DataException.class, () -> UrlDecoder.decode("100%2"));
  }
}
