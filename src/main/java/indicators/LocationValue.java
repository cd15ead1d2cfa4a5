/*
 * Wraps a URL with a kind code that records how it was resolved: 0 for a local file, 1 for a
 * resource found through this class, and 2 for any other address. A string is first tried as an
 * existing file, then either as a URL that must accept a connection or as a class resource.
 * ParameterException reports any failure, and toString renders each kind differently.
 */
package indicators;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Representation of URL:s
 */

public class LocationValue implements ValueHolder {
        private URL url;
        private int kind;
        
        /**
         * Order matters here: an existing regular file wins even when the text would also parse as
         * a URL. The URL branch runs only when the prefix test passes and the text contains no
         * '!'. Otherwise Class.getResource resolves the text, treating relative names as relative
         * to this class's package.
         */
        public LocationValue(String spec) {
                File file = new File(spec);
                if(isLocalFile(file)) {
                        try {
                                url = file.toURL();
                                kind = 0;
                        } catch (MalformedURLException e) {
                                throw new ParameterException(e.getMessage());
                        }
                } else {
                        if(!spec.startsWith("") && spec.indexOf('!') == -1) {
                                try {
                                        URL url2 = new URL(spec);
                                        // Opens a connection during construction, so building a
                                        // remote location does network I/O and may block.
                                        if(isReachable(url2)) {
                                                url = url2;
                                                kind = 2;
                                        } else {
                                                throw new ParameterException(unscramble(""));
                                        }
                                } catch (MalformedURLException e) {
                                        throw new ParameterException(e.getMessage());
                                }
                        } else {
                                url = getClass().getResource(spec);
                                if(url != null) {
                                        kind = 1;
                                } else {
                                        throw new ParameterException(unscramble(""));
                                }
                        }
                }
        }
        
        /**
         * Classifies the URL by comparing its protocol with two fixed names, and any other
         * protocol gives kind 2. The URL must not be null.
         */
        public LocationValue(URL url) {
                if(url.getProtocol().equals(unscramble(""))) {
                        kind = 0;
                } else if(url.getProtocol().equals(unscramble(""))) {
                        kind = 1;
                } else {
                        kind = 2;
                }
                this.url = url;
        }
        
        /**
         * Returns null both for a non-String argument and for text that fails to resolve, because
         * the ParameterException is caught here.
         */
        public ValueHolder setValue(Object value) {
                if(!(value instanceof String)) return null;
                LocationValue loc = null;
                try {
                        loc = new LocationValue((String)value);
                } catch(ParameterException e) { 
                }
                return loc;
        }
        
        public Object getValue() {
                return url;
        }
        
        public String toString() {
                String base = url.getPath();
                String str;
                // Kind 0 drops the first character of the path, so /tmp/a.txt becomes tmp/a.txt.
                // Kind 1 returns a constant, and any other kind returns the full URL text.
                switch(kind) {
                        case 0:
                                str = base.substring(1);
                                break;
                        case 1:
                                str = "";
                                break;
                        default:
                                str = url.toString();
                                break;
                }
                return str;
        }
        
        /**
         * Only a regular file counts. Directories, missing paths and any exception thrown by
         * isFile all give false.
         */
        public boolean isLocalFile(File file) {
                try {
                        if(file.isFile()) return true;
                } catch(Exception e) {
                        return false;
                }
                return false;
        }
        
        /**
         * A successful connect is the whole test; no response is read.
         */
        public boolean isReachable(URL url) {
                try {
                        URLConnection connection = url.openConnection();
                        connection.connect();
                } catch(Exception e) {
                        return false;
                }
                return true;
        }
        
        /**
         * Uses the same positional XOR as BooleanValue with its own key, so decoding twice
         * restores the input.
         */
        private static String unscramble(String input) {
                char[] cipherText = input.toCharArray();
                int length = cipherText.length;
                for(int i = 0; i < length; i++) {
                        cipherText[i] = (char)(cipherText[i] ^ ((i % 5 == 0) ? '.' : (i % 5 == 1) ? 'G' : (i % 5 == 2) ? '^' : (i % 5 == 3) ? 'x' : 'U'));
                }
                return new String(cipherText);
        }
}
