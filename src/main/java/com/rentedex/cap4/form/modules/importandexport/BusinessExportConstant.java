package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.ctp.common.SystemEnvironment;

import java.io.File;

/**
 * Fixed values of app and form export, import and install.
 */
public final class BusinessExportConstant {

    /**
     * Folder for packages being built, downloaded or unpacked: "cap4package" under the system temp
     * folder (made when this class loads).
     */
    public static final String TEMP_DIR;

    static {
        // Made once, when the class loads. If the folder is removed later, this class does not
        // make it again.
        File dir = new File(SystemEnvironment.getSystemTempFolder(), "cap4package");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        TEMP_DIR = dir.getAbsolutePath();
    }

    private BusinessExportConstant() {
    }
}
