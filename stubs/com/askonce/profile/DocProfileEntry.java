/*
 * Stand-in for the profile entry of AskOnce's relevance-profile library (com.askonce.profile), which is not
 * to be had: a document given as a positive or negative example for a profile type.
 */
package com.askonce.profile;

import com.askonce.dlcc.Document;

public class DocProfileEntry {
  private String type;
  private boolean positive;
  private Document document;

  public DocProfileEntry(String type, boolean positive, Document document) {
    this.type = type;
    this.positive = positive;
    this.document = document;
  }

  public String getType() {
    return type;
  }

  public boolean isPositive() {
    return positive;
  }

  public Document getDocument() {
    return document;
  }
}
