/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for the unchecked error that generated code throws while it
 * runs. The stand-in holds only what the project calls; scripts written in the
 * original trading-script language will not run.
 */
package com.ixrilio.interpreter.exceptions.runtime;

public class CustomRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CustomRuntimeException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
