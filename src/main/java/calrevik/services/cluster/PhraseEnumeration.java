/*
 * Enumeration over library phrases that wraps each element in a new PhraseAdapter.
 */
package calrevik.services.cluster;

import java.util.Iterator;

/*package*/ class PhraseEnumeration extends IteratorEnumeration {
  private PhraseEnumeration(Iterator iterator) {
    super(iterator, null);
  }
  
  /**
   * @param iterator Iterator
   */
  /*package*/ PhraseEnumeration(Iterator iterator, ConstructorMarker dummy){
    this(iterator);
  }
  
  /**
   * @see java.util.Enumeration#nextElement()
   */
  public Object nextElement() {
    // An element that is not a library phrase throws ClassCastException at this cast.
    return new PhraseAdapter((com.askonce.dlcc.Phrase) iterator.next()); 
  }

}
