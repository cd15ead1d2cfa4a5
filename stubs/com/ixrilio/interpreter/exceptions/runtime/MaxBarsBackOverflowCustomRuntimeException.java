/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for the error raised when generated code reads or writes
 * further back than the bars kept. The stand-in holds only what the project
 * calls; scripts written in the original trading-script language will not run.
 */
package com.ixrilio.interpreter.exceptions.runtime;

public class MaxBarsBackOverflowCustomRuntimeException extends CustomRuntimeException {

    private static final long serialVersionUID = 1L;

    private final int barsBack;

    public MaxBarsBackOverflowCustomRuntimeException(String message, int bar, int barsBack, int line, int column) {
        super(message + " (bar " + bar + ", bars back " + barsBack + ", line " + line + ", column " + column + ")");
        this.barsBack = barsBack;
    }

    public int getBarsBack() {
        return barsBack;
    }
}
