/*
 * Stand-in for the outside interpreter package (com.ixrilio.interpreter): this
 * class stands in for the manager of user-written indicators, signals and
 * functions. Here each kind is a folder of files, and each file holds the code
 * of one object. The code is Java source, because the stand-in engines take
 * the text they are given as Java source; scripts written in the original
 * trading-script language will not run.
 *
 * The folders are "indicators", "signals" and "functions" under the folder
 * named by the system property "customobjects.dir", or under
 * "custom-objects" in the user's home folder when that property is not set.
 * The folders are read each time they are needed; nothing watches them, so
 * listeners hear only of what is there when they are added.
 */
package com.ixrilio.interpreter.iomanager;

import com.ixrilio.interpreter.iomanager.listener.CustomObjectsListener;
import com.ixrilio.interpreter.iomanager.source.CustomFunction;
import com.ixrilio.interpreter.iomanager.source.CustomIndicator;
import com.ixrilio.interpreter.iomanager.source.CustomObject;
import com.ixrilio.interpreter.iomanager.source.CustomSignal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomObjectsManager {

    /** System property naming the folder that holds the custom objects. */
    private static final String FOLDER_PROPERTY = "customobjects.dir";

    private static final int INDICATOR = 0;
    private static final int SIGNAL = 1;
    private static final int FUNCTION = 2;
    private static final String[] KIND_FOLDERS = { "indicators", "signals", "functions" };

    private static final CustomObjectsManager INSTANCE = new CustomObjectsManager();

    private CustomObjectsManager() {
    }

    public static CustomObjectsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Tells the listener at once, through the three ...Loaded calls, which
     * objects are in the folders now.
     */
    public void addListener(CustomObjectsListener listener) {
        List indicators = load(INDICATOR);
        List signals = load(SIGNAL);
        List functions = load(FUNCTION);
        listener.indicatorsLoaded((CustomIndicator[]) indicators.toArray(new CustomIndicator[indicators.size()]));
        listener.functionsLoaded((CustomFunction[]) functions.toArray(new CustomFunction[functions.size()]));
        listener.signalsLoaded((CustomSignal[]) signals.toArray(new CustomSignal[signals.size()]));
    }

    /** The text of the object's file, or null when it cannot be read. */
    public String getCode(CustomObject object) {
        if (object == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(object.getFile());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing more to do
                }
            }
        }
    }

    /** The path of the object's file, or null for no object. */
    public String toIdentifier(CustomObject object) {
        if (object == null) {
            return null;
        }
        return object.getFile().getPath();
    }

    /**
     * The object whose file has the given path (as made by toIdentifier), or
     * null when no such file is in one of the folders.
     */
    public CustomObject toCustomObject(Object identifier) {
        if (identifier == null) {
            return null;
        }
        if (identifier instanceof CustomObject) {
            return (CustomObject) identifier;
        }
        File file = new File(identifier.toString()).getAbsoluteFile();
        if (!isObjectFile(file)) {
            return null;
        }
        for (int kind = 0; kind < KIND_FOLDERS.length; kind++) {
            if (kindFolder(kind).equals(file.getParentFile())) {
                return create(kind, file);
            }
        }
        return null;
    }

    private static File baseFolder() {
        String configured = System.getProperty(FOLDER_PROPERTY);
        if (configured != null && configured.trim().length() > 0) {
            return new File(configured.trim());
        }
        return new File(System.getProperty("user.home"), "custom-objects");
    }

    private static File kindFolder(int kind) {
        return new File(baseFolder(), KIND_FOLDERS[kind]).getAbsoluteFile();
    }

    private static boolean isObjectFile(File file) {
        return file.isFile() && !file.getName().startsWith(".");
    }

    private static CustomObject create(int kind, File file) {
        switch (kind) {
            case INDICATOR:
                return new CustomIndicator(file);
            case SIGNAL:
                return new CustomSignal(file);
            default:
                return new CustomFunction(file);
        }
    }

    private static List load(int kind) {
        List objects = new ArrayList();
        File[] files = kindFolder(kind).listFiles();
        if (files == null) {
            return objects;
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            if (isObjectFile(files[i])) {
                objects.add(create(kind, files[i]));
            }
        }
        return objects;
    }
}
