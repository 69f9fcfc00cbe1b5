/*
 * Plain data holder for an external provider: an init class name with its init parameters, lists
 * of class and library names, and a list of string maps for each of those two groups. It adds no
 * logic over its empty parent, and every accessor stores or returns the given reference, so caller
 * and holder share the same lists and maps.
 */
package com.rentedex.cap4.magic.business.importandexport.vo;

import java.util.List;
import java.util.Map;

public class MagicExternalProviderInfo extends MagicExportProviderBase {

    private String initClass;
    /**
     * Each element is a string-to-string map; the keys it holds are decided by whoever fills it,
     * not by this class.
     */
    private List<Map<String, String>> classHashCode;
    private List<Map<String, String>> libHashCode;

    /**
     * Values are typed Object, so readers must cast each parameter to the type they expect.
     */
    private Map<String, Object> classInitParams;
    private List<String> classList;
    private List<String> libList;

    public String getInitClass() {
        return initClass;
    }

    public void setInitClass(String initClass) {
        this.initClass = initClass;
    }

    public List<Map<String, String>> getClassHashCode() {
        return classHashCode;
    }

    public void setClassHashCode(List<Map<String, String>> classHashCode) {
        this.classHashCode = classHashCode;
    }

    public List<Map<String, String>> getLibHashCode() {
        return libHashCode;
    }

    public void setLibHashCode(List<Map<String, String>> libHashCode) {
        this.libHashCode = libHashCode;
    }

    public Map<String, Object> getClassInitParams() {
        return classInitParams;
    }

    public void setClassInitParams(Map<String, Object> classInitParams) {
        this.classInitParams = classInitParams;
    }

    public List<String> getClassList() {
        return classList;
    }

    public void setClassList(List<String> classList) {
        this.classList = classList;
    }

    public List<String> getLibList() {
        return libList;
    }

    public void setLibList(List<String> libList) {
        this.libList = libList;
    }
}
