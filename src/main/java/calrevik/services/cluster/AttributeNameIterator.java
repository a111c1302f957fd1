/*
 * Adapts an Enumeration of Attribute objects into a read-only Iterator that yields each
 * attribute's name instead of the attribute.
 */
package calrevik.services.cluster;

import java.util.Enumeration;
import java.util.Iterator;

import calrevik.data.Attribute;

/*package*/ class AttributeNameIterator implements Iterator { 
  private Enumeration enumeration;
  
  /*package*/ AttributeNameIterator(Enumeration enumeration) {
    this.enumeration = enumeration;
  }
  
  /**
   * @see java.util.Iterator#hasNext()
   */
  public boolean hasNext() {
    return enumeration.hasMoreElements();
  }

  /**
   * @see java.util.Iterator#next()
   */
  public Object next() {
    // Each element must be an Attribute or the cast throws ClassCastException; a null element maps
    // to a null name rather than failing.
    Attribute attribute = (Attribute) enumeration.nextElement();
    if (attribute == null) {
      return null;
    } else {
      return attribute.getName();
    }
  }

  /**
   * @see java.util.Iterator#remove()
   */
  public void remove() {
    throw new UnsupportedOperationException("Remove operation is not supported.");
  }

}
