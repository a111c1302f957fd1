/*
 * Enumeration that wraps each ProfileKey from the iterator in a new ProfileKeywordsAdapter.
 */
package calrevik.services.cluster;

import com.askonce.profile.ProfileKey;

import java.util.Iterator;

class ProfileKeywordsEnumeration extends IteratorEnumeration {

	private ProfileKeywordsEnumeration(Iterator iterator) {
		super(iterator, null);
	}

	public Object nextElement() {
		// Any element other than a ProfileKey throws ClassCastException here.
		ProfileKey key = (ProfileKey)iterator.next();
     
		return new ProfileKeywordsAdapter(key);
	}

	ProfileKeywordsEnumeration(Iterator iterator, ConstructorMarker dummy) {
		this(iterator);
	}
}
