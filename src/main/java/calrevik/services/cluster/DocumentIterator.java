/*
 * Iterator that turns each Result from an Enumeration into a ResultDocument, with all documents
 * sharing one ResourceManager.
 */
package calrevik.services.cluster;

import java.util.Enumeration;

import calrevik.data.Result;
import calrevik.util.ResourceManager;

/*package*/ class DocumentIterator extends EnumerationIteratorBase {
  private ResourceManager resourceManager;
  
  private DocumentIterator(Enumeration enumeration, ResourceManager resourceManager) {
    super(enumeration, null);
    this.resourceManager = resourceManager;
  }

  /*package*/DocumentIterator(Enumeration enumeration, ResourceManager resourceManager, ConstructorMarker dummy) {
    this(enumeration, resourceManager);
  }

  /**
   * @see java.util.Iterator#next()
   */
  public Object next() {
    // The element must be a Result; a new wrapper is built on each call, so separate passes give
    // distinct but equal documents.
    Result result = (Result) enumeration.nextElement();
    return new ResultDocument(result, resourceManager);
  }
}
