/*
 * Adapts an Enumeration to Iterator for subclasses in this package: hasNext reads the enumeration,
 * remove always throws, and next is left to subclasses.
 */
package calrevik.services.cluster;

import java.util.Enumeration;
import java.util.Iterator;

/*package*/ abstract class EnumerationIteratorBase implements Iterator {
  Enumeration enumeration;
  
  private EnumerationIteratorBase(Enumeration enumeration) {
    this.enumeration = enumeration;
  }
  
  /**
   * @see java.util.Iterator#hasNext()
   */
  public boolean hasNext() {
    return enumeration.hasMoreElements();
  }

  /**
   * @see java.util.Iterator#remove()
   */
  public void remove() {
    throw new UnsupportedOperationException("Remove operation is not supported.");
  }

  /**
   * @param enumeration Enumeration
   */
  /*package*/EnumerationIteratorBase(Enumeration enumeration, ConstructorMarker dummy){
    // The only constructor open to subclasses; it needs a ConstructorMarker and passes to the
    // private one.
    this(enumeration);
  }

}
