/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for the engine that translates an indicator script into Java
 * source. It translates nothing: the text it is given is taken as the Java
 * source itself, so scripts written in the original trading-script language
 * will not run.
 */
package com.ixrilio.interpreter.indicator;

import com.ixrilio.interpreter.common.Input;

public class IndicatorEngine {

    private IndicatorEngine() {
    }

    /**
     * Accepts any non-empty source and hands it back unchanged as the result,
     * with the inputs given (none when null). An empty or null source fails.
     */
    public static IndicatorEngineResponse check(String source, Input[] inputs) {
        Input[] given = inputs != null ? inputs : new Input[0];
        if (source == null || source.trim().length() == 0) {
            return new IndicatorEngineResponse(false, "The indicator source is empty.", given, source);
        }
        return new IndicatorEngineResponse(true, source, given, source);
    }
}
