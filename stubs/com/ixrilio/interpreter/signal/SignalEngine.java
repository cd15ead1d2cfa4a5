/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for the engine that translates a signal script into Java
 * source. It translates nothing: the text it is given is taken as the Java
 * source itself, so scripts written in the original trading-script language
 * will not run.
 */
package com.ixrilio.interpreter.signal;

import com.ixrilio.interpreter.common.Input;

public class SignalEngine {

    private SignalEngine() {
    }

    /**
     * Accepts any non-empty source and hands it back unchanged as the result,
     * with the inputs given (none when null). An empty or null source fails.
     */
    public static SignalEngineResponse check(String source, Input[] inputs) {
        Input[] given = inputs != null ? inputs : new Input[0];
        if (source == null || source.trim().length() == 0) {
            return new SignalEngineResponse(false, "The signal source is empty.", given, source);
        }
        return new SignalEngineResponse(true, source, given, source);
    }
}
