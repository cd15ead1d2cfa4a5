/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for its shared settings (the resource name chosen per
 * language, and the label of an input type). The stand-in holds only what the
 * project calls; scripts written in the original trading-script language will
 * not run.
 */
package com.ixrilio.interpreter.common;

public class InterpreterCommons {

    private static String resource;

    private InterpreterCommons() {
    }

    /** Keeps the name of the resource the host picked for its language. */
    public static synchronized void setResource(String name) {
        resource = name;
    }

    /** Gives the label shown for an input type: the type number as text. */
    public static Object getValueOfType(int type) {
        return Integer.toString(type);
    }
}
