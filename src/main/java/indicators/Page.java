/*
 * Groups parameter descriptors under one page id and title, keyed by Integer item id. Edits are
 * staged in each descriptor. revalidate commits them and, when any of them changed, passes the
 * whole page to its owning strategy. exportValues and importValues turn the page into, and back
 * from, a map of id text to value text. Importing ends with revalidate, so imported values also
 * reach the owner.
 */
package indicators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class Page {
        protected SeriesStrategy owner;
        protected Hashtable items;
        protected int pageId;
        protected String title;
        
        public Page(int pageId, String title) {
                this.pageId = pageId;
                items = new Hashtable();
                owner = null;
                this.title = title;
        }
        
        public void putItem(Integer id, ParamDescriptor parm) {
                items.put(id, parm);
        }
        
        public Hashtable getItems() {
                return items;
        }
        
        public ParamDescriptor getItem(Integer id) {
                return (ParamDescriptor)items.get(id);
        }
        
        public int getPageId() {
                return pageId;
        }
        
        public String getTitle() {
                return title;
        }
        
        /**
         * An owner is accepted only when its id equals this page id. A mismatch is logged at level
         * 0 and the previous owner is kept, while null detaches the page.
         */
        public void setOwner(SeriesStrategy newOwner) {
                if(newOwner == null) {
                        owner = null;
                        return;
                }
                if(pageId == newOwner.getId()) {
                        owner = newOwner;
                } else {
                        AppActions.log(0, unscramble("") + pageId + unscramble("") + newOwner.getId());
                }
        }
        
        /**
         * Calls commitPending on every item without stopping at the first change, so all pending
         * edits get committed. The owner is notified once, and only when at least one item
         * changed, an owner is set and its id is not 114.
         */
        public void revalidate() {
                int count = 0;
                Enumeration params = items.elements();
                while(params.hasMoreElements()) {
                        if(((ParamDescriptor)params.nextElement()).commitPending()) {
                                count++;
                        }
                }
                if(count != 0 && owner != null && owner.getId() != 114) {
                        owner.setInputs(this);
                }
        }
        
        public void discardPending() {
                Enumeration params = items.elements();
                while(params.hasMoreElements()) {
                        ((ParamDescriptor)params.nextElement()).discardPending();
                }
        }
        
        public void restoreDefaults() {
                Object obj = null;
                Enumeration params = items.elements();
                while(params.hasMoreElements()) {
                        ((ParamDescriptor)params.nextElement()).restoreDefault();
                }
        }
        
        /**
         * Keys are the item ids as text (5 becomes "5"), and values come from getCurrentText.
         */
        protected HashMap exportValues() {
                HashMap parms = new HashMap();
                Enumeration itemKeys = items.keys();
                while(itemKeys.hasMoreElements()) {
                        Object item = itemKeys.nextElement();
                        parms.put(item.toString(), ((ParamDescriptor)items.get(item)).getCurrentText());
                }
                return parms;
        }
        
        protected void importValues(HashMap parms) {
                Enumeration itemKeys = items.keys();
                while(itemKeys.hasMoreElements()) {
                        Object itemId = itemKeys.nextElement();
                        ParamDescriptor item = (ParamDescriptor)items.get(itemId);
                        String key;
                        // When the sizes differ, the map is taken to lack id 3: item 3 is skipped
                        // and each higher id reads the key one lower. With items 1..5 and four
                        // saved entries, item 4 reads "3" and item 5 reads "4".
                        if(items.size() != parms.size()) {
                                int id = ((Integer)itemId).intValue();
                                if(id == 3) {
                                        continue;
                                } else if(id > 3) {
                                        id--;
                                        key = String.valueOf(id);
                                } else {
                                        key = itemId.toString();
                                }
                        } else {
                                key = itemId.toString();
                        }
                        // A ParameterException is dropped, and the item is then not marked clean.
                        // A missing key passes null to parseAndSet.
                        try {
                                item.parseAndSet((String)parms.get(key));
                                item.markClean();
                        } catch(ParameterException e) {
                        }
                }
                revalidate();
        }
        
        /**
         * Positional XOR with a five-character key, used to build the log message in setOwner.
         */
        private static String unscramble(String input) {
                char[] cipherText = input.toCharArray();
                int length = cipherText.length;
                for(int i = 0; i < length; i++) {
                        cipherText[i] = (char)(cipherText[i] ^ ((i % 5 == 0) ? 'T' : (i % 5 == 1) ? '\033' : (i % 5 == 2) ? '\020' : (i % 5 == 3) ? '\017' : '\013'));
                }
                return new String(cipherText);
        }
}
