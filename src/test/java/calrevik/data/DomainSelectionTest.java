/*
 * Checks how domains select backends: a domain's backend list merges its sub-domains' backends in
 * first-seen order with duplicates once, and unmodifiable domains refuse edits. Renaming keeps
 * backend and localized domain infos, and a domain read back after its hierarchy was deleted comes
 * back as a flat list of its backends. A query scoped to a named domain lists that domain, while
 * one on a custom transient domain lists its backends and drops results from any other backend.
 */
package calrevik.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

public class DomainSelectionTest {

  /**
   * The system configuration is shared beyond this class, hence the name prefix that the helpers
   * below add to each name.
   */
  private static final DomainConfig CONFIG = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG);

  private static Domain backend(String name) {
    return CONFIG.createNewBackend("DomainSelectionTest/" + name, new BackendInfoImpl());
  }

  /**
   * Sub-domains are appended in argument order, which sets the order getBackends returns.
   */
  private static EditableDomain domain(String name, Domain... subs) throws DataException {
    EditableDomain d = CONFIG.createNewDomain("DomainSelectionTest/" + name);
    for (Domain sub : subs)
      d.addSubDomainAt(sub, d.getSubDomainsCount());
    return d;
  }

  @Test
  public void aDomainSelectsTheBackendsOfItsSubDomainsOnce() throws Exception {
    Domain b1 = backend("b1"), b2 = backend("b2"), b3 = backend("b3");
    EditableDomain europe = domain("europe", b1, b2);
    EditableDomain asia = domain("asia", b2, b3);
    // world reaches b1 and b2 through europe and b2 and b3 through asia; b2 is counted once,
    // giving 3 backends in the order b1, b2, b3.
    EditableDomain world = domain("world", europe, asia);

    assertEquals(3, world.getNbrBackends());
    assertEquals(List.of(b1, b2, b3), Collections.list(world.getBackends()));
    assertTrue(world.includesBackend(b3));
    assertFalse(europe.includesBackend(b3));
    // Same backends in another order still count as the same.
    assertTrue(domain("b1b2b3", b3, b1, b2).hasSameBackends(world));
    // b1 is already a sub-domain of europe, so adding it again is refused.
    assertThrows(DataException.class, () -> europe.addSubDomainAt(b1, 0));

    world.removeSubDomain(asia);
    // With asia removed only europe's b1 and b2 remain, so b3 is gone.
    assertEquals(2, world.getNbrBackends());
    world.makeUnmodifiable();
    assertThrows(DataException.class, () -> world.addSubDomainAt(asia, 0));
  }

  @Test
  public void aRenamedDomainKeepsItsInfosAndARestoredOneItsSharedBackendsOnce() throws Exception {
    BackendInfo info = new BackendInfoImpl();
    CONFIG.createNewBackend("DomainSelectionTest/old", info);
    EditableDomain shelf = domain("shelf", backend("b6"));
    shelf.getDomainInfo(Locale.FRENCH).setDisplayName("Rayon");
    assertTrue(CONFIG.renameDomain("DomainSelectionTest/old", "DomainSelectionTest/new"));
    assertTrue(CONFIG.renameDomain("DomainSelectionTest/shelf", "DomainSelectionTest/shelves"));
    // The renamed backend keeps the very same info object.
    assertSame(info, CONFIG.getBackendInfo("DomainSelectionTest/new"));
    assertEquals("Rayon", CONFIG.getDomainInfo("DomainSelectionTest/shelves", Locale.FRENCH).getDisplayName());

    // a query's domain that the hierarchy no longer holds is restored flat
    DomainConfig config = DomainConfig.newConfig();
    // A fresh configuration, so deleting and freezing its domains does not touch the shared system
    // one.
    Domain b1 = config.createNewBackend("b1", new BackendInfoImpl()), b2 = config.createNewBackend("b2", new BackendInfoImpl()),
        b3 = config.createNewBackend("b3", new BackendInfoImpl());
    EditableDomain europe = config.createNewDomain("europe"), asia = config.createNewDomain("asia"), world = config.createNewDomain("world");
    europe.addSubDomainAt(b1, 0);
    europe.addSubDomainAt(b2, 1);
    asia.addSubDomainAt(b2, 0);
    asia.addSubDomainAt(b3, 1);
    world.addSubDomainAt(europe, 0);
    world.addSubDomainAt(asia, 1);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ((DomainImpl) world).writeDomain(new DataOutputStream(bytes));
    config.deleteDomain("world");
    config.deleteDomain("europe");
    config.deleteDomain("asia");
    // After this the configuration holds only the three backends and can no longer create the
    // deleted domains again.
    config.makeUnmodifiable();
    // b2, reached through both europe and asia, comes back once.
    Domain restored = DomainImpl.readDomain(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 16);
    assertEquals(List.of(b1, b2, b3), Collections.list(restored.getBackends()));
  }

  @Test
  public void aQueryOnAPieceMadeSelectionKeepsOnlyTheResultsOfItsBackends() throws Exception {
    Domain b4 = backend("b4"), b5 = backend("b5");
    EditableDomain named = domain("named", b4, b5);
    QueryImpl query = new QueryImpl(1);
    query.setDomain(named);
    // For a named domain the query lists the domain itself, not its backends.
    assertEquals(List.of(named), Collections.list(query.getDomain()));

    EditableDomain custom = DomainConfig.getConfig(DomainConfig.TRANSIENT_CONFIG)
        .createNewDomain(DataConstants.DEFAULT_CUSTOM_DOMAIN_NAME);
    // The custom domain holds b4 alone, so b5's result falls outside it.
    custom.addSubDomainAt(b4, 0);
    Vector results = new Vector();
    results.add(new ResultImpl(b4.getInternalName(), new Attribute[] { new AttributeImpl("url", "http://4") }));
    results.add(new ResultImpl(b5.getInternalName(), new Attribute[] { new AttributeImpl("url", "http://5") }));
    query.addResults(results);

    query.setDomain(custom);
    // For the custom domain the query lists its backends instead.
    assertEquals(List.of(b4), Collections.list(query.getDomain()));
    // Only the result from b4 is kept, since b5 is not in the domain.
    query.filterResultsAgainstDomain();
    assertEquals(1, query.getNbrResults());
    assertEquals(b4.getInternalName(), query.getResultAt(0).getBackendName());
  }
}
