/*
 * Plain stand-in for the jEdit editor (org.gjt.sp.jedit.jEdit), a host program of its own that
 * edits the custom sources. It only reports on the console what it was asked; there is no
 * open editor view, so getActiveView returns null.
 */
package org.gjt.sp.jedit;

public class jEdit {

    private static View activeView;

    public static void openEditor() {
        System.out.println("jEdit stand-in: openEditor requested");
    }

    /**
     * Always null here, since nothing sets activeView; jEdit itself returns its active view.
     */
    public static View getActiveView() {
        return activeView;
    }
}
