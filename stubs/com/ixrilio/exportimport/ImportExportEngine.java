/*
 * Plain stand-in for the maker's import/export tool for custom sources
 * (com.ixrilio.exportimport.ImportExportEngine), a program of its own that is not here. It
 * only reports on the console that it was asked to start.
 */
package com.ixrilio.exportimport;

import java.awt.Component;

public class ImportExportEngine {

    public static void start(Component parent) {
        System.out.println("ImportExportEngine stand-in: start requested"
                + (parent == null ? "" : " from " + parent.getClass().getName()));
    }
}
