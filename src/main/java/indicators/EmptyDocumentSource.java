package indicators;

import org.w3c.dom.Document;

public class EmptyDocumentSource implements DocumentSource {


  public EmptyDocumentSource() {}

  public Document getDocument() {
	  return null;
  }
  
  public ViewState getStatus(long version){
	  // always returns the same state
	  return new ViewState(true, 0);
  }
  
}
