/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for a user-written signal, kept as a file. Scripts written in
 * the original trading-script language will not run.
 */
package com.ixrilio.interpreter.iomanager.source;

import java.io.File;

public class CustomSignal extends CustomObject {

    public CustomSignal(File file) {
        super(file);
    }
}
