/*
 * Stand-in for the licence server's client (indicators.HandshakeClient): the DocumentSource
 * that would fetch the entitlement document for a credential. The licence server is not here,
 * so this stand-in always refuses: it has no document, and every status it gives is refused.
 */
package indicators;

import org.w3c.dom.Document;

public class HandshakeClient implements DocumentSource {

    public HandshakeClient(String key) {
    }

    public Document getDocument() {
        return null;
    }

    public SourceStatus getStatus(long version) {
        return new SourceStatus(true, 0);
    }
}
