/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for the result of checking an indicator script. The stand-in
 * holds only what the project calls; scripts written in the original
 * trading-script language will not run.
 */
package com.ixrilio.interpreter.indicator;

import com.ixrilio.interpreter.common.Input;

public class IndicatorEngineResponse {

    private final boolean ok;
    private final String resultValue;
    private final Input[] inputs;
    private final String inputELSource;

    IndicatorEngineResponse(boolean ok, String resultValue, Input[] inputs, String inputELSource) {
        this.ok = ok;
        this.resultValue = resultValue;
        this.inputs = inputs;
        this.inputELSource = inputELSource;
    }

    public boolean isOk() {
        return ok;
    }

    /** The Java source when the check passed, else the error text. */
    public String getResultValue() {
        return resultValue;
    }

    public Input[] getInputs() {
        return inputs;
    }

    /** The text that was checked, to be checked again with other inputs. */
    public String getInputELSource() {
        return inputELSource;
    }
}
