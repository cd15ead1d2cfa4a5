/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for a user-written object (indicator, signal or function)
 * kept as a file. Here it is only the file: its name is the file name without
 * the extension, and two objects are equal when they are of the same kind and
 * have the same path. Scripts written in the original trading-script language
 * will not run.
 */
package com.ixrilio.interpreter.iomanager.source;

import java.io.File;
import java.util.Comparator;

public abstract class CustomObject {

    /**
     * Orders custom objects by name, ignoring case. It is raw so that callers
     * may hand it plain Objects; anything that is not a CustomObject is
     * compared by its toString().
     */
    public static final Comparator NAME_COMPARATOR = new Comparator() {
        public int compare(Object first, Object second) {
            String a = nameOf(first);
            String b = nameOf(second);
            int result = a.compareToIgnoreCase(b);
            return result != 0 ? result : a.compareTo(b);
        }
    };

    private final File file;

    protected CustomObject(File file) {
        this.file = file.getAbsoluteFile();
    }

    /** The file that holds the object's code. */
    public File getFile() {
        return file;
    }

    public String getName() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String toString() {
        return getName();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return file.getPath().equals(((CustomObject) other).file.getPath());
    }

    public int hashCode() {
        return file.getPath().hashCode();
    }

    private static String nameOf(Object o) {
        if (o instanceof CustomObject) {
            return ((CustomObject) o).getName();
        }
        return String.valueOf(o);
    }
}
