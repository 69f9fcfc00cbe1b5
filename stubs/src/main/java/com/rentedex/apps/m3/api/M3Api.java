/* Stand-in for the mobile application's API: only the members this module calls. It records the application
   packages it is handed for the mobile client. */
package com.rentedex.apps.m3.api;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class M3Api {

    private final List<File> builtFiles = Collections.synchronizedList(new ArrayList<File>());

    /** Takes the files of a CAP4 application for the mobile client. */
    public void buildCap4App(File[] files) {
        if (files != null) {
            builtFiles.addAll(Arrays.asList(files));
        }
    }
}
