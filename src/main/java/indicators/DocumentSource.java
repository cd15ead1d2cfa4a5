package indicators;

import org.w3c.dom.Document;

public interface DocumentSource {
	Document getDocument();
	ViewState getStatus(long version);
}
