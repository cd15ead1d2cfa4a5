/*
 * Immutable holder for up to two orders; the one-argument constructor leaves the second order
 * null.
 */
package indicators;

import blue.chart.strategy.data.Order;

public class OrderPair {
    private Order second;
    private Order first;
    
    public OrderPair( Order first,  Order second){
        this.first=first;
        this.second=second;
    }
    
    public OrderPair(Order first){
        this.first=first;
        this.second=null;
    }

    public Order getFirst() {
        return first;
    }

    public Order getSecond() {
        return second;
    }

}
