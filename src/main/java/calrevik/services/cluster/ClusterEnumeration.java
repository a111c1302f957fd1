/*
 * Enumeration over library clusters that wraps each element in a new ClusterAdapter as it is
 * taken.
 */
package calrevik.services.cluster;

import java.util.Iterator;

/*package*/ class ClusterEnumeration extends IteratorEnumeration {
  
  private ClusterEnumeration(Iterator iterator) {
    super(iterator, null);
  }
  
  /**
   * @param iterator Iterator
   */
  /*package*/ ClusterEnumeration(Iterator iterator, ConstructorMarker dummy){
    this(iterator);
  }
  
  /**
   * @see java.util.Enumeration#nextElement()
   */
  public Object nextElement() {
    // An element that is not a library cluster throws ClassCastException at this cast.
    return new ClusterAdapter((com.askonce.dlcc.Cluster) iterator.next());
  }

}
