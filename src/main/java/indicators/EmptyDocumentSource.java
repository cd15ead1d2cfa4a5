/*
 * Placeholder DocumentSource with no document and a fixed status, used by the registry for the
 * null-address key.
 */
package indicators;

import org.w3c.dom.Document;

public class EmptyDocumentSource implements DocumentSource {


  public EmptyDocumentSource() {}

  public Document getDocument() {
	  return null;
  }
  
  public SourceStatus getStatus(long version){
	  // always returns the same state
	  return new SourceStatus(true, 0);
  }
  
}
