/*
 * Enumeration that unwraps ResultDocument elements back to their Result, the reverse of
 * DocumentIterator.
 */
package calrevik.services.cluster;

import java.util.Iterator;

/*package*/ class ResultEnumeration extends IteratorEnumeration {
  private ResultEnumeration(Iterator iterator) {
    super(iterator, null);
  }
  
  /**
   * @param iterator Iterator
   */
  /*package*/ ResultEnumeration(Iterator iterator, ConstructorMarker dummy){
    this(iterator);
  }
  
  /**
   * @see java.util.Enumeration#nextElement()
   */
  public Object nextElement() {
    // Elements must be ResultDocument instances or the cast fails.
    return ((ResultDocument) iterator.next()).getResult();
  }

}
