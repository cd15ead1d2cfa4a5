/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for its default Memory. Nothing in the project stores into
 * it, so it keeps nothing and reset has nothing to forget. Scripts written in
 * the original trading-script language will not run.
 */
package com.ixrilio.interpreter.memory;

public class MemoryCache implements Memory {

    public MemoryCache() {
    }

    public void reset(int startBar) {
    }
}
