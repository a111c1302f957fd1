/*
 * Exposes a library ProfileKey as the application's ProfileKeywords, passing keywords, polarity
 * and type straight through.
 */
package calrevik.services.cluster;

import com.askonce.profile.ProfileKey;

import calrevik.jspapi.bean.ProfileKeywords;

public class ProfileKeywordsAdapter implements ProfileKeywords {
	private ProfileKey profileKey;

	public ProfileKeywordsAdapter(ProfileKey profileKey) {
		this.profileKey = profileKey;
	}

	public String[] getProfileKeywords() {
		// The array comes straight from the key, with no copy made here.
		return profileKey.getRefKeys();
	}

	public boolean isPositive() {
		return profileKey.isPositive();
	}

	public String getType() {
		return profileKey.getType();
	}

}
