/*
 * Presents an application Result as a clustering library Document. Attribute reads go to the
 * Result, and source values are translated through the ResourceManager when one is set. Score,
 * language and the clusters assigned to the document are kept only in this wrapper. Equality
 * follows the wrapped Result, so wrappers built separately for the same result compare equal.
 */
package calrevik.services.cluster;

import com.askonce.dlcc.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import calrevik.data.Attribute;
import calrevik.data.DataConstants;
import calrevik.data.Result;
import calrevik.util.ResourceManager;

/*package*/ class ResultDocument implements Document {
  private Result result;
  private int score = 0;
  private ResourceManager resourceManager = null;
  private Integer language = null;
  /**
   * Stays null until the first addCluster call creates the list.
   */
  private Collection<com.askonce.dlcc.Cluster> clusters;
  
  public ResultDocument(Result result, ResourceManager resourceManager) {
    this.result = result;
    this.resourceManager = resourceManager;
    this.clusters = null;
  }
  
 /**
  * @see com.askonce.dlcc.Document#getAttribute(String)
  */
  public String getAttribute(String attributeName) {
    Attribute attribute = result.getAttribute(attributeName);
    if (attribute == null) {
      return null;
    } else {
      String value = attribute.getValue();
      // Only the source attribute is translated, and only when both a ResourceManager and a
      // non-null value exist; every other value is returned exactly as stored.
      if (DataConstants.SOURCE_ATTRIBUTE_LABEL.equals(attributeName)) {
        if (resourceManager != null && value != null) {
          value = resourceManager.getDomainTranslation(true, value);
        }
      }
      return value;
    }
  }

  /**
   * @see com.askonce.dlcc.Document#getAllAttributeNames()
   */
  public Iterator getAllAttributeNames() {
    return new AttributeNameIterator(result.getAttributes());
  }

    public void setScore(int score) {
        this.score = score;
    }

  
  public int getScore() {
    return score;
  }
  
  public Integer getLanguage() {
    return language;
  }
  
  public void setLanguage(Integer language) {
  	this.language = language;
  }
  
  /**
   * @see com.askonce.dlcc.Document#addCluster(com.askonce.dlcc.Cluster)
   */
  public void addCluster(com.askonce.dlcc.Cluster cluster) {
      if (clusters == null) {
          // Initial capacity of 3; the list still grows past that.
          clusters = new ArrayList<com.askonce.dlcc.Cluster>(3);
      }
      clusters.add(cluster);
  }
  
  /**
   * @see com.askonce.dlcc.Document#clearClusters()
   */
  public void clearClusters() {
      if (clusters != null) {
          clusters.clear();
      }
  }

  /**
   * @see com.askonce.dlcc.Document#getClusters()
   */
  public Iterator getClusters() {
      // An empty list is reported as null, the same as before any cluster was added, so callers
      // must check for null rather than loop.
      return (clusters == null || clusters.size() == 0) ? null : clusters.iterator();
  }
  
  protected Result getResult() {
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    // Needs a non-null result, since result.equals is called on it.
    return obj instanceof ResultDocument && result.equals(((ResultDocument) obj).getResult());
  }
  
}
