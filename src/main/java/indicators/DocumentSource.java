/*
 * Contract for objects that supply a DOM Document and report a status for a given version.
 */
package indicators;

import org.w3c.dom.Document;

public interface DocumentSource {
	Document getDocument();
	SourceStatus getStatus(long version);
}
