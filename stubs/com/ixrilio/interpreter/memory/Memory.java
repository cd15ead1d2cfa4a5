/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * type stands in for the store that generated code keeps its values in between
 * bars. The stand-in holds only what the project calls; scripts written in the
 * original trading-script language will not run.
 */
package com.ixrilio.interpreter.memory;

public interface Memory {

    /** Forgets what was kept from the given bar on. */
    void reset(int startBar);
}
