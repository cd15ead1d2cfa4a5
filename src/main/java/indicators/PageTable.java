/*
 * Indexes pages by their id and passes each operation on to every page: revalidating, discarding
 * pending edits, and exporting or importing all values. Exported data maps each page id, as a
 * Byte, to that page's own id-to-text map, and importPages reads the same shape back.
 */
package indicators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class PageTable {
        protected Hashtable table;
        
        public PageTable() {
                table = new Hashtable();
        }
        
        public void add(Page page) {
                table.put(new Integer(page.getPageId()), page);
        }
        
        public Page findPage(int id) {
                return (Page)table.get(new Integer(id));
        }
        
        public void validateAll() {
                Enumeration pages = table.elements();
                while(pages.hasMoreElements()) {
                        ((Page)pages.nextElement()).revalidate();
                }
        }
        
        public void discardAllPending() {
                Enumeration pages = table.elements();
                while(pages.hasMoreElements()) {
                        ((Page)pages.nextElement()).discardPending();
                }
        }
        
        public Hashtable getTable() {
                return table;
        }
        
        public HashMap exportPages() {
                HashMap parms = new HashMap();
                Enumeration pages = table.elements();
                while(pages.hasMoreElements()) {
                        Page page = (Page)pages.nextElement();
                        // The id is cast to byte, so ids outside -128..127 wrap. For example, 300
                        // becomes 44 and would share a key with page 44.
                        parms.put(new Byte((byte)page.getPageId()), page.exportValues());
                }
                return parms;
        }
        
        /**
         * Pages with no entry in the map are left unchanged, and entries for unknown ids are
         * ignored. The Hashtable gives no fixed iteration order.
         */
        public void importPages(HashMap parms) {
                Enumeration pages = table.elements();
                while(pages.hasMoreElements()) {
                        Page page = (Page)pages.nextElement();
                        HashMap vals = (HashMap)parms.get(new Byte((byte)page.getPageId()));
                        if(vals != null) {
                                page.importValues(vals);
                        }
                }
        }
}
