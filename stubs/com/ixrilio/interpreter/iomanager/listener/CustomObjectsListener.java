/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * interface stands in for the listener told about custom objects. The stand-in
 * holds only what the project calls; scripts written in the original
 * trading-script language will not run.
 */
package com.ixrilio.interpreter.iomanager.listener;

import com.ixrilio.interpreter.iomanager.source.CustomFunction;
import com.ixrilio.interpreter.iomanager.source.CustomIndicator;
import com.ixrilio.interpreter.iomanager.source.CustomSignal;

public interface CustomObjectsListener {

    void indicatorsLoaded(CustomIndicator[] indicators);

    void functionsLoaded(CustomFunction[] functions);

    void signalsLoaded(CustomSignal[] signals);

    void indicatorAdded(CustomIndicator indicator);

    void functionAdded(CustomFunction function);

    void signalAdded(CustomSignal signal);

    void indicatorRemoved(CustomIndicator indicator);

    void functionRemoved(CustomFunction function);

    void signalRemoved(CustomSignal signal);

    void indicatorUpdated(CustomIndicator oldIndicator, CustomIndicator newIndicator);

    void functionUpdated(CustomFunction oldFunction, CustomFunction newFunction);

    void signalUpdated(CustomSignal oldSignal, CustomSignal newSignal);

    void indicatorChecked(CustomIndicator indicator);

    void functionChecked(CustomFunction function);

    void signalChecked(CustomSignal signal);
}
