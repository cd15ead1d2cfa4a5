/*
 * Stand-in for the host program's bean API (com.ixrilio.bean.data.BeanInstrument): the
 * instrument a bar series belongs to, a plain value class.
 */
package com.ixrilio.bean.data;

public class BeanInstrument {

    private final String symbol;
    private final int precision;
    private final String name;
    private final String exchange;

    public BeanInstrument(String symbol, int precision, String name, String exchange) {
        this.symbol = symbol;
        this.precision = precision;
        this.name = name;
        this.exchange = exchange;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getPrecision() {
        return precision;
    }

    public String getName() {
        return name;
    }

    public String getExchange() {
        return exchange;
    }
}
