/*
 * Implements Phrase by delegating each call to a wrapped library phrase.
 */
package calrevik.services.cluster;

class PhraseAdapter implements Phrase {
  private com.askonce.dlcc.Phrase phrase;
  
  public PhraseAdapter(com.askonce.dlcc.Phrase phrase) {
    this.phrase = phrase;
  }
  
  /**
   * @see com.askonce.dlcc.Phrase#getString()
   */
  public String getString() {
    return phrase.getString(); 
  }

  /**
   * @see com.askonce.dlcc.Phrase#getCoverage()
   */
  public float getCoverage() {
    return phrase.getCoverage();
  }

  /**
   * @see java.lang.Comparable#compareTo(Object)
   */
  public int compareTo(Object comparedTo) {
    // Compares the wrapped phrases, so the argument must be a PhraseAdapter or ClassCastException
    // is thrown.
    return phrase.compareTo(((PhraseAdapter) comparedTo).phrase);
  }
}
