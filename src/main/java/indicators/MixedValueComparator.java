/*
 * Orders mixed values: numbers by double value, then text that parses as a number on both sides,
 * otherwise plain string order.
 */
package indicators;

import java.util.Comparator;

final class MixedValueComparator implements Comparator {
    
    public int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            double aValue = ((Number)a).doubleValue();
            double bValue = ((Number)b).doubleValue();
            return (aValue < bValue ? -1 : (aValue == bValue ? 0 : 1));
        }
        
        try {
            // Example: "10" and "9" give 1 here, where string order would put "10" first; a failed
            // parse on either side falls through.
            double aValue =  Double.parseDouble(a.toString());
            double bValue =  Double.parseDouble(b.toString());
            return (aValue < bValue ? -1 : (aValue == bValue ? 0 : 1));
        }
        catch (Exception ex) {}
        
        // not numeric: fall back to comparing the text
        return a.toString().compareTo(b.toString());
    }
}
