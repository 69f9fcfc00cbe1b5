/* Stand-in for the platform's file-manager constants: only the members this module calls. An attachment's type is the
 * ordinal of its ATTACHMENT_TYPE. */
package com.rentedex.ctp.common.filemanager;

public class Constants {

    public enum ATTACHMENT_TYPE {
        FILE,
        DOCUMENT,
        IMAGE,
        FormFILE,
        FormDOCUMENT
    }
}
