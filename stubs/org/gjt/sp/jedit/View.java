/*
 * Plain stand-in for a jEdit editor window (org.gjt.sp.jedit.View): its consoles print to the
 * standard output.
 */
package org.gjt.sp.jedit;

public class View {

    public void onDebug(String text) {
        System.out.println(text);
    }

    public void clearErrorConsole() {
    }

    public void clearDebugConsole() {
    }
}
