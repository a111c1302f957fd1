/*
 * Static entry point for the cluster package: it creates the controller and converts between the
 * application's results, profile entries and clusters and the clustering library's documents,
 * clusters and profile types. The enumeration and iterator classes expose only constructors that
 * take a ConstructorMarker, and these factories pass null for it.
 */
package calrevik.services.cluster;

import com.askonce.dlcc.Document;
import com.askonce.profile.DocProfileEntry;

import java.util.Enumeration;
import java.util.Iterator;

import calrevik.data.Result;
import calrevik.jspapi.bean.ProfileEntry;
import calrevik.util.ResourceManager;

public final class ClusterAdapters {
  public static final ClusterController createController() {
    return new ClusterControllerImpl();
  }
  
  public static final com.askonce.dlcc.Cluster unwrapCluster(Cluster cluster) {
    // Works only for clusters wrapped by this package; any other Cluster implementation fails the
    // cast.
    return ((ClusterAdapter) cluster).getCluster();
  }
  
  public static final Cluster wrapCluster(com.askonce.dlcc.Cluster cluster) {
    return new ClusterAdapter(cluster);
  }
  
  public static final Iterator toDocumentIterator(Enumeration enumeration, ResourceManager resourceManager) {
    return new DocumentIterator(enumeration, resourceManager, null);
  }
  
  public static Enumeration toClusterEnumeration(Iterator iterator) {
    return new ClusterEnumeration(iterator, null);
  }
  
  public static Enumeration toPhraseEnumeration(Iterator iterator) {
    return new PhraseEnumeration(iterator, null);
  }
  
  public static Enumeration toResultEnumeration(Iterator iterator) {
    return new ResultEnumeration(iterator, null);
  }
  
  public static final DocProfileEntry toDocProfileEntry(ProfileEntry entry, ResourceManager resourceManager) {
    // The entry's Result is wrapped in a ResultDocument so ProfileEntryEnumeration can later
    // recover it by casting the document back.
    ResultDocument document = new ResultDocument(entry.getResult(), resourceManager);
    return new DocProfileEntry(entry.getType(), entry.isPositive(), document);
  }
  
  public static Document toDocument(Result result, ResourceManager resourceManager) {
    return new ResultDocument(result, resourceManager);
  }
  
  public static Enumeration toProfileEntryEnumeration(Iterator iterator) {
    return new ProfileEntryEnumeration(iterator, null);
  }
  
  public static Enumeration toProfileKeywordsEnumeration(Iterator iterator) {
    return new ProfileKeywordsEnumeration(iterator, null);
  }
}
