/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for the record of function calls that generated code keeps.
 * Nothing in the project records into it, so it keeps nothing and clear has
 * nothing to drop. Scripts written in the original trading-script language will
 * not run.
 */
package com.ixrilio.interpreter.manager;

public class Calls {

    public Calls() {
    }

    public void clear() {
    }
}
