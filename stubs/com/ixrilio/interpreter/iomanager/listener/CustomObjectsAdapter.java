/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for the listener base whose methods all do nothing, so that
 * a subclass overrides only those it needs. Scripts written in the original
 * trading-script language will not run.
 */
package com.ixrilio.interpreter.iomanager.listener;

import com.ixrilio.interpreter.iomanager.source.CustomFunction;
import com.ixrilio.interpreter.iomanager.source.CustomIndicator;
import com.ixrilio.interpreter.iomanager.source.CustomSignal;

public abstract class CustomObjectsAdapter implements CustomObjectsListener {

    public void indicatorsLoaded(CustomIndicator[] indicators) {
    }

    public void functionsLoaded(CustomFunction[] functions) {
    }

    public void signalsLoaded(CustomSignal[] signals) {
    }

    public void indicatorAdded(CustomIndicator indicator) {
    }

    public void functionAdded(CustomFunction function) {
    }

    public void signalAdded(CustomSignal signal) {
    }

    public void indicatorRemoved(CustomIndicator indicator) {
    }

    public void functionRemoved(CustomFunction function) {
    }

    public void signalRemoved(CustomSignal signal) {
    }

    public void indicatorUpdated(CustomIndicator oldIndicator, CustomIndicator newIndicator) {
    }

    public void functionUpdated(CustomFunction oldFunction, CustomFunction newFunction) {
    }

    public void signalUpdated(CustomSignal oldSignal, CustomSignal newSignal) {
    }

    public void indicatorChecked(CustomIndicator indicator) {
    }

    public void functionChecked(CustomFunction function) {
    }

    public void signalChecked(CustomSignal signal) {
    }
}
