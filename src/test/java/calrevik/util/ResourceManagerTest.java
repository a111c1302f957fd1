package calrevik.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import calrevik.data.DataConstants;

public class ResourceManagerTest {

  @Test
  public void findsMessagesAndCompoundMessagesInTheShippedBundles() throws Exception {
    ResourceManager rm = new RmiClientResourceManagerImpl();
    rm.loadBundle("en");
    assertEquals("contains", rm.getMessage("Constraint.OperatorContains"));
    assertEquals("3 documents found in Demo for:",
        rm.getCompoundMessage("QueryImpl.FoundDocuments", new String[] { "Demo", "3" }));

    rm.setOperatorTranslationTable();
    assertEquals("contains", rm.getOperatorTranslation(true, DataConstants.CONTAINS_CONSTRAINT_LABEL));
    assertEquals(DataConstants.CONTAINS_CONSTRAINT_LABEL, rm.getOperatorTranslation(false, "contains"));
  }
}
