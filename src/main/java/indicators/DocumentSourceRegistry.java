/*
 * Keeps one shared DocumentSource per address string, creating it on first request. A null address
 * maps to the private LOCK sentinel, which register backs with an EmptyDocumentSource; any other
 * key gets a HandshakeClient built from its text. acquire updates both tables while holding the
 * sources monitor, and counts only forced acquisitions.
 */
package indicators;

import java.util.Hashtable;

public class DocumentSourceRegistry {

  private final static Object LOCK = new Object();

  private static Hashtable sources = new Hashtable();
  private static Hashtable refCounts = new Hashtable();

  public static DocumentSource acquire(String inetaddress,boolean force ) {
    synchronized (sources) {
      Object name = inetaddress == null ? LOCK : inetaddress;
      if (!sources.containsKey(name)) {
        // no source registered for this key yet, create one
        register(name);
      }
      DocumentSource hs = (DocumentSource) sources.get(name);
      // The count starts at zero in register, so the first forced acquire of a key stores 1.
      if (hs != null && force ) {
        // inc ref count
        refCounts.put(name,new Integer(((Integer) refCounts.get(name)).intValue() + 1));
      }
      return hs;
    }
  }

  static void register(Object key) {
    if (!sources.containsKey(key)) {
      Object hs = null;
      if (key != LOCK) {
    	  hs = new HandshakeClient(key.toString());
      }
      if (hs == null) {
        hs = new EmptyDocumentSource();
      }
      sources.put(key,hs);
      refCounts.put(key,new Integer(0));
    }
  }

  public static boolean isAvailable(String serverName) {
	  return true;
  }

}
