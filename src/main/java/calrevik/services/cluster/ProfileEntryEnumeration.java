package calrevik.services.cluster;

import com.askonce.profile.DocProfileEntry;

import java.util.Iterator;

import calrevik.jspapi.bean.ProfileEntry;

/*package*/ class ProfileEntryEnumeration extends IteratorEnumeration {
  private ProfileEntryEnumeration(Iterator iterator) {
    super(iterator, null);
  }

  /**
   * @param iterator Iterator
   */
  /*package*/ ProfileEntryEnumeration(Iterator iterator, ConstructorMarker dummy) {
    this(iterator);
  }

  /**
   * @see java.util.Enumeration#nextElement()
   */
  public Object nextElement() {
    DocProfileEntry entry = (DocProfileEntry) iterator.next();
    return new ProfileEntry(entry.getType(), entry.isPositive(), ((ResultDocument) entry.getDocument()).getResult());
  }
}
