/* Stand-in for the data-service engine's class loader over the folders of compiled classes: only
 * the members this module calls. */
package com.rentedex.datamagic.engine.loader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads classes from the folders (or jars) added to it, after asking its parent first, so that
 * classes the program already holds are shared with the loaded ones.
 */
public class PrivateClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final List<String> classPaths = new ArrayList<String>();

    public PrivateClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /** Adds a folder of class files (or a jar) to search. */
    public synchronized void addClassPath(String path) {
        if (path == null || classPaths.contains(path)) {
            return;
        }
        try {
            File file = new File(path);
            String url = file.getAbsoluteFile().toURI().toString();
            // a folder not made yet (filled after it is added) is still searched as a folder
            if (!file.isFile() && !url.endsWith("/") && !path.endsWith(".jar") && !path.endsWith(".zip")) {
                url = url + "/";
            }
            addURL(new URL(url));
            classPaths.add(path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a usable class path: " + path, e);
        }
    }

    /** The folders and jars added, in the order added. */
    public synchronized List<String> getClassPaths() {
        return new ArrayList<String>(classPaths);
    }
}
