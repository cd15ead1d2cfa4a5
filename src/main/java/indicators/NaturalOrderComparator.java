/*
 * Compares through the first value's compareTo, which therefore must implement Comparable.
 */
package indicators;

import java.util.Comparator;

final class NaturalOrderComparator implements Comparator {
    public int compare(Object a, Object b) {
        return ((Comparable)a).compareTo(b);
    }
}
