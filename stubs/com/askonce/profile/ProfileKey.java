/*
 * Stand-in for the profile key of AskOnce's relevance-profile library (com.askonce.profile), which is not
 * to be had: the best keywords of the positive or the negative examples of a profile type.
 */
package com.askonce.profile;

public class ProfileKey {
  private String type;
  private boolean positive;
  private String[] refKeys;

  public ProfileKey(String type, boolean positive, String[] refKeys) {
    this.type = type;
    this.positive = positive;
    this.refKeys = refKeys;
  }

  /** The keywords, best first. */
  public String[] getRefKeys() {
    return refKeys;
  }

  public boolean isPositive() {
    return positive;
  }

  public String getType() {
    return type;
  }
}
