/*
 * Base adapter exposing an Iterator as an Enumeration; subclasses override nextElement to wrap or
 * unwrap each element and reuse hasMoreElements.
 */
package calrevik.services.cluster;

import java.util.Enumeration;
import java.util.Iterator;

/*package*/ class IteratorEnumeration implements Enumeration {
  /**
   * Package-visible so subclasses' nextElement can read from it directly.
   */
  Iterator iterator;
  
  private IteratorEnumeration(Iterator iterator) {
    this.iterator = iterator;
  }
  
  /**
   * @see java.util.Enumeration#hasMoreElements()
   */
  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  /**
   * @see java.util.Enumeration#nextElement()
   */
  public Object nextElement() {
    return iterator.next();
  }

  /**
   * @param iterator Iterator
   */
  /*package*/IteratorEnumeration(Iterator iterator, ConstructorMarker dummy){
    this(iterator);
  }

}
